/*
 * Replays a recorded flight session. It loads the session's comma-separated frames and the user's
 * GPS track from Realm by the id passed in the Intent, then feeds one frame per timer tick into
 * Sesion, and Vista renders the result on text views and a Google map. A Timer fires TimerTasks
 * that post their work to a main-thread Handler, so contador, sesion and every view change only on
 * the UI thread. The direction button toggles play and pause, and the plus and minus buttons
 * change the tick period and reschedule. Past the last frame, playback stops and the next start
 * rebuilds sesion. Beeps, spoken height, screen recording and a navigation drawer hang off the
 * same per-frame path.
 */
package com.galsavel.myflight4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.Backup.bdString;
import com.galsavel.myflight4.Backup.bdUserGPS;
import com.galsavel.myflight4.Class.MediaRecorder;
import com.galsavel.myflight4.Class.Persona;
import com.galsavel.myflight4.Class.Punto;
import com.galsavel.myflight4.Class.Sesion;
import com.galsavel.myflight4.Class.Vista;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Replay state is shared by all listeners: tramasSimulacion and userGPS are parallel lists indexed
 * by contador, and sesion accumulates what each accepted frame derives, which vista then draws.
 */
public class SimulationMode extends AppCompatActivity {

    Vista vista;
    /**
     * Replaced by sesion.getPunto() on every accepted frame; until the first frame it is an empty
     * Punto.
     */
    Punto punto;
    /**
     * Recreated whenever a restart is pending, carrying over only the two offsets, so peaks,
     * points and lines from the previous pass are dropped.
     */
    Sesion sesion;
    Persona persona;

    private final String TAG = "SimulationMode";

    /**
     * Assigned only inside onMapReady; being static, it is one reference for the whole class
     * rather than per instance.
     */
    static GoogleMap mapa;

    ImageView imgDireccion;
    ImageView imgRec;
    ImageView imgAltavoz;
    ImageView botonMas;
    ImageView botonMenos;
    ImageView imAxis;
    /**
     * Beep switch kept as the text "1" (on) or "0" (off), seeded from the audioSwitch preference
     * and flipped by a tap on imgAltavoz.
     */
    String OnAudio;
    /**
     * Set true in onCreate and cleared in onStop only when sesion holds no points.
     */
    public static boolean active = false;

    /**
     * 1 when the metricSwitch preference is off, 2 when it is on; passed to sesion and used to
     * choose units in setDistancia.
     */
    int formato;

    /* tv */
    TextView tv1, tv3, tv4, tv4h, tv5, tv6, tv6h, tv_altura_gps, tv_maxstoop_gps, tv_vertspeed_gps;
    TextView u1, u3, u4, u4h, u5, u6, u6h;
    TextView desc1, desc2, desc3, desc4, desc5, desc6;
    TextView rdsi2;
    Chronometer chrono;
    TextView tv_max_stoop_unit;
    TextView tv_max_stoop_value;

    /* id texviews en barra izquierda */
    TextView horaBlue;
    TextView tiempoGprs;
    TextView horaGprs;
    ImageView imBattery;
    EditText etnombresesion;
    String valRDSI;

    /**
     * Request code for the screen-capture permission Intent, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_CAPTURE_PERM = 1234;

    /* Variables para el drawer layout */
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    ImageView imBt;
    /**
     * tv5Click records which of two values tv5 shows while the flight angle is frozen: false for
     * the service height, true for the maximum height.
     */
    boolean pause, landscape, tv5Click = false;

    /* variable grabar */
    private boolean grabando = false;
    MediaRecorder mediaRecorder;

    /*progress bar */
    ProgressBar restProgressBar;
    /**
     * progressStatus is the signal bar value clamped to 0..100; progressStatus_ holds the raw
     * digits of the RDSI text.
     */
    private int progressStatus = 0;
    private int progressStatus_ = 0;
    SharedPreferences pref;

    /* SIMULACION TIEMPO */
    private int tiempo = 1000;
    private int multiplicador = 1;
    private ProgressBar progressBar;

//Parlante
    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    TextToSpeech parlante;       //TTS = Text To Speech
    /**
     * Frames left before the next spoken height; counted down once per accepted frame while speech
     * is on.
     */
    Integer intervaloParlante = 5;
    boolean estadoParlante = false;
    Integer idiomaParlante;
    /**
     * Heights at or below this value are not spoken.
     */
    Integer minAlturaAsist = 10;

    /**
     * offsetDisponible turns true after the first accepted frame and gates re-zeroing on tv4.
     * reiniciado marks that the next start must rebuild sesion. primerInicio makes the first play
     * clear the preview path drawn on the map.
     */
    boolean offsetDisponible = false, reiniciado = true, primerInicio = true, debug = false;

    /**
     * tramasSimulacion holds the raw frames and userGPS holds one user position per frame, so the
     * same contador indexes both.
     */
    ArrayList<String> tramasSimulacion = new ArrayList<>();
    ArrayList<LatLng> userGPS = new ArrayList<>();
    /**
     * Every frame position with both coordinates non-zero, in order; drawn as the whole path
     * before playback starts.
     */
    ArrayList<LatLng> inicioVuelo = new ArrayList<>();
    LatLng latlngInicioNE = null, latlngInicioSW = null;
    boolean ejecutando = false;
    /**
     * Speed step changed by the plus and minus buttons; it can go from 0 to 5.
     */
    int velocidad = 1;
    /**
     * Sum in metres of straight hops between consecutive bird positions; lastBird is the previous
     * position and is null right after a restart.
     */
    float distanciaTotal = 0;
    Location lastBird = null;

    /**
     * Index of the next frame to play. It advances in setTiempo after a frame is accepted and
     * returns to 0 when the end is reached.
     */
    int contador = 0;
    boolean es_posiciones = false;
    /**
     * True only at speed step 5, where setTiempo skips ahead 10 frames per tick instead of 1.
     */
    boolean velocidadx100 = false;


    SupportMapFragment mapFragment;

