/*
 * Hosts the app's settings screen: onCreate reads the stored connection mode, locks the screen to
 * portrait, builds the toolbar and navigation drawer, then puts the basic preference fragment into
 * settings_frame. The options menu either swaps between the basic and advanced fragments or resets
 * a fixed set of stored preferences and reloads the basic fragment. Drawer choices start another
 * screen and finish this one; the live entry first checks Bluetooth when mode is 1 and asks
 * through ConfirmDialog if it is off. Both fragments inflate preference XML, retry after clearing
 * the stored audio entry if that fails, and wire the same update and firmware entries.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.galsavel.myflight4.Class.AutoUpdate;
import com.galsavel.myflight4.Class.InputFilterNumericRange;
import com.galsavel.myflight4.Rest.ServerUrl;

import java.util.ArrayList;

public class Settings extends AppCompatActivity {

    Toolbar toolbar = null;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    SharedPreferences pref;
    /**
     * Points at whichever fragment was last put into settings_frame; it is replaced on each swap
     * and after a reset.
     */
    PreferenceFragment prefFragment;
    BluetoothSPP bluetooth;
    /**
     * 1 when the stored rtsmode is "1", which selectDrawerItem treats as the Bluetooth path, and 2
     * for any other value. It is set only in onCreate, so a change to rtsmode takes effect the
     * next time this activity is created.
     */
    int mode;

    /**
     * True while the advanced fragment is showing; each new instance starts false because onCreate
     * installs the basic fragment.
     */
    boolean avanzado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Created here so that selectDrawerItem and ConfirmDialog can check whether Bluetooth is
        // on and enable it.
        bluetooth = new BluetoothSPP(getApplicationContext());

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing rtsmode defaults to "1", so a fresh install takes the Bluetooth path; stored
        // values such as "2" or "0" both give mode 2.
        if (pref.getString("rtsmode", "1").equals("1")) {
            mode = 1;
        } else {
            mode = 2;
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setupToolbar must run first, because setupDrawerLayout passes the toolbar field to
        // ActionBarDrawerToggle, which would otherwise receive null.
        setupToolbar();
        setupDrawerLayout();

        prefFragment = new OpcionesFragment();
        getFragmentManager().beginTransaction().
                replace(R.id.settings_frame, prefFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.settings_toolbar);
        // The toolbar becomes the action bar, which is what lets the up icon and the drawer toggle
        // appear on it.
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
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

        // The toggle follows drawer open and close events to animate the toolbar icon;
        // onPostCreate, onConfigurationChanged and onOptionsItemSelected all forward to it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectDrawerItem(MenuItem menuItem) {

        // Every branch except drawer_settings starts another activity and then finishes this one,
        // so this screen is not left on the back stack behind it.
        switch (menuItem.getItemId()) {

            case R.id.drawer_live:

                // In mode 1 the live screen opens directly only if Bluetooth is already on.
                // Otherwise ConfirmDialog asks to enable it, and this screen stays until the user
                // answers yes. Mode 2 skips the check.
                if (mode == 1) { //Bluetooth

                    if (bluetooth.isBluetoothEnabled()) {
                        Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                        startActivity(intent);
                        finish();
                    } else {
                        ConfirmDialog();
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                    startActivity(intent);
                    finish();
                }

                break;

            case R.id.drawer_recorded:

                // This declaration of intent stays in scope for the rest of the switch block,
                // which is why the later cases only assign to it.
                Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
                startActivity(intent);
                finish();

                break;

            case R.id.drawer_backup:

                intent = new Intent(getApplicationContext(), BackupActivity.class);
                startActivity(intent);
                finish();

                break;

            case R.id.drawer_diary:

                intent = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                startActivity(intent);
                finish();

                break;
            case R.id.drawer_settings:
                // The user is already on the settings screen, so this entry only closes the drawer
                // instead of relaunching.
                drawerLayout.closeDrawer(GravityCompat.START);
                break;

            case R.id.drawer_info:

                intent = new Intent(getApplicationContext(), Info.class);
                startActivity(intent);
                finish();

                break;
            case R.id.drawer_user:

                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();

                break;
            // Any item not listed above falls back to MainActivity, the same target as
            // drawer_user.
            default:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Each press alternates between the two fragments, from basic to advanced and back to
            // basic, with avanzado recording which one is showing.
            case R.id.ajustesAvanzados:

                if (!avanzado) {

                    prefFragment = new OpcionesFragmentAvanzado();
                    getFragmentManager().beginTransaction().
                            replace(R.id.settings_frame, prefFragment).commit();
                    avanzado = true;

                } else {

                    prefFragment = new OpcionesFragment();
                    getFragmentManager().beginTransaction().
                            replace(R.id.settings_frame, prefFragment).commit();
                    avanzado = false;

                }

                break;

            case R.id.restoreSettings:

                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);

                dialogo1.setTitle(R.string.aviso)
                        .setMessage(getResources().getString(R.string.askRestoreSettings))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogo1, int id) {

                                // Only the keys written here are reset. Any other stored value,
                                // rtsmode included, keeps its current setting, so mode is
                                // unchanged.
                                SharedPreferences.Editor editor = pref.edit();

                                editor.putString("rtsid", "0");
                                editor.putString("NumeroDeCanal", "0");
                                editor.putString("intervalTTS", "5");
                                editor.putString("minAlturaAsistente", "10");
                                editor.putString("tramasGPRS", "100");
                                editor.putString("diasGPRS", "2");
                                editor.putString("sleepTime", "8");
                                editor.putString("gprsTime", "15");
                                editor.putString("gprsInter", "30");
                                editor.putString("language", "English");
                                editor.putBoolean("check_box_autoinicio", false);
                                editor.putBoolean("metricSwitch", false);
                                editor.putBoolean("audioSwitch", false);
                                editor.putBoolean("check_box_preference_1", true);
                                editor.putBoolean("gsmModeSwitch", true);
                                editor.putBoolean("autoLaunch", true);
                                editor.putString("autoDelay", "3");

                                // commit writes synchronously, so the fragment created next reads
                                // the reset values rather than the old ones.
                                editor.commit();

                                // Replacing the fragment rebuilds the preference views from
                                // storage, so the screen shows the defaults just written.
                                prefFragment = new OpcionesFragment();
                                getFragmentManager().beginTransaction().
                                        replace(R.id.settings_frame, prefFragment).commit();

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogo1, int id) {

                            }
                        });
                dialogo1.show();

                break;
        }

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Matches the drawer indicator to whether the drawer is open once the activity's state has
        // been restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the toggle update its icon for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {

        // Back does not return to the previous screen. It starts MainActivity with OpenDrawer set
        // to true and then finishes this activity.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("OpenDrawer", true);
        startActivity(intent);
        finish();

    }

    /**
     * Advanced preferences: the full pref.xml with a numeric limit on sleepTime and several
     * entries removed from the prefCat2 category.
     */
    public static class OpcionesFragmentAvanzado extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {

                //Load Preference Fragment XML
                addPreferencesFromResource(R.xml.pref);

                PreferenceCategory prefCat = (PreferenceCategory) findPreference("prefCat2");

                EditTextPreference sleepTime = (EditTextPreference) findPreference("sleepTime");
                EditText editTextSleepTime = sleepTime.getEditText();
                // Text typed into the sleepTime field passes through an InputFilterNumericRange
                // built with the bounds "1" and "12".
                editTextSleepTime.setFilters(new InputFilter[]{new InputFilterNumericRange("1", "12")});

                EditTextPreference gprsTime = (EditTextPreference) findPreference("gprsTime");
                // These removals only take the entries off the screen; removePreference does not
                // clear the values they have stored.
                prefCat.removePreference(gprsTime);

                EditTextPreference gprsInter = (EditTextPreference) findPreference("gprsInter");
                prefCat.removePreference(gprsInter);

                CheckBoxPreference gsmModeSwitch = (CheckBoxPreference) findPreference("gsmModeSwitch");
                prefCat.removePreference(gsmModeSwitch);

                CheckBoxPreference accessGranted = (CheckBoxPreference) findPreference("accessGranted");
                prefCat.removePreference(accessGranted);

                EditTextPreference gpsInter = (EditTextPreference) findPreference("gpsInter");
                prefCat.removePreference(gpsInter);

            } catch (Exception e) {
                // Any exception in the block above removes the stored audio entry and inflates
                // pref.xml once more. On this path the sleepTime filter and the removals are not
                // applied, and a second failure is ignored.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().remove("audio").commit();

                try {
                    addPreferencesFromResource(R.xml.pref);
                } catch (Exception ex) {
                }

            }

            // Runs after the try/catch in either case and expects the loaded XML to contain an
            // update preference.
            Preference button = findPreference("update");
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // A one-element array, so the anonymous listeners below can replace the chosen
                    // address while the variable itself stays final.
                    final String[] url = {""};
                    url[0]= ServerUrl.of(getActivity(), "https://downloads.example/app/app.apk");

                    final ArrayList selectedItems = new ArrayList();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getResources().getString(R.string.dialog_update))
                            .setSingleChoiceItems(new String[]{getResources().getString(R.string.estable), getResources().getString(R.string.Beta)},0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            url[0]= ServerUrl.of(getActivity(), "https://downloads.example/app/app.apk");

                                            break;
                                        case 1:
                                            url[0]=ServerUrl.of(getActivity(), "https://downloads.example/app/app-beta.apk");
                                            break;

                                    }
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.daidalos_accept), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    Toast.makeText(getActivity().getBaseContext(), "Descargando Actualización", Toast.LENGTH_SHORT).show();

                                    // Passes the selected address to AutoUpdate.execute with the
                                    // application context rather than the activity. The address is
                                    // the stable one unless Beta was picked.
                                    AutoUpdate atualizaApp = new AutoUpdate();
                                    atualizaApp.setContext(getActivity().getApplicationContext());

                                    atualizaApp.execute(url[0]);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.daidalos_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog dialog2 = builder.create();
                    dialog2.show();


                    return true;
                }
            });


            // Opens FirmwareActivity without finishing, so back returns to these settings.
            Preference btn_firmware = findPreference("firmware");
            btn_firmware.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(preference.getContext(), FirmwareActivity.class);
                    startActivity(intent);

                    return true;
                }
            });

        }
    }

    /**
     * Basic preferences from prefhide.xml, with the same recovery, update dialog and firmware
     * entry as the advanced fragment but no input filter or removals.
     */
    public static class OpcionesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                addPreferencesFromResource(R.xml.prefhide);
            } catch (Exception e) {

                // If inflation fails, the stored audio entry is cleared and prefhide.xml is loaded
                // again. A second failure is ignored, and the update and firmware lookups below
                // then use whatever was loaded.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().remove("audio").commit();

                try {
                    addPreferencesFromResource(R.xml.prefhide);
                } catch (Exception ex) {
                }

            }

            Preference button = findPreference("update");
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Holds the download address for the dialog; the choice listener overwrites it
                    // and the accept button reads it.
                    final String[] url = {""};
                    url[0]= ServerUrl.of(getActivity(), "https://downloads.example/app/app.apk");

                    final ArrayList selectedItems = new ArrayList();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getResources().getString(R.string.dialog_update))
                            .setSingleChoiceItems(new String[]{getResources().getString(R.string.estable), getResources().getString(R.string.Beta)},0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            url[0]= ServerUrl.of(getActivity(), "https://downloads.example/app/app.apk");

                                            break;
                                        case 1:
                                            url[0]=ServerUrl.of(getActivity(), "https://downloads.example/app/app-beta.apk");
                                            break;

                                    }
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.daidalos_accept), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    Toast.makeText(getActivity().getBaseContext(), "Descargando Actualización", Toast.LENGTH_SHORT).show();

                                    AutoUpdate atualizaApp = new AutoUpdate();
                                    atualizaApp.setContext(getActivity().getApplicationContext());

                                    atualizaApp.execute(url[0]);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.daidalos_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog dialog2 = builder.create();
                    dialog2.show();


                    return true;
                }
            });

            Preference btn_firmware = findPreference("firmware");
            btn_firmware.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(preference.getContext(), FirmwareActivity.class);
                    startActivity(intent);

                    return true;
                }
            });
        }
    }

    /**
     * Asks to turn Bluetooth on before entering the live screen; selectDrawerItem calls it only in
     * mode 1 while Bluetooth is off.
     */
    public void ConfirmDialog() {

        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);

        dialogo1.setTitle("Bluetooth")
                .setMessage(getResources().getString(R.string.askBluetooth))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        // After the enable request, the live screen opens at once and this
                        // activity finishes. Answering No leaves the user on settings.
                        bluetooth.enable();
                        Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {

                    }
                });
        dialogo1.show();
    }
}
