/*
 * Shared base for the drawer screens. A subclass calls setupDrawer after setContentView; it reads
 * the mode setting, makes a Bluetooth helper, and wires the toolbar and the NavigationView.
 * onStart and onPostCreate then rely on the drawer and toggle that call created. Picking an item
 * starts the target activity and finishes the current one. The exceptions are the screen's own
 * entry and the Live entry when Bluetooth is needed but off.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

/**
 * Drawer of TrainingMode, BackupActivity, the diary screens and Info: the same targets everywhere, the
 * screen's own entry only closes it, and back goes to MainActivity with its drawer open.
 */
public abstract class DrawerActivity extends AppCompatActivity {

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    BluetoothSPP bluetooth;
    /**
     * 1 when the "rtsmode" setting is "1" or unset, 2 for any other value; only mode 1 needs
     * Bluetooth for the live screen.
     */
    int mode;
    /**
     * The screen's own drawer entry, which only closes the drawer (0: none).
     */
    private final int propio;

    DrawerActivity(int propio) {
        this.propio = propio;
    }

    /**
     * Called after setContentView: mode, Bluetooth, toolbar and drawer.
     */
    void setupDrawer() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default "1" means an unset preference gives mode 1.
        mode = pref.getString("rtsmode", "1").equals("1") ? 1 : 2;
        bluetooth = new BluetoothSPP(getApplicationContext());

        setupToolbar();
        setupDrawerLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle extras = getIntent().getExtras();
        // OpenDrawer is the extra that onBackPressed puts on its intent, so arriving that way
        // opens the drawer.
        if ((extras != null) && extras.getBoolean("OpenDrawer")) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.re_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupDrawerLayout() {
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        selectDrawerItem(item);
                        return true;
                    }
                });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // The toggle follows the drawer's slides, so the toolbar icon tracks its state.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectDrawerItem(MenuItem item) {
        if (item.getItemId() == propio) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // Any item id not handled in the switch falls back to MainActivity.
        Class<?> destino = MainActivity.class;
        switch (item.getItemId()) {
            case R.id.drawer_live:
                // In mode 1 with Bluetooth off, this asks to enable it instead of leaving, and
                // this screen stays open.
                if (mode == 1 && !bluetooth.isBluetoothEnabled()) {
                    ConfirmDialog();
                    return;
                }
                destino = LiveMode.class;
                break;
            case R.id.drawer_recorded:
                destino = TrainingMode.class;
                break;
            case R.id.drawer_backup:
                destino = BackupActivity.class;
                break;
            case R.id.drawer_diary:
                destino = DiarioPajaroActivity.class;
                break;
            case R.id.drawer_settings:
                destino = Settings.class;
                break;
            case R.id.drawer_info:
                destino = Info.class;
                break;
        }
        startActivity(new Intent(getApplicationContext(), destino));
        // Finishing makes drawer screens replace each other instead of piling up.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle take the home button to open or close the drawer before normal menu
        // handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the icon after the layout has restored its open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // Any subclass that does not override this returns to MainActivity with its drawer open.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("OpenDrawer", true);
        startActivity(intent);
        finish();
    }

    /**
     * Yes is the only way on to LiveMode from here; No just closes the dialog.
     */
    public void ConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Bluetooth")
                .setMessage(getResources().getString(R.string.askBluetooth))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Starts LiveMode right after asking to enable Bluetooth, without
                        // finishing this screen, unlike selectDrawerItem.
                        bluetooth.enable();
                        startActivity(new Intent(getApplicationContext(), LiveMode.class));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), null)
                .show();
    }
}