    //Timer
    final Handler handler = new Handler();
    /**
     * Non-daemon Timer shared by every TimerTask created here; cancelling a task leaves the Timer
     * usable, cancelling the Timer ends it.
     */
    Timer timer = new Timer(false);
    /**
     * Initial task, never scheduled here; a long press on imgDireccion calls its run() directly to
     * play a single step. Play replaces it with a fresh task each time.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // TimerTask.run executes on the Timer thread, so the frame work is posted to the main
            // Handler, where views may be touched.
            handler.post(new Runnable() {
                public void run() {
                    // contador can overshoot the size by up to 9 at 100x, which this test also
                    // catches.
                    if (contador < tramasSimulacion.size()) {
                        tramaSimulacionRecibida(tramasSimulacion.get(contador));
                    } else {
                        // Simulates a tap on the record button, which releases the encoders and
                        // clears grabando.
                        if (grabando) {
                            //finalizar grabacion.
                            imgRec.performClick();
                        }
                        try {
                            this.finalize();
                            // contador is reset before the click, so the pause branch of
                            // imgDireccion cancels the task. reiniciado is set after the click, so
                            // the sesion rebuild happens on the next play, not inside this click.
                            // If playback was not running, as with single steps, the same click
                            // starts it instead.
                            contador = 0;
                            imgDireccion.performClick();  // para inicilaizar todo.
                            reiniciado = true;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }

            });
        }
    };

    //Config
    int primer_tiempo = 0;

    /**
     * Format an elapsed millisecond value as minutes and seconds; hours are not shown, so 61
     * elapsed minutes read as 01:00.
     */
    DateFormat secondsFormat = new SimpleDateFormat("mm:ss");
    DateFormat millisFormat = new SimpleDateFormat("mm:ss.SSS");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An orientation value of "1" means portrait and any other value landscape; the same test
        // later decides whether the landscape-only views are looked up.
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (pref.getString("screenOrientation", "1").equals("1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.live_mode_sim);

        active = true;

        // The app's own Class.MediaRecorder wrapper, not the Android media class; it holds the
        // projection manager and encoders used by the record button.
        mediaRecorder = new MediaRecorder(this);

        // Keeps the display awake for the length of the replay.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progressBar = findViewById(R.id.progressBar1);

        persona = new Persona();
        punto = new Punto();
        sesion = new Sesion();

        //Cargar trama desde BD
        Intent i = getIntent();
        // A missing extra yields 0, which is then looked up like any other id.
        long id = i.getLongExtra("id", 0);

        // getRealm may wipe the default database if a migration is required, in which case the
        // query below finds nothing.
        Realm mRealm = getRealm();
        RealmResults<bdSession> resultado = mRealm.where(bdSession.class)
                .equalTo("id", id)
                .findAll();

        // first() needs the query to have matched a session; both lists are read from that same
        // record.
        final RealmList<bdString> tramasBL = resultado.first().getTramasBL();
        final RealmList<bdUserGPS> tramasGPS = resultado.first().getUserGPS();


        // When the two lists differ in length, GPS points cannot be paired with frames by index.
        // For example, 120 frames with 118 GPS points sets this true, and every frame then uses
        // the first frame's position as the user position.
        es_posiciones = (!(tramasBL.size() == tramasGPS.size()));

        // Fields 5 and 6 hold latitude and its hemisphere, fields 7 and 8 longitude and its
        // hemisphere; this needs at least one frame.
        double latinicial = calcLat(tramasBL.get(0).getName().split(",")[5], tramasBL.get(0).getName().split(",")[6]);
        double loninicial = calcLon(tramasBL.get(0).getName().split(",")[7], tramasBL.get(0).getName().split(",")[8]);

        // Exactly one userGPS entry is added per frame, which keeps userGPS.get(contador) valid
        // for every frame index.
        for (int j = 0; j < tramasBL.size(); j++) {
            tramasSimulacion.add(tramasBL.get(j).getName());

            if (!es_posiciones) {
                userGPS.add(new LatLng(tramasGPS.get(j).getLat(), tramasGPS.get(j).getLng()));
            } else {
                userGPS.add(new LatLng(latinicial, loninicial));
            }
        }
        // Everything needed was copied out as Strings and LatLngs, so no Realm object is used
        // after this close.
        mRealm.close();

        // Fields 18 and 11 of the first frame, read as signed 16-bit numbers, become the baselines
        // that heights are measured from; tv5 later shows getMaxAltura minus the height offset.
        int offsetPrimeraPosicion = formatPitch(tramasSimulacion.get(0).split(",")[18]);
        int offsetPrimeraPosicionGPS = formatPitch(tramasSimulacion.get(0).split(",")[11]);

        sesion.setOffsetAltura(offsetPrimeraPosicion);
        sesion.setOffsetGPS(offsetPrimeraPosicionGPS);

        // Field 10 of the last frame orients the bird icon placed at the end of the preview path.
        float direccion = Float.parseFloat(tramasSimulacion.get(tramasSimulacion.size() - 1).split(",")[10]);

        // Decode every frame's position once so the bounding box and the preview path share it.
        double[] inicioLat = new double[tramasSimulacion.size()];
        double[] inicioLon = new double[tramasSimulacion.size()];
        for (int j = 0; j < tramasSimulacion.size(); j++) {
            inicioLat[j] = calcLat(tramasSimulacion.get(j).split(",")[5], tramasSimulacion.get(j).split(",")[6]);
            inicioLon[j] = calcLon(tramasSimulacion.get(j).split(",")[7], tramasSimulacion.get(j).split(",")[8]);
        }

        // lat1 and lon1 track the largest values seen, lat2 and lon2 the smallest. The first point
        // with both coordinates non-zero replaces the starting extremes, and points with a zero
        // coordinate are ignored by every test.
        double lat2 = 90, lon2 = 180;
        double lat1 = -90, lon1 = -180;
        double latf1, latf2, lonf1, lonf2;
        boolean primera = true;
        for (int j = 0; j < inicioLat.length; j++) {

            if (primera && inicioLat[j] != 0 && inicioLon[j] != 0) {
                lat1 = inicioLat[j];
                lat2 = inicioLat[j];
                lon1 = inicioLon[j];
                lon2 = inicioLon[j];
                primera = false;
            }

            if (lat1 < inicioLat[j] && inicioLat[j] != 0 && inicioLon[j] != 0) {
                lat1 = inicioLat[j];
            }

            if (lat2 > inicioLat[j] && inicioLat[j] != 0 && inicioLon[j] != 0) {
                lat2 = inicioLat[j];
            }

            if (lon1 < inicioLon[j] && inicioLat[j] != 0 && inicioLon[j] != 0) {
                lon1 = inicioLon[j];
            }

            if (lon2 > inicioLon[j] && inicioLat[j] != 0 && inicioLon[j] != 0) {
                lon2 = inicioLon[j];
            }
            try {
                if (inicioLat[j] != 0 && inicioLon[j] != 0)
                    inicioVuelo.add(new LatLng(inicioLat[j], inicioLon[j]));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        // Each edge moves by 0.00002 times its own value, which is why the direction depends on
        // the sign. For example, lat1 = 40.0 gives latf1 = 40.0008, and lon1 = -3.5 gives lonf1 =
        // -3.49993.
        latf1 = lat1 + (lat1 * 0.00002);
        latf2 = lat2 - (lat2 * 0.00002);
        lonf1 = lon1 - (lon1 * 0.00002);
        lonf2 = lon2 + (lon2 * 0.00002);
        // latlngInicioSW holds the padded largest latitude with the padded smallest longitude, and
        // latlngInicioNE the padded smallest latitude with the padded largest longitude; both go
        // to animateCameraBounds.
        latlngInicioSW = new LatLng(latf1, lonf2);
        latlngInicioNE = new LatLng(latf2, lonf1);

        //cargar las preferencias.
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //Formateo
        formato = (!pref.getBoolean("metricSwitch", false)) ? 1 : 2;
        sesion.setFormato(formato);

        //Audio
        estadoParlante = pref.getBoolean("check_box_preference_1", false);

        // The toolbar must exist before the drawer is set up, because the drawer toggle is built
        // with it.
        setupToolbar();
        setupDrawerLayout();

        // onInit runs once the engine has initialised and picks the language from idiomaParlante,
        // which is assigned further down in onCreate. Values 1 to 5 select Spanish, UK English,
        // French, German and Italian; any other value selects UK English.
        parlante = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    switch (idiomaParlante) {
                        case 1:
                            parlante.setLanguage(new Locale("spa", "ESP"));
                            break;
                        case 2:
                            parlante.setLanguage(Locale.UK);
                            break;
                        case 3:
                            parlante.setLanguage(Locale.FRANCE);
                            break;
                        case 4:
                            parlante.setLanguage(Locale.GERMANY);
                            break;
                        case 5:
                            parlante.setLanguage(Locale.ITALY);
                            break;
                        default:
                            parlante.setLanguage(Locale.UK);
                            break;
                    }
                }
            }
        });

