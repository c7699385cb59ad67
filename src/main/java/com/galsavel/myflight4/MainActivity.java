/*
 * Main screen of the app: a list of events, a navigation drawer, and the way into LiveMode.
 * onCreate reads the default shared preferences, sets the toolbar and drawer, and, when a network
 * is connected, starts a user check and an event fetch. configAdapter fills the list from a list
 * of events, and checkUserResponse reacts to a check outcome. Every path into LiveMode (the logo,
 * the drawer item and the timed auto-launch) uses the same rule. In mode 1 Bluetooth must already
 * be on, or a dialog asks to enable it; mode 2 goes straight in. Most drawer choices start another
 * screen and finish this one.
 */
package com.galsavel.myflight4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.galsavel.myflight4.Class.Evento;
import com.galsavel.myflight4.Rest.ClienteCheck;
import com.galsavel.myflight4.Rest.ClienteEventos;
import com.galsavel.myflight4.Views.SimpleEula;
import com.galsavel.myflight4.Views.SwipeAux;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    SharedPreferences pref;
    ListView listView;
    /**
     * Events shown in the list, kept index-aligned with the adapter's name list so that a clicked
     * row position picks the matching event.
     */
    ArrayList<Evento> eventos;
    ArrayAdapter<String> adaptador;
    SwipeAux touchListener;
    BluetoothSPP bluetooth;
    /**
     * 1 when the rtsmode preference is "1", otherwise 2; in mode 1 Bluetooth must be enabled
     * before LiveMode opens.
     */
    int mode;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    ImageView im_logo;
    private final String TAG = "MainActivity";
    ArrayList<String> arrayList = new ArrayList<>();
    int contadorEvento = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded first because onCreate reads them for the user check, the mode
        // and the auto-launch settings.
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // Inicializa el mapa cuanto antes
        SupportMapFragment mDummyMapInitializer = new SupportMapFragment();
        // The fragment is never added to a layout; only its map request is made, and the ready
        // callback does nothing.
        mDummyMapInitializer.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

            }
        });

        // The SimpleEula dialog is shown on every create; how it handles acceptance is up to
        // SimpleEula.
        new SimpleEula(this).show();

        listView =findViewById(R.id.listViewEvento);

        // Both network tasks are skipped when no connection is active, so the list stays empty and
        // no user check happens on this start.
        if(isNetDisponible()) {
            // Hilo que coge los eventos del servidor
            configCheckUser();
            new ClienteEventos(this).execute();
        }

        // Any value other than "1", including an unexpected one, gives mode 2.
        if ( pref.getString("rtsmode","1").equals("1") )
            mode = 1;
        else
            mode = 2;

        // The delay is stored as a string of whole seconds; for example "3" gives a 3000 ms
        // animation below, and the default "0" ends it at once.
        int delay = Integer.parseInt(pref.getString("autoDelay","0"));
        boolean auto = pref.getBoolean("autoLaunch",false);

        // Bluetooth is created before the auto-launch listener and the click handlers, which read
        // it when they run.
        bluetooth = new BluetoothSPP(this);

        // The toolbar must exist before the drawer is set up, because the ActionBarDrawerToggle is
        // bound to it.
        setupToolbar();
        setupDrawerLayout();

        Intent startIntent = getIntent();
        Bundle extras = startIntent.getExtras();
        // When the starting intent has no extras, extras is null and getBoolean throws a
        // NullPointerException. The empty catch then skips the auto-launch.
        try {
            boolean inicio = extras.getBoolean("inicio");
            // Auto-launch runs only when the intent sets the inicio flag and the autoLaunch
            // preference is on.
            if (inicio && auto) {
                // Custom progressBar
                final ProgressBar autoLaunchProgressBar = findViewById(R.id.progressBarAutoLaunch);
                autoLaunchProgressBar.setVisibility(View.VISIBLE);
                autoLaunchProgressBar.setMax(100);

                // The bar is animated from 0 to its max of 100 across the delay, so with a 4 s
                // delay it advances about 25 per second.
                ValueAnimator animator = ValueAnimator.ofInt(0, autoLaunchProgressBar.getMax());
                animator.setDuration(delay * 1000);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        autoLaunchProgressBar.setProgress((Integer) animation.getAnimatedValue());
                    }
                });
                // At the end of the countdown this applies the same mode and Bluetooth rule as
                // logoClick.
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (mode == 1) {
                            if (!bluetooth.isBluetoothEnabled()) {
                                ConfirmDialog();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                animator.start();
            }
        } catch (NullPointerException e) {}

    }

    @Override
    public void onStart(){
        super.onStart();

        // onStart runs after onCreate has set drawerLayout, so the drawer can be opened here. It
        // reopens on every start while the intent still carries OpenDrawer.
        Bundle extras = getIntent().getExtras();
        // Si el intent lo pide, abrimos el Drawer
        if ((extras != null) && extras.getBoolean("OpenDrawer") == true) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy(){super.onDestroy();}

    /**
     * Takes a list of events and shows their names, one row per event. It also sets the
     * swipe-to-remove and the tap-to-open handlers, replacing any set before.
     */
    public void configAdapter(ArrayList<Evento> eventos) {
        this.eventos = eventos;
        // This local name list is what the adapter shows; the swipe callbacks below keep using it,
        // so it must stay in step with eventos.
        ArrayList<String> eventosString = new ArrayList<>();
        for(int i=0; i<eventos.size(); i++)
            eventosString.add(eventos.get(i).getNombre());
        adaptador = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1, eventosString);
        listView.setAdapter(adaptador);

        // Only the first position of each swipe is used. Both lists drop that index before the
        // adapter is told to redraw, keeping row i and eventos.get(i) the same event. An index
        // past the end is caught and ignored, leaving the list unchanged.
        touchListener = new SwipeAux(this.listView,new SwipeAux.OnSwipeCallback() {// lo que ocurre al hacer swipe en un evento
            @Override
            public void onSwipeLeft(ListView listView, int[] reverseSortedPositions) {
                try {
                    eventosString.remove(reverseSortedPositions[0]);
                    eventos.remove(reverseSortedPositions[0]);
                    adaptador.notifyDataSetChanged();
                }catch(IndexOutOfBoundsException e){}
            }
            @Override
            public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
                try {
                    eventosString.remove(reverseSortedPositions[0]);
                    eventos.remove(reverseSortedPositions[0]);
                    adaptador.notifyDataSetChanged();
                }catch(IndexOutOfBoundsException e){}
            }
        },true,false);
        listView.setOnTouchListener(touchListener);

        // A tap does nothing without a network. Otherwise it opens the event's info URL; if the
        // lookup throws, the URL stays empty and nothing is started.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!isNetDisponible()) {
                } else {
                    String urlString = "";
                    try {
                        urlString = eventos.get(i).getUrlInfo();
                    } catch (Exception e) {
                    }

                    // The URL is first sent to a fixed browser package. If that app is missing,
                    // ActivityNotFoundException triggers a retry with the package cleared, so any
                    // app that handles the URL can open it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        if (!urlString.equals(""))
                            startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        if (!urlString.equals("")) {
                            intent.setPackage(null);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.re_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The home button serves as the drawer indicator, handled through drawerToggle in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupDrawerLayout() {
        drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.navigation_view);
        // Every drawer selection is reported as handled, whatever selectDrawerItem does with it.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem item) {
                        selectDrawerItem(item);
                        return true;
                    }
                });

        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close);


        // Registering the toggle as the drawer listener keeps the toolbar indicator in step as the
        // drawer opens and closes.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Click handler for the logo: opens LiveMode and finishes this screen, unless mode is 1 and
     * Bluetooth is off, in which case ConfirmDialog asks to enable it.
     */
    public void logoClick(View view) {
        if (mode == 1) {
            if (!bluetooth.isBluetoothEnabled()) {
                ConfirmDialog();
            } else {
                Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                startActivity(intent);
                finish();
            }
        }else{
            Intent intent = new Intent(getApplicationContext(), LiveMode.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Maps a drawer item to its screen, then finishes this activity. The user item only closes the
     * drawer, live follows the Bluetooth rule of logoClick, and any unknown id starts a new
     * MainActivity.
     */
    private void selectDrawerItem(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.drawer_backup:
                Intent intentB = new Intent(getApplicationContext(), BackupActivity.class);
                startActivity(intentB);
                finish();
                break;
            case R.id.drawer_diary:
                Intent intentM = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                startActivity(intentM);
                finish();
                break;
            case R.id.drawer_info:
                Intent intentInfo = new Intent(getApplicationContext(), Info.class);
                startActivity(intentInfo);
                finish();
                break;
            case R.id.drawer_live:
                if (mode == 1) {
                    if (!bluetooth.isBluetoothEnabled()) {
                        ConfirmDialog();
                    } else {
                        Intent intentProg = new Intent(getApplicationContext(), LiveMode.class);
                        startActivity(intentProg);
                        finish();
                    }
                } else{
                    Intent intentProg = new Intent(getApplicationContext(), LiveMode.class);
                    startActivity(intentProg);
                    finish();
                }
                break;
            case R.id.drawer_recorded:
                Intent intentR = new Intent(getApplicationContext(), TrainingMode.class);
                startActivity(intentR);
                finish();
                break;
            case R.id.drawer_settings:
                Intent intentSettings = new Intent(getApplicationContext(), Settings.class);
                startActivity(intentSettings);
                finish();
                break;
            case R.id.drawer_user:
                drawerLayout.closeDrawer(Gravity.START);
                break;
            default:
                Intent intentPro = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intentPro);
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at the item so the home button opens or closes the
        // drawer; other items fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restoration so the drawer indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * On yes, Bluetooth is enabled and LiveMode is started; this screen stays open. No closes the
     * dialog without action.
     */
    public void ConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bluetooth")
                .setMessage(getResources().getString(R.string.askBluetooth))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        bluetooth.enable();
                        Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
        ;
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // When LiveMode's static active flag is set, back closes this screen at once; otherwise
        // the exit confirmation is shown.
        if (LiveMode.active){
            finish();
        }else{
            exitApp();
        }
    }

    /**
     * Asks before leaving; yes shows a thanks toast and finishes this activity, no keeps it open.
     */
    public void exitApp(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.exit))
                .setMessage(getResources().getString(R.string.exit_dialog))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.thanks),Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
        ;
        builder.show();
    }

    /**
     * True only when an active network exists and reports itself connected; with no network at all
     * the info is null and the result is false.
     */
    private boolean isNetDisponible(){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();
        return (actNetInfo != null && actNetInfo.isConnected());
    }

    /**
     * The usuario preference holds two dot-separated parts. For example "alpha.beta" splits into
     * org "alpha" and pass "beta" and starts a ClienteCheck. A missing key ("error"), an empty
     * value, a value with no dot, the literal "ejemplo.ejemplo", or a split into other than 2
     * parts (such as "a.b.c") shows the configure-user dialog instead.
     */
    private void configCheckUser(){
        String username = pref.getString("usuario","error");
        if(    username.equals("ejemplo.ejemplo")
                || !username.contains(".")
                || username.equals("")
                || username.equals("error")){
            // NO USUARIO REGISTRADO
            showConfigureUserDialog();
        }else{
            // SI USUARIO REGISTRADO
            // VEMOS NOMBRE Y PASS, EJECUTAMOS TODO
            String[] parametrosUDP = username.split("\\.");
            if(parametrosUDP.length == 2) {
                String org = parametrosUDP[0];
                String pass = parametrosUDP[1];
                // The version sent is the language code, then "@", then a fixed suffix; with
                // language "es" it starts "es@".
                String version = getLang()+"@ANDV.4.0.190514";
                // CONFIG OBJETO DE COMUNICACION AL CHECK Y EJECUTAR
                ClienteCheck comm = new ClienteCheck(MainActivity.this, org, pass, version);
                comm.execute();
            }else{
                showConfigureUserDialog();
            }
        }
    }

    /**
     * Branches on the url first: "errorlogin" shows a failure toast and the configure dialog, and
     * "error" shows a not-checked toast. Any other value toasts when granted; when not granted, a
     * non-empty url opens in WebviewActivity and an empty url does nothing.
     */
    public void checkUserResponse(String url, boolean granted){

        if(url.equals("errorlogin")){
            // LOGIN FALLIDO
            Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.noLogin),Toast.LENGTH_SHORT);
            toast.show();
            showConfigureUserDialog();
        }else if(url.equals("error")) {
            // SERVIDOR SIN CONECTIVIDAD
            Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.usercheck_notchecked),Toast.LENGTH_SHORT);
            toast.show();
        } else{
            if(granted) {
                // BIEN POR PERMISO CHECKUSER
                Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.usercheck_granted),Toast.LENGTH_SHORT);
                toast.show();
            }else if(!url.equals("")){
                // USUARIO no CHECKUSER
                showUrl(url);
            }
        }
    }

    /**
     * The URL travels in the extras under the key "direccion", which the receiving activity must
     * read by that name.
     */
    private void showUrl(String url){
        //Mostramos por webview activity
        Intent intent = new Intent(this, WebviewActivity.class);
        Bundle b = new Bundle();
        b.putString("direccion", url);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Accept opens Settings and finishes this screen so the user can enter credentials; the
     * keepApp button just closes the dialog.
     */
    public void showConfigureUserDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_checkuser_dialog, null);
        dialogBuilder.setView(dialogView);
        TextView message = dialogView.findViewById(R.id.custom_checkuser_message);
        message.setText(R.string.dialog_usercheck_config_user);
        // BOTON ACEPTAR
        dialogBuilder.setPositiveButton(getResources().getString(R.string.daidalos_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(getApplicationContext(), Settings.class);
                startActivity(intent);
                finish();
            }
        });
        // BOTON CANCELAR
        dialogBuilder.setNegativeButton(getResources().getString(R.string.keepApp), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // SHOW DIALOG
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * From API 24 the first locale of the configuration's list is used; older versions read the
     * single locale field. Both return only the language part, such as "en".
     */
    public String getLang(){
        String languageCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            languageCode = getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else{
            languageCode = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        }
        return languageCode;
    }
}