        // At 2x, for example, "5" becomes 10 frames of 500 ms each, still 5 seconds between
        // announcements.
        intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5")) * multiplicador;
        minAlturaAsist = Integer.parseInt(pref.getString("minAlturaAsistente", "10"));

        tv1 = findViewById(R.id.tv1);
        tv3 = findViewById(R.id.tv3);
        tv4 = findViewById(R.id.tv4);
        // The h variants are passed to Vista as null.
        tv4h = null;
        tv5 = findViewById(R.id.tv5);
        tv6 = findViewById(R.id.tv6);
        tv6h = null;

        tv_altura_gps = findViewById(R.id.tv_altura_gps);
        tv_maxstoop_gps = findViewById(R.id.tv_maxstoop_gps);
        tv_vertspeed_gps = findViewById(R.id.tv_vertspeed_gps);

        u1 = findViewById(R.id.u1);
        u3 = findViewById(R.id.u3);
        u4 = findViewById(R.id.u4);
        u4h = null;
        u5 = findViewById(R.id.u5);
        u6 = findViewById(R.id.u6);
        u6h = null;

        desc1 = findViewById(R.id.desc1);
        desc2 = findViewById(R.id.desc2);
        desc3 = findViewById(R.id.desc3);
        desc4 = findViewById(R.id.desc4);
        desc5 = findViewById(R.id.desc5);
        desc6 = findViewById(R.id.desc6);
        rdsi2 = findViewById(R.id.rdsi2);
        chrono = findViewById(R.id.chronometer);
        botonMas = findViewById(R.id.imageView2);
        botonMenos = findViewById(R.id.imageView3);

        horaBlue = findViewById(R.id.horaBlue);
        horaGprs = findViewById(R.id.horaGprs);
        horaGprs.setTextColor(getResources().getColor(R.color.green));

        tiempoGprs = findViewById(R.id.tiempoGprs);
        tiempoGprs.setTextColor(getResources().getColor(R.color.green));
        // Starts as the simulation label; setDistancia later overwrites it with the total distance
        // flown.
        tiempoGprs.setText(getResources().getString(R.string.simulation_mode));

        imBattery = findViewById(R.id.imBattery);
        imgDireccion = findViewById(R.id.imgDireccion);
        imgRec = findViewById(R.id.imgRec);
        imgAltavoz = findViewById(R.id.imgAltavoz);

        restProgressBar = findViewById(R.id.restProgressBar);
        restProgressBar.setVisibility(View.GONE);
        imAxis = findViewById(R.id.imAxis);
        imBt = findViewById(R.id.im_bt);

        // Vista receives every view and does the formatting; the calls below put it into the main
        // view and speed view if it is not already showing them.
        vista = new Vista(tv1, tv3, tv4, tv4h, tv5, tv6, tv6h,
                desc1, desc2, desc3, desc4, desc5, desc6, u1, u3, u4, u4h, u5, u6, u6h, null, imBattery, imAxis, tv_altura_gps,
                tv_vertspeed_gps, tv_maxstoop_gps);

        if (!vista.ismainView()) {
            vista.clickmainView(punto, sesion, this);
        }

        if (!vista.isgpsView()) {
            vista.clickSpeed(punto, sesion);
        }

        // In portrait these two views are never looked up and stay null, which is why changeColor
        // repeats the orientation test before using tv_max_stoop_value.
        if (!pref.getString("screenOrientation", "1").equals("1")) {
            tv_max_stoop_value = findViewById(R.id.tv_max_stoop_value);
            tv_max_stoop_unit = findViewById(R.id.tv_max_stoop_unit);
            vista.setLandscapeOrientation(tv_max_stoop_value, tv_max_stoop_unit);
        }

        //Estado inicial del parlante
        if (pref.getBoolean("audioSwitch", true)) {
            OnAudio = "1";

            if (estadoParlante) {
                imgAltavoz.setImageResource(R.drawable.altavoza);
            } else {
                imgAltavoz.setImageResource(R.drawable.altavoz_2);
            }
        } else {
            OnAudio = "0";

            if (estadoParlante) {
                imgAltavoz.setImageResource(R.drawable.altavoza2);
            } else {
                imgAltavoz.setImageResource(R.drawable.altavoz_0);
            }
        }

        switch (pref.getString("language", "Spanish")) {
            case "Spanish":
                idiomaParlante = 1;
                break;
            case "English":
                idiomaParlante = 2;
                break;
            case "French":
                idiomaParlante = 3;
                break;
            case "German":
                idiomaParlante = 4;
                break;
            case "Italian":
                idiomaParlante = 5;
                break;
        }

        // GOOGLEMAPS //

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // When the map is ready it frames the whole recording and draws the full path, the user
        // marker at the last GPS point and the bird at the last position. The first play later
        // clears this preview.
        if (mapFragment != null) {
            // Copied into a final local so the anonymous callback can read it.
            final float finalDireccion = direccion;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mapa = googleMap;
                    mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                    mapa.setMyLocationEnabled(false);
                    mapa.getUiSettings().setZoomControlsEnabled(false);
                    mapa.getUiSettings().setMyLocationButtonEnabled(false);
                    mapa.getUiSettings().setCompassEnabled(false);

                    // Advances Vista's camera mode once before framing the bounds;
                    // onPrepareOptionsMenu shows the current mode as an icon.
                    vista.clickCamera();

                    vista.animateCameraBounds(mapa, latlngInicioNE, latlngInicioSW, SimulationMode.this);

                    vista.showCetrero(userGPS.get(userGPS.size() - 1), mapa, R.drawable.cetrero);
                    vista.drawLineSimulacion(inicioVuelo, userGPS, mapa);
                    // Uses the last entry of inicioVuelo, so the preview needs at least one frame
                    // with a non-zero position.
                    vista.showBird(inicioVuelo.get(inicioVuelo.size() - 1), finalDireccion, mapa, R.drawable.iconoblu);
                }
            });
        }

        // GOOGLEMAPS // Fin //

        // --------------- START ONCLICK LISTENERS ----------------//

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vista.clickSpeed(punto, sesion);
            }
        });

        // Each tap plays a 50 ms tone as feedback and flips beeping on or off, redrawing the icon
        // with the current speech state.
        imgAltavoz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnAudio == "1") {
                    toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                    OnAudio = "0";
                    if (estadoParlante) {
                        imgAltavoz.setImageResource(R.drawable.altavoza2);
                    } else {
                        imgAltavoz.setImageResource(R.drawable.altavoz_0);
                    }
                } else {
                    toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                    OnAudio = "1";
                    if (estadoParlante) {
                        imgAltavoz.setImageResource(R.drawable.altavoza);
                    } else {
                        imgAltavoz.setImageResource(R.drawable.altavoz_2);
                    }
                }
            }
        });

        // Returning true consumes the long press, so the tap listener does not also toggle the
        // beep.
        imgAltavoz.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (estadoParlante) {
                    estadoParlante = false;

                    if (OnAudio == "0") {
                        imgAltavoz.setImageResource(R.drawable.altavoz_0);
                    } else {
                        imgAltavoz.setImageResource(R.drawable.altavoz_2);
                    }
                } else {
                    estadoParlante = true;

                    if (OnAudio == "0") {
                        imgAltavoz.setImageResource(R.drawable.altavoza2);
                    } else {
                        imgAltavoz.setImageResource(R.drawable.altavoza);
                    }
                }
                return true;
            }
        });

        // Each tap either stops an active recording or asks for screen-capture permission;
        // recording itself starts in onActivityResult.
        imgRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The projection manager is fetched lazily and then kept in mediaRecorder for
                // later taps.
                if (mediaRecorder.getmMediaProjectionManager() == null) {
                    mediaRecorder.setmMediaProjectionManager((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE));
                }

                // Screen capture needs API 21, and older versions only get a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    if (grabando) {
                        imgRec.setImageDrawable(getResources().getDrawable(R.drawable.pausesimrec));
                        mediaRecorder.releaseEncoders();
                        grabando = false;
                    } else {
                        // Called to initiate the request to capture the screen
                        Intent permissionIntent = mediaRecorder.getmMediaProjectionManager().createScreenCaptureIntent();
                        startActivityForResult(permissionIntent, REQUEST_CODE_CAPTURE_PERM);
                        grabando = true;
                    }
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noValidAndroidVersion) + " 5.0", Toast.LENGTH_SHORT).show();
            }
        });

        // A long press plays a single step. If a restart is pending it first rebuilds sesion with
        // the old offsets and resets distance, then calls the current task's run() directly. That
        // posts one frame to the Handler without scheduling anything or changing ejecutando.
        imgDireccion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                //reinicar el tiempo y la persona
                if (reiniciado) {
                    reiniciado = false;

                    int offset = sesion.getOffsetAltura();
                    int offset_gps = sesion.getOffsetGPS();

                    sesion = new Sesion();

                    sesion.setOffsetAltura(offset);
                    sesion.setOffsetGPS(offset_gps);

                    vista.reinicioSimulacion();

                    distanciaTotal = 0;
                    lastBird = null;
                }

                timerTask.run();
                return true;
            }
        });

        // Re-zeroes height: the current barometric height and GPS height become the new offsets
        // and the display is redrawn. This only works once a frame has been accepted.
        tv4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (offsetDisponible) {
                    sesion.setOffsetAltura(punto.getAltura());
                    sesion.setOffsetGPS(sesion.altura_gps);
                    vista.setDatosSimulacionNuevo(punto, sesion);
                    vista.setUnidades(punto.getPajaroAscenso(), sesion.getFormato());
                }

                return true;
            }
        });

        // Play and pause toggle. A pending restart is applied before starting, so the new pass
        // begins with an empty sesion, a cleared map and zero distance.
        imgDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //inicializar el mapa
                if (primerInicio) {
                    primerInicio = false;
                    vista.limpiarMapa(mapa);
                }

                //reinicar el tiempo y la persona
                if (reiniciado) {
                    vista.reinicioSimulacion();
                    reiniciado = false;

                    int offset = sesion.getOffsetAltura();
                    int offset_gps = sesion.getOffsetGPS();

                    sesion = new Sesion();

                    sesion.setOffsetAltura(offset);
                    sesion.setOffsetGPS(offset_gps);

                    vista.limpiarMapa(mapa);

                    distanciaTotal = 0;
                    lastBird = null;
                }

                // Pausing cancels only the task; the Timer stays alive for the next play.
                if (ejecutando) {
                    //parar
                    imgDireccion.setImageDrawable(getResources().getDrawable(R.drawable.pausesim));
                    timerTask.cancel();
                    ejecutando = false;
                } else {

                    //ejecutar
                    //Creacion del timerTask
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (contador < tramasSimulacion.size()) {
                                        tramaSimulacionRecibida(tramasSimulacion.get(contador));
                                    } else {
                                        if (grabando) {
                                            //finalizar grabacion.
                                            imgRec.performClick();
                                        }
                                        try {
                                            this.finalize();
                                            contador = 0;
                                            imgDireccion.performClick();  // para inicilaizar todo.
                                            reiniciado = true;
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    };
                    //Play
                    imgDireccion.setImageDrawable(getResources().getDrawable(R.drawable.playsim));
                    // The first delay and the period both equal tiempo, so the first frame arrives
                    // one period after play is pressed.
                    timer.scheduleAtFixedRate(timerTask, tiempo, tiempo);
                    ejecutando = true;
                }

            }
        });

        // The long press hands the angle to Vista, then returns tv3 and tv5 to tv1's current
        // colour, dropping the red of a frozen angle.
        tv3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vista.clickLongAngulo(punto, sesion, SimulationMode.this, persona);
                tv3.setTextColor(tv1.getCurrentTextColor());
                tv5.setTextColor(tv1.getCurrentTextColor());
                return true;
            }
        });

        // Only acts while the flight angle is frozen, and each tap alternates between the red
        // service height and the maximum height above the offset. A maximum at or below -200 is
        // shown as "- - -".
        tv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vista.getAnguloParado()) {
                    if (tv5Click) {
                        tv5Click = false;
                        tv5.setTextColor(getResources().getColor(R.color.red));
                        tv5.setText(vista.getalturaServicio());
                        desc5.setText(R.string.live_alturaAngulo);
                    } else {
                        tv5Click = true;
                        tv5.setTextColor(tv1.getCurrentTextColor());

                        if (sesion.getMaxAltura() <= -200) {
                            tv5.setText("- - -");
                        } else {
                            tv5.setText(Integer.toString(sesion.getMaxAltura() - sesion.getOffsetAltura()));
                        }
                        desc5.setText(R.string.live_tv_desc_5b);
                    }
                }
            }
        });

        // Freezes the angle only if one is being measured and is not already frozen. It clears
        // tv5Click so the next tap on tv5 switches to the maximum height.
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vista.isAngulo() && !vista.getAnguloParado()) {
                    tv5Click = false;
                    vista.pararAnguloVuelo();
                    tv3.setTextColor(getResources().getColor(R.color.red));
                    tv5.setTextColor(getResources().getColor(R.color.red));
                    tv5.setText(vista.getalturaServicio());
                    desc3.setText(R.string.live_anguloReal);
                    desc5.setText(R.string.live_alturaAngulo);
                }
            }
        });

        // The tv6 tap that switches Vista's main view is only wired in portrait.
        if (pref.getString("screenOrientation", "1").equals("1")) {
            tv6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (debug) {
                        Toast.makeText(getApplicationContext(), "Vel2: " + sesion.getMaxStoop2() + " Vel3: " + sesion.getMaxStoop3(), Toast.LENGTH_SHORT).show();
                    }
                    vista.clickmainView(punto, sesion, SimulationMode.this);
                }
            });
        }

        // Raises the speed up to step 5. While playing, it cancels the current task and schedules
        // a new one, because a scheduled task's period cannot be changed. The speech countdown
        // then restarts using the new multiplicador.
        botonMas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (velocidad < 5) {
                    velocidad++;
                    cambioVelocidad();
                }
                if (ejecutando) {
                    // reschedule with the new period
                    timerTask.cancel();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (contador < tramasSimulacion.size()) {
                                        tramaSimulacionRecibida(tramasSimulacion.get(contador));
                                    } else {
                                        if (grabando) {
                                            //finalizar grabacion.
                                            imgRec.performClick();
                                        }
                                        try {
                                            this.finalize();
                                            contador = 0;
                                            imgDireccion.performClick();  // para inicilaizar todo.
                                            reiniciado = true;
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    };
                    timer.scheduleAtFixedRate(timerTask, tiempo, tiempo);
                }
                intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5")) * multiplicador;
            }
        });

        // Lowers the speed down to step 0 and reschedules the same way while playing.
        botonMenos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (velocidad > 0) {
                    velocidad--;
                    cambioVelocidad();
                }

                if (ejecutando) {
                    timerTask.cancel();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (contador < tramasSimulacion.size()) {
                                        tramaSimulacionRecibida(tramasSimulacion.get(contador));
                                    } else {
                                        if (grabando) {
                                            //finalizar grabacion.
                                            imgRec.performClick();
                                        }
                                        try {
                                            this.finalize();
                                            contador = 0;
                                            imgDireccion.performClick();  // para inicilaizar todo.
                                            reiniciado = true;
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    };
                    timer.scheduleAtFixedRate(timerTask, tiempo, tiempo);
                }
                intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5")) * multiplicador;
            }
        });

        // --------------- END ONCLICK LISTENERS ----------------//

    }

    /**
     * Maps the speed step to a tick period and factor: 1x is one frame per 1000 ms, 10x one per
     * 100 ms. 100x keeps the 100 ms period but velocidadx100 makes setTiempo skip 10 frames per
     * tick, giving 100 frames per second. Step 0 matches no case, so the previous period and label
     * stay.
     */
    private void cambioVelocidad() {
        velocidadx100 = (velocidad == 5);

        switch (velocidad) {
            case 1:
                tiempo = 1000;
                multiplicador = 1;
                desc2.setText("1x");
                break;
            case 2:
                tiempo = 500;
                multiplicador = 2;
                desc2.setText("2x");
                break;
            case 3:
                tiempo = 200;
                multiplicador = 5;
                desc2.setText("5x");
                break;
            case 4:
                tiempo = 100;
                multiplicador = 10;
                desc2.setText("10x");
                break;
            case 5:
                tiempo = 100;
                multiplicador = 10;
                desc2.setText("100x");
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the drawer so returning to this screen never shows it open.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // active is only cleared when sesion has no points.
        if (sesion.getPuntos().isEmpty())
            active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The replay ticks, the tone generator and the speech engine end with the screen.
        timer.cancel();
        toneG.release();
        parlante.shutdown();
    }

    /**
     * Called after every accepted frame. tv3 and tv5 stay untouched while the angle is frozen, so
     * their red marking survives. In landscape the maximum stoop value takes the colour Sesion
     * picks.
     */
    private void changeColor() {
        tv4.setTextColor(getResources().getColor(R.color.green));
        tv6.setTextColor(getResources().getColor(R.color.green));
        tv1.setTextColor(getResources().getColor(R.color.green));
        if (!vista.getAnguloParado()) {
            tv5.setTextColor(getResources().getColor(R.color.green));
            tv3.setTextColor(getResources().getColor(R.color.green));
        }
        if (!pref.getString("screenOrientation", "1").equals("1"))
            tv_max_stoop_value.setTextColor(getResources().getColor(sesion.getPicadoValueColor()));
    }

    // TOOLBAR INIT //

    private void setupToolbar() {
        toolbar = findViewById(R.id.include);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each drawer selection goes through selectDrawerItem; the toggle ties the drawer to the
     * toolbar's home button.
     */
    private void setupDrawerLayout() {
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                return true;
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Every branch cancels the Timer before starting the next screen and finishing this one, so no
     * frame step runs after the activity is gone. A cancelled Timer cannot schedule again, which
     * is fine since the activity is finishing. Unknown items go to MainActivity.
     */
    private void selectDrawerItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.drawer_live:
                if (timer != null) timer.cancel();

                Intent liveMode = new Intent(getApplicationContext(), LiveMode.class);
                startActivity(liveMode);
                finish();
                break;
            case R.id.drawer_user:
                if (timer != null) timer.cancel();

                Intent a = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(a);
                finish();
                break;
            case R.id.drawer_recorded:
                if (timer != null) timer.cancel();

                Intent trainingMode = new Intent(getApplicationContext(), TrainingMode.class);
                startActivity(trainingMode);
                finish();
                break;
            case R.id.drawer_backup:
                if (timer != null) timer.cancel();

                Intent backup = new Intent(getApplicationContext(), BackupActivity.class);
                startActivity(backup);
                finish();
                break;
            case R.id.drawer_settings:
                if (timer != null) timer.cancel();

                Intent settings = new Intent(getApplicationContext(), Settings.class);
                startActivity(settings);
                finish();
                break;
            case R.id.drawer_info:
                if (timer != null) timer.cancel();

                Intent i = new Intent(getApplicationContext(), Info.class);
                startActivity(i);
                finish();
                break;
            case R.id.drawer_diary:
                if (timer != null) timer.cancel();

                Intent diario = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                startActivity(diario);
                finish();
                break;
            default:
                if (timer != null) timer.cancel();

                Intent defaultEscape = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(defaultEscape);
                finish();
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon with the drawer's open or closed state once the activity's state
        // is restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sim_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem settingsItem = menu.findItem(R.id.Camera);

        // Camera modes 0 to 3 each have an icon, and any other value leaves the icon from the menu
        // layout. invalidateOptionsMenu in onOptionsItemSelected triggers this again after each
        // camera change.
        switch (vista.getCamera()) {
            case 0:
                settingsItem.setIcon(R.drawable.menuyo);
                break;
            case 1:
                settingsItem.setIcon(R.drawable.menutt);
                break;
            case 2:
                settingsItem.setIcon(R.drawable.menumap);
                break;
            case 3:
                settingsItem.setIcon(R.drawable.boundary);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back always stops the replay and goes to MainActivity rather than to the previous
        // screen.
        if (timer != null) timer.cancel();

        Intent back = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(back);
        finish();
    }

    // TOOLBAR END //

    public void setDistancia(LatLng latLng) {

        // Compares the bird position with the user position of the current frame. contador still
        // points at that frame because setTiempo only advances it after this call.
        Location myBirdlocation = new Location("");
        myBirdlocation.setLatitude(latLng.latitude);
        myBirdlocation.setLongitude(latLng.longitude);

        Location myLocalizacion = new Location("");
        myLocalizacion.setLatitude(userGPS.get(contador).latitude);
        myLocalizacion.setLongitude(userGPS.get(contador).longitude);

        sesion.setDistancia(myLocalizacion, myBirdlocation);

        // The first call after a restart only records lastBird; each later call adds the straight
        // hop in metres.
        if (lastBird != null) {
            distanciaTotal += lastBird.distanceTo(myBirdlocation);
        }
        lastBird = myBirdlocation;

        // formato is 2 when metricSwitch is on. This branch divides yards by 1760, so 2640 shows as
        // "1.5" Mi. Values up to 1759 are shown whole, and from 999999 on the decimal is dropped.
        if (formato == 2) {
            // TV inferior izquierda FEETS
            if (sesion.getDistancia() < 1760) {
                tv6.setText(String.format("%.0f", (sesion.getDistancia())));
                u6.setText("yd");
            } else {
                if (sesion.getDistancia() < 999999) {
                    tv6.setText(String.format("%.1f", (sesion.getDistancia() / 1760)));
                } else {
                    tv6.setText(String.format("%.0f", (sesion.getDistancia() / 1760)));
                }
                u6.setText("Mi");
            }

            // Metres are converted at 1.0936133 yards per metre, so a 1000 m total shows as "1094
            // yd".
            float yardas = distanciaTotal * 1.0936133f;
            if (yardas < 1760) {
                tiempoGprs.setText(String.format("%.0f", yardas) + " yd");
            } else {
                if (distanciaTotal < 999999) {
                    tiempoGprs.setText(String.format("%.1f", yardas / 1760) + " Mi");
                } else {
                    tiempoGprs.setText(String.format("%.0f", yardas / 1760) + " Mi");
                }
            }
        }

        // TV inferior izquierda
        else {
            // Metric display shows whole metres below 1000; for example 2500 m shows as "2.5" km.
            if (sesion.getDistancia() < 1000) {
                //m
                tv6.setText(String.format("%.0f", (sesion.getDistancia())));
                u6.setText("m");
            } else {
                if (sesion.getDistancia() < 999999) {
                    //km
                    tv6.setText(String.format("%.1f", (sesion.getDistancia() / 1000)));
                } else {
                    //>km
                    tv6.setText(String.format("%.0f", (sesion.getDistancia() / 1000)));
                }
                u6.setText("km");
            }

            if (distanciaTotal < 1000) {
                //m
                tiempoGprs.setText(String.format("%.0f", distanciaTotal) + " m");
            } else {
                if (sesion.getDistancia() < 999999) {
                    //km
                    tiempoGprs.setText(String.format("%.1f", distanciaTotal / 1000) + " km");
                } else {
                    //>km
                    tiempoGprs.setText(String.format("%.0f", distanciaTotal / 1000) + " km");
                }
            }
        }
    }

    /**
     * Handles one frame. Sesion parses it with an extra ",0" field appended, and if parsing fails
     * nothing below runs. On success the order matters: positions and distances come first, then
     * displays, speech and map, and contador only advances at the end through setTiempo.
     */
    public void tramaSimulacionRecibida(String trama) {

        if (sesion.setTramaSimulacionNuevo(trama + ",0", 0, formato)) {

            // One short beep per accepted frame while beeping is on.
            if (OnAudio == "1") {
                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
            }

            changeColor();

            if (userGPS.size() != 0) {
                persona.setLatLng(userGPS.get(contador));
            }
            sesion.addUserGPS(persona.getLatLng());

            // The altitude comes from punto before the next line replaces it, so it is the height
            // of the previously accepted frame.
            Location myLocalizacion = new Location("UserGPS");
            myLocalizacion.setLatitude(userGPS.get(contador).latitude);
            myLocalizacion.setLongitude(userGPS.get(contador).longitude);
            myLocalizacion.setAltitude(punto.getAltura());
            myLocalizacion.setSpeed(0);

            punto = sesion.getPunto();

            // From now on a long press on tv4 may re-zero the height.
            offsetDisponible = true;

            // A bird position of 0,0 counts as no fix, and the distance displays keep their
            // previous values.
            if (punto.getLocationBird().getLatitude() != 0 && punto.getLocationBird().getLongitude() != 0) {
                sesion.setDistancia(myLocalizacion, punto.getLocationBird());
                setDistancia(new LatLng(punto.getLocationBird().getLatitude(), punto.getLocationBird().getLongitude()));
            }

            sesion.setMaxSpeed(punto.getGpsSpeed());
            vista.setDatosSimulacionNuevo(punto, sesion);
            vista.setUnidades(punto.getPajaroAscenso(), sesion.getFormato());
            sesion.setInit(true);
            sesion.setPause(false);

            // The camera animation lasts one tick period, so movement spans the gap until the next
            // frame.
            vista.animateCameraSimulation(mapa, persona.getLatLng(), sesion.getLastKnownLocation(), tiempo);

            /* Parlante y mensaje voz*/
            if (estadoParlante) {
                // Counts down once per frame and speaks the tv4 height when the count is already
                // zero. With "5" at 1x the count goes 5 to 0 over five frames and the sixth frame
                // speaks, then the count reloads.
                if (intervaloParlante > 0) {
                    intervaloParlante--;
                } else {
                    if (Integer.parseInt(tv4.getText().toString()) > minAlturaAsist) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // QUEUE_FLUSH drops any announcement still being spoken; API 21 and
                            // later take a CharSequence and an utterance id.
                            parlante.speak(tv4.getText(), TextToSpeech.QUEUE_FLUSH, null, null);
                        } else {
                            parlante.speak(tv4.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                    intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5")) * multiplicador;
                }

            }

            // The angle uses the user position, the current bird distance and the height above the
            // offset.
            vista.setAnguloVuelo(sesion.getAngleVuelo(persona, sesion.getDistancia(), punto.getAltura() - sesion.getOffsetAltura()));

            valRDSI = sesion.valorRDSI();
            // Only the digits of the RDSI text are kept and the bar shows 110 minus them, clamped
            // to 0..100. For example, "-85" gives 85, a bar of 25 and the label "Sg: -085"; 105
            // gives a bar of 5 and "Sg: -105".
            progressStatus_ = Integer.parseInt(valRDSI.replaceAll("[\\D]", ""));
            progressStatus = 110 - Integer.parseInt(valRDSI.replaceAll("[\\D]", ""));
            if (progressStatus > 100) progressStatus = 100;
            if (progressStatus < 0) progressStatus = 0;
            if (progressStatus_ > 99) rdsi2.setText("Sg: -" + progressStatus_);
            else rdsi2.setText("Sg: -0" + progressStatus_);
            progressBar.setProgress(progressStatus);

            //OBTENCION DE LA HORA DE FORMA MANUAL
            Calendar calendario = new GregorianCalendar();

            // Calendar.MONTH counts from 0, hence the +1 for display.
            calendario.setTime(getSimulationEpoch(trama));
            int mes = calendario.get(Calendar.MONTH) + 1;
            if (mes < 0) mes = mes + 12;
            horaGprs.setText(calendario.get(Calendar.YEAR) + "-" + mes + "-" + calendario.get(Calendar.DAY_OF_MONTH));
            // Each part is padded to two digits, so 9:05:03 shows as "09:05:03".
            String hora = "";
            if (calendario.get(Calendar.HOUR_OF_DAY) < 10) hora = "0" + calendario.get(Calendar.HOUR_OF_DAY);
            else hora = hora + calendario.get(Calendar.HOUR_OF_DAY);
            if (calendario.get(Calendar.MINUTE) < 10) hora = hora + ":0" + calendario.get(Calendar.MINUTE);
            else hora = hora + ":" + calendario.get(Calendar.MINUTE);
            if (calendario.get(Calendar.SECOND) < 10) hora = hora + ":0" + calendario.get(Calendar.SECOND);
            else hora = hora + ":" + calendario.get(Calendar.SECOND);

            horaBlue.setText(hora);

            // Markers and the flight line are redrawn from Sesion's accumulated data on every
            // frame, not just the newest segment.
            vista.showCetrero(new LatLng(userGPS.get(contador).latitude, userGPS.get(contador).longitude), mapa, R.drawable.cetrero);
            vista.showBirdSimulacion(sesion.getLastKnownLocation(), punto.getDireccion(), mapa, R.drawable.iconoblu);
            vista.dibujarLineasSimulacionNuevo(sesion.linea, sesion.getLineColor(), sesion.getUserGPS(), mapa);


            // setTiempo must stay last, since everything above indexes userGPS by the current
            // contador.
            setTiempo(getChronoString(sesion.getUltimaHora(), contador));
        }
    }

    /// MENU DE ACCION
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Camera cycles Vista's camera mode, re-centres the map and refreshes the menu icon.
        // MapType only switches between satellite and normal; any other map type is left as it is.
        switch (item.getItemId()) {
            case R.id.Camera:
                vista.clickCamera();
                vista.animateCamera(mapa, persona.getLatLng(), sesion.getLastKnownLocation());
                invalidateOptionsMenu();
                return true;
            case R.id.mostrarpicados:
                mostrarPicados();
                return true;
            case R.id.MapType:
                if (mapa.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else if (mapa.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    //Obtener la hora de la trama
    public Date getSimulationEpoch(String trama) {
        // Field 3 holds the date as ddMMyy and field 4 the time as HHmmss[cc]. If they cannot be
        // parsed, the current device time is shown instead.
        String[] strVec = trama.split(",");
        // Only the first six characters of the time are kept, so hundredths are dropped; a time
        // field shorter than six characters throws instead of falling back.
        String dateTime = strVec[3] + " " + strVec[4].substring(0, 6);
        // Uses the default time zone and locale, and the two-digit year is placed by
        // SimpleDateFormat's century rule relative to the current date.
        SimpleDateFormat df = new SimpleDateFormat("ddMMyy HHmmss");
        Date date;

        try {
            date = df.parse(dateTime);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date.getTime());

            date = cal.getTime();
            return date;
        } catch (ParseException pe) {
            return Calendar.getInstance().getTime();
        }
    }


    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        // Only the screen-capture request is handled, and a declined request does nothing here.
        if (REQUEST_CODE_CAPTURE_PERM == requestCode) {

            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // The projection is created once from the granted result and reused on later
                    // recordings.
                    if (mediaRecorder.getmMediaProjection() == null)
                        mediaRecorder.setmMediaProjection(mediaRecorder.getmMediaProjectionManager().getMediaProjection(resultCode, data));

                    // If starting fails, the exception message is shown in a dialog and the icon
                    // is left unchanged.
                    try {
                        mediaRecorder.startRecording();
                        imgRec.setImageDrawable(getResources().getDrawable(R.drawable.playsimrec));
                    }catch(RuntimeException e){

                        AlertDialog.Builder alertdialog = new AlertDialog.Builder(SimulationMode.this);
                        alertdialog.setMessage(e.getMessage())
                                .setTitle(getResources().getString(R.string.sorry)).setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //do nothing
                                    }
                                });
                        AlertDialog alert = alertdialog.create();
                        alert.show();
                    }
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noValidAndroidVersion) + " 5.0", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Realm
    public Realm getRealm() {
        // If the stored schema needs migration, the whole default database is deleted and reopened
        // empty, losing every saved session. Any failure after that is rethrown.
        try {
            return Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            try {
                Realm.deleteRealm(Realm.getDefaultConfiguration());
                return Realm.getDefaultInstance();
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Expects nine characters: two digits of degrees, then minutes. For example, "4023.5000" with
     * "N" gives 40 + 23.5/60 = 40.391666, and "S" negates it. Any other length, or digits that
     * fail to parse, yields 0, which the bounding-box loop then ignores.
     */
    public double calcLat(String lat, String modifier) {
        Double value = 0.0;
        if (lat.length() == 9) {
            String grados = lat.substring(0, 2);
            String minutos = lat.substring(2, lat.length());

            Float transformar;
            try {
                transformar = Float.parseFloat(minutos) / 60;
                transformar = Float.parseFloat(grados) + transformar;
            } catch (NumberFormatException nfe) {
                transformar = 0.0f;
            }
            String resultado;
            if (modifier.contentEquals("S"))
                resultado = ((Float) (transformar * -1)).toString();
            else
                resultado = transformar.toString();

            value = Double.valueOf(resultado);
        }
        return value;
    }

    /**
     * Same as calcLat with three degree digits in ten characters. For example, "00342.1200" with
     * "W" gives -(3 + 42.12/60) = -3.702.
     */
    public double calcLon(String lon, String modifier) {
        Double value = 0.0;
        if (lon.length() == 10) {
            String grados = lon.substring(0, 3);
            String minutos = lon.substring(3, lon.length());

            Float transformar;
            try {
                transformar = Float.parseFloat(minutos) / 60;
                transformar = Float.parseFloat(grados) + transformar;
            } catch (NumberFormatException nfe) {
                transformar = 0.0f;
            }
            String resultado;
            if (modifier.contentEquals("W"))
                resultado = ((Float) (transformar * -1)).toString();
            else
                resultado = transformar.toString();

            value = Double.valueOf(resultado);
        }
        return value;
    }

    /**
     * Lists every entry of sesion.lista_picados one per line in a scrollable dialog.
     */
    private void mostrarPicados() {

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.custom_list_dialog, null);
        dialogBuilder.setView(dialogView);

        TextView text = dialogView.findViewById(R.id.custom_list_dialog_text);
        text.setMovementMethod(new ScrollingMovementMethod());

        for (String picado : sesion.lista_picados) {
            text.setText(text.getText() + picado + "\n");
        }

        android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Takes the frame time as hhmmss or hhmmsscc. At contador 0 it stores that time as the start
     * in milliseconds and returns a zero string; later frames return the elapsed time. For
     * example, start "101500" and later "101742" give 162000 ms, shown as "02:42". Other lengths
     * return an empty string.
     */
    private String getChronoString(String tiempo, int contador) {

        Log.v(TAG, "getChronoString(" + tiempo + ", " + contador + ")");

        if (tiempo.length() == 6) {
            if (contador == 0) {
                primer_tiempo = ((Integer.parseInt(tiempo.substring(0, 2)) * 60 * 60) + (Integer.parseInt(tiempo.substring(2, 4)) * 60) + Integer.parseInt(tiempo.substring(4, 6))) * 1000;
                return "00:00";
            } else {
                int mitiempo = ((Integer.parseInt(tiempo.substring(0, 2)) * 60 * 60) + (Integer.parseInt(tiempo.substring(2, 4)) * 60) + Integer.parseInt(tiempo.substring(4, 6))) * 1000;
                return secondsFormat.format(new Date(mitiempo - primer_tiempo));
            }
        } else if (tiempo.length() == 8) {
            if (contador == 0) {
                // Hundredths become milliseconds by appending a digit, so "12" adds 120 ms. For
                // example, start "10150012" and later "10150175" give 1630 ms, shown as
                // "00:01.630".
                primer_tiempo = (((Integer.parseInt(tiempo.substring(0, 2)) * 60 * 60) + (Integer.parseInt(tiempo.substring(2, 4)) * 60) + Integer.parseInt(tiempo.substring(4, 6))) * 1000) + Integer.parseInt(tiempo.substring(6, 8) + "0");
                return "00:00.000";
            } else {
                int mitiempo = ((Integer.parseInt(tiempo.substring(0, 2)) * 60 * 60) + (Integer.parseInt(tiempo.substring(2, 4)) * 60) + Integer.parseInt(tiempo.substring(4, 6))) * 1000;
                return millisFormat.format(new Date(mitiempo + Integer.parseInt(tiempo.substring(6, 8) + "0") - primer_tiempo));
            }
        } else {
            return "";
        }
    }

    int contadorEspera = 0, contadorMult = 1;

    /**
     * Updates the chronometer and advances contador. At 100x the nine frames in between are never
     * passed to Sesion.
     */
    public void setTiempo(String nuevotiempo) {
        contadorEspera = 0;
        contadorMult = 1;
        sesion.pararTramas(false);
        chrono.setText(nuevotiempo);
        contador = (velocidadx100) ? contador + 10 : contador + 1;
    }

    /**
     * Reads the field as an unsigned 16-bit value and returns its signed form: 65535 becomes -1,
     * 32768 becomes -32768, and 32767 stays. Non-numeric text throws NumberFormatException.
     */
    private int formatPitch(String _pitch) {
        return ((Integer.parseInt(_pitch) > 32767)) ? ((65536 - Integer.parseInt(_pitch)) * -1) : (Integer.parseInt(_pitch));
    }
}
