/*
 * Runs the live tracking screen: it takes position frames for a tracked target, the code's bird,
 * shows them as readouts and map markers beside the phone's position, and can record them as a
 * session. In mode 1, text frames arrive over a BluetoothSPP link and pass through
 * Sesion.setTramaNuevo into punto, which Vista, the map, the signal bar and speech all read. In
 * mode 2, the periodic locationResult task sends UDP requests whose PB replies become latLngUdp.
 * Shared state sits in sesion, punto, persona, timerGPSlocation and tiempoUltimaTrama. Recording
 * follows imControl's start, pause and resume, and saving runs Insert, which writes Realm and KML
 * and TXT files, then resets sesion.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.Backup.Ficheros;
import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.Class.Compass;
import com.galsavel.myflight4.Class.InputFilterNumericRange;
import com.galsavel.myflight4.Class.Persona;
import com.galsavel.myflight4.Class.Punto;
import com.galsavel.myflight4.Class.Sesion;
import com.galsavel.myflight4.Class.Vista;
import com.galsavel.myflight4.Nuevas.MyLocation;
import com.galsavel.myflight4.Rest.ClienteCommands;
import com.galsavel.myflight4.Rest.ClienteID;
import com.galsavel.myflight4.Rest.ClienteRest;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LiveMode extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,

        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final String TAG = LiveMode.class.getSimpleName();
    /**
     * Set when the map fragment reports ready and null until then; frames handled before that pass
     * it to Vista as it stands. Being static, it is shared by every instance of this screen.
     */
    static GoogleMap mapa;
    /**
     * Set true in onCreate and cleared in onStop only when the session holds no recorded points,
     * so it stays true while a recording is kept. Being static, it can be read without an
     * instance.
     */
    public static boolean active = false;
    /**
     * Created in onCreate in both modes. The command packets below go through it whenever its
     * service is up, but only mode 1 installs a data listener.
     */
    BluetoothSPP bt;
    /**
     * tv5Click alternates the tv5 readout between service height and maximum height.
     * primeraconfiguracionbluetooth stays true until reconfigureMicroTrainer runs, and it gates
     * the periodic wake-up. inicioFlight lets a connection trigger that reconfiguration once.
     * flagUDP and flagNoUDP are raised by sendUDP for PB.1 and PB.0 replies.
     */
    boolean tv5Click = false, pause = false, landscape = false, primeraconfiguracionbluetooth = true, inicioFlight = true,
            flagUDP = false, flagNoUDP = false;
    /**
     * Last PB.0 state seen by sendUDP, one of 0 to 3, taken from the characters found in the
     * reply.
     */
    Integer flagGPRSPendiente = 1;
    /**
     * OnAudio holds "1" or "0" for frame beeps on or off once onCreate has run. rtsidudp is "0"
     * until setAdaptador picks an id, and while it is "0" the server actions request the id list
     * instead. tramaudp is the text sendUDP sends. The ...Udp strings keep the tail fields of the
     * last accepted PB.1 reply for redibujarUDP.
     */
    String valRDSI, strData, ip, port, nombresesion, birdname, rtsid, rtsidudp, gprsInter,
            username, name_bluetooth, organismo, password, tramaudp, OnAudio, horaGprsUdp = "1", alturaUdp,
            bateriaUdp, tiempoGprsUdp = "0", velocidadUdp, direccionUdp, ModoGPS,
            tramasGPRS, diasGPRS, sleepTime, gprsTime, numero_canal, numero_id;
    /**
     * Radio settings as read from preferences; each numeric copy below keeps only the digits of
     * its text.
     */
    String FrecuenciaA, NivelSignal, AnchoDeBanda, DesvioFrecuencia, TiempoE;
    EditText etnombresesion, et_debugtrama;
    ArrayAdapter<String> adaptador;
    TextView tv4, u4, u6, tv6, u5, tv5, u1, tv3, u3, tv1, desc2, desc1, desc5, desc6, desc3, desc4, txt_mode, tiempoGprs,
            horaGprs, horaBlue, rdsi2, txt_contador, txt_puntero, text_cmd_init, text_cmd_end, text_cmd_id,
            tv_altura_gps, tv_maxstoop_gps, tv_vertspeed_gps;
    Button btn_tv5, btn_tv3, btn_cmd_send, btn_tv1, btn_tv6, btn_tv4, btn_cmd_rad_send;

    private ImageView shadowOpciones, shadowHidden;
    ImageView imAxis, imBattery, imControl, imControlh_v2;
    ImageView imgDireccion, imgAltavoz;
    private ImageView imgLogo, imgMaxMin, distanciaIcon;
    private ImageView imgDireccionh;
    private ProgressBar imgDireccionhp;
    private ProgressBar progressBar;
    private ProgressBar verticalProgressBar;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    ProgressBar restProgressBar;
    LinearLayout modeLayout;
    Chronometer chrono, chrono2;
    SupportMapFragment mapFragment;
    MenuItem imBt;
    private Timer timerGPS;
    /**
     * Built by DialogSave or DialogSaveGoto just before Insert starts, because Insert's
     * onPreExecute shows it and onPostExecute dismisses it.
     */
    ProgressDialog pDialog;
    /**
     * Beeper on the alarm stream at full volume, used for frame, command and button feedback;
     * released in onDestroy.
     */
    ToneGenerator toneG;
    /**
     * enviaChar is a single 19-byte buffer shared by cambioCanal and modoDistancia, so bytes one
     * of them does not write keep what the other left. receiveData is the 1024-byte buffer each
     * sendUDP reply is read into.
     */
    byte[] canal, receiveData = new byte[1024], enviaChar = new byte[19];
    /**
     * Chronometer base minus the elapsed clock at pause time, a negative number of milliseconds
     * that resume adds back.
     */
    long RestoreClock;
    /**
     * Emptied whenever setSignal handles the first frame after a loss.
     */
    private ArrayList<LatLng> cetreroSinSeñal = new ArrayList<>();
    /**
     * udpTramas holds frames that sendUDP's onPostExecute replays and then empties; datos is the
     * id list behind the spinner.
     */
    ArrayList<String> udpTramas = new ArrayList<>(), datos = new ArrayList<>();
    /**
     * progressStatus is the bar value, 0 to 100, derived from the signal digits; progressStatus_
     * is the raw digit value shown in the Sg label.
     */
    private int progressStatus = 0, progressStatus_ = 0;
    /**
     * numero_canal_int is clamped to 0..20 and numero_id_int to 0..65535 in onCreate;
     * numero_id_int also changes when a spinner entry is picked. contadorBT drops by one on each
     * rejected frame and is set to 5 by showDatos. frecu_base, frecu_1 and frecu_2 are scratch
     * values for cambioCanal.
     */
    int intport, contadorBT = 0, numero_canal_int = 5, numero_id_int = 0, formato, mode, FrecuenciaA_int = 0, NivelSignal_int = 0,
            AnchoDeBanda_int = 0, DesvioFrecuencia_int = 0, TiempoE_int = 0, frecu_base = 0, frecu_1 = 0, frecu_2 = 0;
    /**
     * mensajeGPS lets the GPS-off prompt appear once until its button is pressed. offsetDisponible
     * turns true after the first fully handled frame. debug is set by a '€' in the user name, and
     * estadoParlante turns spoken readouts on.
     */
    boolean mensajeGPS = true, offsetDisponible = false, debug = false, estadoParlante = false;
    /**
     * idiomaParlante picks the speech language, 1 to 5. intervaloParlante and
     * intervaloDistanciaSpeech count down between spoken altitude and distance readings.
     * minAlturaAsist is the altitude a reading must exceed to be spoken.
     */
    Integer idiomaParlante, gmtZone, intervaloParlante = 5, intervaloDistanciaSpeech = 5, minAlturaAsist = 10;
    /**
     * Read from preferences and then overwritten with 30 in onCreate, so the location timer runs
     * every 30 s.
     */
    private int prefGpsInterval;
    /**
     * Word spoken before the distance; filled in by the speech engine's init callback.
     */
    String distance_word = "";
    TextToSpeech parlante;
    Sesion sesion;
    Punto punto;
    Vista vista;
    Persona persona;
    Insert asincrono;
    private Compass compass;
    MyLocation myLocation = new MyLocation();
    /**
     * oldPajaro is the previous bird position used to sum leg lengths into distanciaTotal;
     * mLocation holds the fused provider's last known location.
     */
    private Location mLocation, oldPajaro, locationUser;
    /**
     * Latest location from onLocationChanged, null until the first one arrives; the frame handler,
     * setDistancia and the timer read it.
     */
    public Location timerGPSlocation;
    /**
     * Latest UDP or server track. The first entry is drawn as the marker and used by the udpGoto
     * item, and the last one centres the camera in redibujarUDP.
     */
    ArrayList<LatLng> latLngUdp = new ArrayList<>();
    /**
     * Points whose longitude carried a '$' in a PB.1 reply.
     */
    ArrayList<LatLng> latLngCeldas = new ArrayList<>();
    /**
     * Metres summed between successive non-zero bird positions while a session is started.
     */
    private Float distanciaTotal = 0.0f;
    /**
     * primeraTrama makes the first valid frame zoom the camera to level 18; isbtconnected mirrors
     * state 3 of the Bluetooth service.
     */
    private boolean primeraTrama = true, isbtconnected = false;
    boolean gmtSummer, gprsMode;
    /**
     * Third field of the last PB.1 reply that passed the length check.
     */
    Integer gprsPendiente = 0;
    private LocationManager locationManager;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Icon for the last Bluetooth state, kept so a menu built later can show it.
     */
    private int drawableBlue;
    /**
     * Heading of the last valid frame, reused for the no-signal marker.
     */
    private int direccion = 0;
    /**
     * Clock time in ms of the last frame with a position. The value 0 marks the lost or
     * no-position state that setSignal and the timer test.
     */
    long tiempoUltimaTrama = 0;
    private long llegada_anterior = -1;

    private ConstraintLayout infoLayout, distanciaHidden, alturaHidden;
    private TextView tv4h, tv6h, u4h, u6h, desc4h, desc6h, distanciaTextView;
    private Spinner cmbOpciones;
    /**
     * Number of pointer frames since the last send button press, shown in txt_contador.
     */
    private int contadorPun = 0;
    /**
     * Counts pointer frames so that only one in nine is fully processed; the send buttons preset
     * it to 9 so that the next pointer frame is.
     */
    private int contadorPunUPDATE = 0;
    private LinearLayout infoBarLayout;

    /**
     * Runs after a MicroTrainer connects. It clears primeraconfiguracionbluetooth, which lets the
     * timer send wake-ups, sends the channel packet at once, and sends the distance-mode packet 2
     * s later. Clearing inicioFlight stops the connection listener from scheduling it again.
     */
    private void reconfigureMicroTrainer() {
        primeraconfiguracionbluetooth = false;
        cambioCanal();
        inicioFlight = false;

        // The handler belongs to the calling thread's looper, so the timer's callback is posted
        // back to that thread before it touches views.
        final Handler handler = new Handler();
        Timer timer = new Timer(false);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        modoDistancia();
                        inicioFlight = false;
                    }
                });
            }
        };
        timer.schedule(timerTask, 2000);
    }

    /**
     * Resends the distance-mode packet. The periodic timer calls it once the first configuration
     * has run and the link is up.
     */
    private void wakeupMicroTrainer() {
        modoDistancia();
        inicioFlight = false;
    }

    /**
     * Builds the whole screen in one pass. It reads and repairs preferences, starts Bluetooth and
     * speech, finds the views, wires the listeners for the chosen mode and starts the location
     * timer. The speech init callback reads idiomaParlante, which is assigned further down, so the
     * order of assignments here matters for callbacks that fire late.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialising maps first lets camera and marker factories be used before the map itself
        // is ready.
        MapsInitializer.initialize(this);


        // Creating the tone generator can throw a RuntimeException. A second attempt follows, and
        // a failure of that attempt is not caught.
        try {
            toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            try {
                this.wait(100);
            } catch (Exception e2) {
            }
            toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        }

        // Connected in onStart. onConnected then starts the 1 s fused location updates that feed
        // onLocationChanged.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Adapter state changes go to mReceiver, which leaves the screen when Bluetooth turns off.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        setContentView(R.layout.live_layout_v2);
        active = true;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progressBar = findViewById(R.id.progressBar1_v2);
        verticalProgressBar = findViewById(R.id.verticalProgressBar);

        // Both bars share the 0 to 100 range of progressStatus.
        progressBar.setMax(100);
        verticalProgressBar.setMax(100);
        persona = new Persona();
        punto = new Punto();
        sesion = new Sesion();

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The default here is true, while the same key defaults to false below for name_bluetooth.
        // With the key unset, reconfiguration is allowed but the device name used is MicroF.
        inicioFlight = pref.getBoolean("check_box_autoinicio", true);
        // The stored interval is parsed and then replaced by 30, so locationResult runs every 30 s
        // whatever the setting says.
        prefGpsInterval = Integer.parseInt(pref.getString("gpsInter", "3"));
        prefGpsInterval = 30;

        SharedPreferences.Editor editor = pref.edit();

        // Each radio value keeps only its digits, so "150.125" gives 150125. A value with no
        // digits fails to parse, and the stored preference is reset to its default.
        FrecuenciaA = pref.getString("FrecuenciaA", "150125");
        try {
            FrecuenciaA_int = Integer.parseInt(FrecuenciaA.replaceAll("[\\D]", ""));
        } catch (Exception e) {
            FrecuenciaA = "150125";
            editor.putString("FrecuenciaA", "150125");
            editor.commit();
        }
        NivelSignal = pref.getString("NivelSignal", "3");
        try {
            NivelSignal_int = Integer.parseInt(NivelSignal.replaceAll("[\\D]", ""));
        } catch (Exception e) {
            NivelSignal_int = 3;
            editor.putString("NivelSignal", "3");
            editor.commit();
        }
        AnchoDeBanda = pref.getString("AnchoDeBanda", "3");
        try {
            AnchoDeBanda_int = Integer.parseInt(AnchoDeBanda.replaceAll("[\\D]", ""));
        } catch (Exception e) {
            AnchoDeBanda_int = 3;
            editor.putString("AnchoDeBanda", "3");
            editor.commit();
        }
        DesvioFrecuencia = pref.getString("DesvioFrecuencia", "3");
        try {
            DesvioFrecuencia_int = Integer.parseInt(DesvioFrecuencia.replaceAll("[\\D]", ""));
        } catch (Exception e) {
            DesvioFrecuencia_int = 3;
            editor.putString("DesvioFrecuencia", "3");
            editor.commit();
        }
        TiempoE = pref.getString("TiempoE", "3");
        try {
            TiempoE_int = Integer.parseInt(TiempoE.replaceAll("[\\D]", ""));
        } catch (Exception e) {
            TiempoE_int = 3;
            editor.putString("TiempoE", "3");
            editor.commit();
        }

        // Any orientation value other than "1" locks the screen to landscape.
        landscape = !pref.getString("orientation", "1").equals("1");
        // rtsmode "1" selects mode 1, which reads Bluetooth frames; any other value selects mode
        // 2, which polls over UDP.
        if (pref.getString("rtsmode", "1").equals("1")) {
            mode = 1;
        } else {
            mode = 2;
        }
        // formato 2 drives the feet, yards and miles branches throughout the class; formato 1
        // drives the metre branches.
        if (pref.getBoolean("metricSwitch", false)) {
            formato = 2;
        } else {
            formato = 1;
        }

        if (pref.getString("model", "1").equals("1")) {
            sesion.setRtsModel(1);
        } else {
            sesion.setRtsModel(2);
        }

        if (pref.getBoolean("check_box_autoinicio", false)) {
            name_bluetooth = "MicroTrainer";
        } else {
            name_bluetooth = "MicroF";
        }

        // An empty channel is stored back as "0". Only the digits are then kept, so "C12" gives
        // 12, and the result is clamped to 0..20.
        numero_canal = pref.getString("NumeroDeCanal", "10");
        if ("".equals(numero_canal)) {
            numero_canal = "0";
            editor.putString("NumeroDeCanal", "0");
            editor.commit();
        }
        try {
            numero_canal_int = Integer.parseInt(numero_canal.replaceAll("[\\D]", ""));
        } catch (Exception e) {
            numero_canal_int = 0;
            editor.putString("NumeroDeCanal", "0");
            editor.commit();
        }
        if (numero_canal_int > 20) numero_canal_int = 20;
        if (numero_canal_int < 0) numero_canal_int = 0;
        // The id gets the same treatment and is clamped to 0..65535, the range that two bytes
        // carry in the command packets.
        numero_id = pref.getString("rtsid", "0");
        if ("".equals(numero_id)) {
            numero_id = "0";
            editor.putString("rtsid", "0");
            editor.commit();
        }
        try {
            numero_id_int = Integer.parseInt(numero_id.replaceAll("[\\D]", ""));
        } catch (Exception e) {
            numero_id_int = 0;
            editor.putString("rtsid", "0");
            editor.commit();
        }
        if (numero_id_int > 65535) numero_id_int = 65535;
        if (numero_id_int < 0) numero_id_int = 0;

        sesion.setFormato(formato);

        if (!landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        birdname = pref.getString("birdname", "Bird");
        rtsid = pref.getString("rtsid", "0");
        if ("".equals(rtsid)) rtsid = "0";

        // No id is selected yet; setAdaptador replaces this when a spinner entry is picked.
        rtsidudp = "0";
        // A user name containing a '.' carries organisation and password: "abc.xyz" gives
        // organismo "abc", password "xyz" and the fixed username "movil". A '€' anywhere turns on
        // debug and is removed first. "abc." splits into one part, so all three become "error".
        // Without a '.', organismo and password stay null.
        username = pref.getString("usuario", "error");
        if (username.contains(".")){
            if (username.contains("€")){
                debug = true;
                username = username.replace("€","");
            }
            String[] parametrosUDP = username.split("\\.");
            try {
                organismo = parametrosUDP[0];
                username = "movil";
                password = parametrosUDP[1];
            } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                organismo = "error";
                username = "error";
                password = "error";
            }
        }
        // Requests the id list right away with whatever credentials the parsing above produced.
        new ClienteID(true, organismo, username, password, this).execute();
        // The "error" defaults mark an unset value; mode 2 tests for them below.
        ip = pref.getString("rtsip", "error");
        port = pref.getString("rtsport", "error");

        // Empty server settings are replaced so that no empty string reaches the commands:
        // sleepTime falls back to "1" and the others to "0".
        tramasGPRS = pref.getString("tramasGPRS", "100");
        if ("".equals(tramasGPRS)) tramasGPRS = "0";
        diasGPRS = pref.getString("diasGPRS", "2");
        if ("".equals(diasGPRS)) diasGPRS = "0";
        sleepTime = pref.getString("sleepTime", "8");
        if ("".equals(sleepTime)) sleepTime = "1";
        gprsTime = pref.getString("gprsTime", "15");
        if ("".equals(gprsTime)) gprsTime = "0";
        gprsInter = pref.getString("gprsInter", "30");
        if ("".equals(gprsInter)) gprsInter = "0";
        gprsMode = pref.getBoolean("gsmModeSwitch", true);

        estadoParlante = pref.getBoolean("check_box_preference_1", false);
        // gmtZone is an hour offset. A non-number gives 0, and the summer switch adds one hour.
        try {
            gmtZone = Integer.parseInt(pref.getString("gmtZone", "0"));
        } catch (Exception e) {
            gmtZone = 0;
        }
        gmtSummer = pref.getBoolean("gmtSummer", false);
        if (gmtSummer) {
            gmtZone += 1;
        }
        // The value -1 marks a port that is not a number; mode 2 treats it as a configuration
        // error.
        try {
            intport = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            intport = -1;
        }

        bt = new BluetoothSPP(this);
        tramaudp = "";

        // Pauses 2 s after asking the adapter to turn on, before the service checks below.
        if (!bt.isBluetoothEnabled()) {
            bt.enable();
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }

        // Starts the serial service and asks the library to connect to the device named
        // name_bluetooth; the state listener below reports how that goes.
        if (!bt.isServiceAvailable()) {
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(name_bluetooth);
            if (OnAudio == "1") {
                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
            }
        }

        setupToolbar();
        setupDrawerLayout();

        // The init callback runs later. It maps idiomaParlante 1 to 5 to Spanish, UK English,
        // French, German and Italian, with UK English for any other value, and loads the word
        // spoken before distances.
        parlante = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    distance_word = getString(R.string.live_tv_desc_6a);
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

        // intervalTTS sets how many valid frames pass between spoken altitudes; minAlturaAsistente
        // is the altitude a reading must exceed to be spoken.
        intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5"));
        minAlturaAsist = Integer.parseInt(pref.getString("minAlturaAsistente", "10"));

        infoBarLayout = findViewById(R.id.infoBarLayout);
        cmbOpciones = findViewById(R.id.CmbOpciones);
        text_cmd_init = findViewById(R.id.text_cmd_init);
        text_cmd_init.setGravity(Gravity.CENTER);
        // The command fields accept 1 to 4096 for positions and 0 to 65535 for the id.
        text_cmd_init.setFilters(new InputFilter[]{new InputFilterNumericRange("1", "4096")});
        text_cmd_end = findViewById(R.id.text_cmd_end);
        text_cmd_end.setGravity(Gravity.CENTER);
        text_cmd_end.setFilters(new InputFilter[]{new InputFilterNumericRange("1", "4096")});
        text_cmd_id = findViewById(R.id.text_cmd_id);
        text_cmd_id.setGravity(Gravity.CENTER);
        text_cmd_id.setFilters(new InputFilter[]{new InputFilterNumericRange("0", "65535")});

        txt_puntero = findViewById(R.id.txt_puntero);
        txt_contador = findViewById(R.id.txt_contador);
        btn_cmd_send = findViewById(R.id.btn_cmd_send);
        // Sends a 7-byte read request over Bluetooth. Empty fields become "1", and a start above
        // the end is lowered to the end. Positions are entered from 1, and the packet carries the
        // start one lower: entries 5 and 20 give start 4 and end 20.
        btn_cmd_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the pointer counters. Presetting contadorPunUPDATE to 9 makes the first
                // pointer frame after the request go through full processing.
                contadorPun = 0;
                contadorPunUPDATE = 9;
                txt_contador.setText(String.valueOf(contadorPun));
                txt_puntero.setText(String.valueOf("0"));
                if (text_cmd_init.getText().toString().equals(""))
                    text_cmd_init.setText("1");
                if (text_cmd_end.getText().toString().equals(""))
                    text_cmd_end.setText("1");
                if (Integer.parseInt(text_cmd_init.getText().toString()) > Integer.parseInt(text_cmd_end.getText().toString()))
                    text_cmd_init.setText(text_cmd_end.getText());
                try {
                    byte[] packet = new byte[7];
                    int init_pos;
                    int end_pos;
                    byte[] id;
                    byte[] init;
                    byte[] end;
                    init_pos = Integer.parseInt(text_cmd_init.getText().toString());
                    // A start of 0 wraps to 4096 rather than becoming -1.
                    if (init_pos == 0) init_pos = 4096;
                    else init_pos--;
                    end_pos = Integer.parseInt(text_cmd_end.getText().toString());
                    // An empty id field throws here; the catch shows the exception message as a
                    // toast and nothing is sent.
                    id = calcLSBMSB(Integer.parseInt(text_cmd_id.getText().toString()));

                    init = calcLSBMSB(init_pos);
                    end = calcLSBMSB(end_pos);

                    // Lead byte 0x45, then the high and low bytes of start, end and id. calcLSBMSB
                    // returns {low, high}, so index 1 comes before index 0: a start of 300 is sent
                    // as 1 then 44.
                    packet[0] = 0x45;
                    packet[1] = init[1];
                    packet[2] = init[0];
                    packet[3] = end[1];
                    packet[4] = end[0];
                    packet[5] = id[1];
                    packet[6] = id[0];

                    // With the Bluetooth service down the packet is dropped without notice; the
                    // beep only follows a send.
                    if (bt.isServiceAvailable()) {
                        bt.send(packet, true);
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_cmd_rad_send = findViewById(R.id.btn_cmd_rad_send);
        btn_cmd_rad_send.setText(String.valueOf(numero_id_int));
        // Same request in a 35-byte packet. The id comes from numero_id_int, not from the id
        // field. Bytes 10 to 28 stay zero, and bytes 29 to 34 are a fixed tail.
        btn_cmd_rad_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contadorPun = 0;
                contadorPunUPDATE = 9;
                txt_contador.setText(String.valueOf(contadorPun));
                txt_puntero.setText(String.valueOf("0"));
                if (text_cmd_init.getText().toString().equals(""))
                    text_cmd_init.setText("1");
                if (text_cmd_end.getText().toString().equals(""))
                    text_cmd_end.setText("1");
                if (Integer.parseInt(text_cmd_init.getText().toString()) > Integer.parseInt(text_cmd_end.getText().toString()))
                    text_cmd_init.setText(text_cmd_end.getText());
                int init_pos;
                int end_pos;
                byte[] id;
                byte[] init;
                byte[] end;
                try {
                    init_pos = Integer.parseInt(text_cmd_init.getText().toString());
                    if (init_pos == 0) init_pos = 4096;
                    else init_pos--;
                    end_pos = Integer.parseInt(text_cmd_end.getText().toString());
                    id = calcLSBMSB(numero_id_int);
                    init = calcLSBMSB(init_pos);
                    end = calcLSBMSB(end_pos);
                    byte[] packet = new byte[35];
                    packet[0] = 0x23;
                    packet[1] = id[1];
                    packet[2] = id[0];
                    packet[3] = 0x46;
                    packet[4] = 0x00;
                    packet[5] = 0x52;
                    packet[6] = init[1];
                    packet[7] = init[0];
                    packet[8] = end[1];
                    packet[9] = end[0];
                    packet[29] = 0x01;
                    packet[30] = 0x09;
                    packet[31] = 0x06;
                    packet[32] = 0x07;
                    packet[33] = 0x3F;
                    packet[34] = 0x3F;

                    if (bt.isServiceAvailable()) {
                        bt.send(packet, true);
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        et_debugtrama = findViewById(R.id.et_debugtrama);
        tv1 = findViewById(R.id.tv1_v2);
        tv3 = findViewById(R.id.tv3_v2);
        tv4 = findViewById(R.id.tv4_v2);
        tv5 = findViewById(R.id.tv5_v2);
        tv6 = findViewById(R.id.tv6_v2);
        tv_altura_gps = findViewById(R.id.tv_altura_gps);
        tv_maxstoop_gps = findViewById(R.id.tv_maxstoop_gps);
        tv_vertspeed_gps = findViewById(R.id.tv_vertspeed_gps);
        tv4h = findViewById(R.id.tv4h_v2);
        tv6h = findViewById(R.id.tv6h_v2);
        u1 = findViewById(R.id.u1_v2);
        u3 = findViewById(R.id.u3_v2);
        u4 = findViewById(R.id.u4_v2);
        u5 = findViewById(R.id.u5_v2);
        u6 = findViewById(R.id.u6_v2);
        u4h = findViewById(R.id.u4h_v2);
        u6h = findViewById(R.id.u6h_v2);
        desc1 = findViewById(R.id.desc1_v2);
        desc2 = findViewById(R.id.desc2_v2);
        desc3 = findViewById(R.id.desc3_v2);
        desc4 = findViewById(R.id.desc4_v2);
        desc5 = findViewById(R.id.desc5_v2);
        desc6 = findViewById(R.id.desc6_v2);
        desc4h = findViewById(R.id.desc4h_v2);
        desc6h = findViewById(R.id.desc6h_v2);
        btn_tv1 = findViewById(R.id.btn_tv1);
        btn_tv3 = findViewById(R.id.btn_tv3);
        btn_tv4 = findViewById(R.id.btn_tv4);
        btn_tv5 = findViewById(R.id.btn_tv5);
        btn_tv6 = findViewById(R.id.btn_tv6);
        rdsi2 = findViewById(R.id.rdsi2_v2);
        chrono = findViewById(R.id.chronometer_v2);
        chrono2 = findViewById(R.id.chronometer2_v2);
        // Both clocks use the font in assets; the second one belongs to the compact layout.
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Digital Dismay.otf");
        chrono.setTypeface(custom_font);
        chrono2.setTypeface(custom_font);

        imControl = findViewById(R.id.imControl_v2);
        imControlh_v2 = findViewById(R.id.imControlh_v2);
        horaBlue = findViewById(R.id.horaBlue_v2);
        horaGprs = findViewById(R.id.horaGprs_v2);
        tiempoGprs = findViewById(R.id.tiempoGprs_v2);
        distanciaTextView = findViewById(R.id.distanciaTextView);
        tiempoGprs.setText("TGSM");
        imBattery = findViewById(R.id.imBattery_v2);
        imgDireccion = findViewById(R.id.imgDireccion_v2);
        imgDireccionh = findViewById(R.id.imgDireccionh_v2);
        imgAltavoz = findViewById(R.id.imgAltavoz_v2);
        imgLogo = findViewById(R.id.logo_v2);
        imgMaxMin = findViewById(R.id.maxminImage);
        distanciaIcon = findViewById(R.id.distanciaIcon);
        infoLayout = findViewById(R.id.infoLayout_v2);
        distanciaHidden = findViewById(R.id.distanciahidden);
        alturaHidden = findViewById(R.id.alturahidden);
        shadowHidden = findViewById(R.id.shadowhidden);
        shadowOpciones = findViewById(R.id.shadowOpciones);

        restProgressBar = findViewById(R.id.restProgressBar_v2);
        imgDireccionhp = findViewById(R.id.imgDireccionhp_v2);

        restProgressBar.setVisibility(View.GONE);
        imgDireccionhp.setVisibility(View.GONE);

        modeLayout = findViewById(R.id.modeLayout);
        modeLayout.setVisibility(View.GONE);

        txt_mode = findViewById(R.id.txt_mode);
        imAxis = findViewById(R.id.imAxis);

        // The compass rotates whichever view arrowView holds, and the layout toggle below swaps it
        // between the two arrows.
        compass = new Compass(LiveMode.this);
        compass.arrowView = findViewById(R.id.imgDireccion_v2);
        compass.start();

        // Tapping the GPRS time acts like tapping the direction arrow, which sends a server
        // request.
        horaGprs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgDireccion.performClick();
            }
        });

        // Tapping the Bluetooth time resends the channel packet and, 2 s later, the distance-mode
        // packet. This is the same pair reconfigureMicroTrainer sends, but
        // primeraconfiguracionbluetooth is left unchanged.
        horaBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambioCanal();
                inicioFlight = false;
                final Handler handler = new Handler();
                Timer timer = new Timer(false);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                modoDistancia();
                                inicioFlight = false;
                            }
                        });
                    }
                };
                timer.schedule(timerTask, 2000);
            }
        });

        // Switches between the full readout layout and the compact one that has the vertical bar
        // and the h views. Each switch copies the progress value to the bar that becomes visible
        // and points compass.arrowView at the arrow of that layout.
        imgMaxMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cmbOpciones != null || compass != null){
                        if (infoLayout.getVisibility() == View.VISIBLE) {
                            infoLayout.setVisibility(View.GONE);
                            infoBarLayout.setVisibility(View.GONE);
                            verticalProgressBar.setVisibility(View.VISIBLE);
                            desc4h.setVisibility(View.VISIBLE);
                            tv4h.setVisibility(View.VISIBLE);
                            u4h.setVisibility(View.VISIBLE);
                            desc6h.setVisibility(View.VISIBLE);
                            tv6h.setVisibility(View.VISIBLE);
                            u6h.setVisibility(View.VISIBLE);
                            distanciaHidden.setVisibility(View.VISIBLE);
                            alturaHidden.setVisibility(View.VISIBLE);
                            shadowHidden.setVisibility(View.VISIBLE);
                            imgDireccionh.setVisibility(View.VISIBLE);
                            chrono2.setVisibility(View.VISIBLE);
                            imControlh_v2.setVisibility(View.VISIBLE);
                            distanciaTextView.setVisibility(View.GONE);
                            distanciaIcon.setVisibility(View.GONE);
                            cmbOpciones.setVisibility(View.GONE);
                            shadowOpciones.setVisibility(View.GONE);
                            compass.arrowView = findViewById(R.id.imgDireccionh_v2);

                            verticalProgressBar.setProgress(progressBar.getProgress());
                            imgMaxMin.setImageDrawable(getResources().getDrawable(R.drawable.maxlayout));

                        } else {
                            infoLayout.setVisibility(View.VISIBLE);
                            infoBarLayout.setVisibility(View.VISIBLE);
                            verticalProgressBar.setVisibility(View.GONE);
                            desc4h.setVisibility(View.GONE);
                            tv4h.setVisibility(View.GONE);
                            u4h.setVisibility(View.GONE);
                            desc6h.setVisibility(View.GONE);
                            tv6h.setVisibility(View.GONE);
                            u6h.setVisibility(View.GONE);
                            distanciaHidden.setVisibility(View.GONE);
                            alturaHidden.setVisibility(View.GONE);
                            shadowHidden.setVisibility(View.GONE);
                            compass.arrowView.setVisibility(View.GONE);
                            compass.arrowView = findViewById(R.id.imgDireccion_v2);

                            imgDireccionh = findViewById(R.id.imgDireccionh_v2);
                            imgDireccionh.setVisibility(View.GONE);
                            chrono2.setVisibility(View.GONE);
                            imControlh_v2.setVisibility(View.GONE);
                            cmbOpciones.setVisibility(View.VISIBLE);
                            shadowOpciones.setVisibility(View.VISIBLE);
                            distanciaTextView.setVisibility(View.VISIBLE);
                            distanciaIcon.setVisibility(View.GONE);
                            progressBar.setProgress(verticalProgressBar.getProgress());
                            imgMaxMin.setImageDrawable(getResources().getDrawable(R.drawable.minlayout));
                        }
                    }
                }catch (Exception e){}
            }
        });

        // When the map arrives it becomes the static mapa, switched to satellite with the location
        // layer, zoom buttons, location button and compass hidden.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_v2);
        if (mapFragment != null) mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapa = googleMap;
                // Pins the zoom buttons to the right edge with a margin of 4 and centres them
                // vertically; -1 leaves a side unaligned.
                moveZoomControls(mapFragment.getView(), -1, -1, 4, -1, false, true);
                mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mapa.setMyLocationEnabled(false);
                mapa.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                    }
                });
                mapa.getUiSettings().setZoomControlsEnabled(false);
                mapa.getUiSettings().setMyLocationButtonEnabled(false);
                mapa.getUiSettings().setCompassEnabled(false);
            }
        });

        // Vista gets the readout views and the arrow view current at this moment, imgDireccion_v2.
        vista = new Vista(tv1, tv3, tv4, tv4h, tv5, tv6, tv6h, desc1, desc2, desc3, desc4, desc5, desc6, u1, u3, u4, u4h, u5, u6, u6h, compass.arrowView, imBattery, imAxis, tv_altura_gps, tv_vertspeed_gps, tv_maxstoop_gps);

        // A flat green bar. One ShapeDrawable is shared by both ClipDrawables, so a colour change
        // on its paint shows in both bars.
        float[] roundedCorners = new float[]{0, 0, 0, 0, 0, 0, 0, 0};


        ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
        pgDrawable.getPaint().setColor(getResources().getColor(R.color.green));

        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        ClipDrawable progress2 = new ClipDrawable(pgDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);


        progressBar.setProgressDrawable(progress);
        verticalProgressBar.setProgressDrawable(progress2);

        // Puts Vista on its main and GPS views if it starts on others.
        if (!vista.ismainView()) {
            vista.clickmainView(punto, sesion, LiveMode.this);
        }
        if (!vista.isgpsView()) {
            vista.clickSpeed(punto, sesion);
        }

        // Shows the clamped channel, for example "C.10".
        desc2.setText("C." + numero_canal_int);

        // The speaker icon has four states, from beeps on or off combined with speech on or off.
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

        // Maps the language setting to the numbers the speech callback switches on.
        String language = pref.getString("language", "Spanish");

        switch (language) {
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

        // ModoGPS "0" changes one byte of the distance-mode packet and shows the silent speaker
        // icon.
        if (pref.getString("gps2", "ON").equals("ON")) {
            ModoGPS = "1";
        } else {
            ModoGPS = "0";
            imgAltavoz.setImageResource(R.drawable.altavoz_0);
        }

        // Bluetooth service states: 3 connected, 2 connecting, 0 none
        bt.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            // State 3 raises isbtconnected and, while inicioFlight holds and the device name
            // contains MicroTrainer, schedules reconfigureMicroTrainer 2 s later. Every state
            // stores drawableBlue for a menu built later. An unlisted state sets it to blueoff
            // without touching the menu icon, and all states but 3 clear isbtconnected.
            @Override
            public void onServiceStateChanged(int state) {

                drawableBlue = R.drawable.blueoff;
                if (state == 3) {
                    isbtconnected = true;

                    if (imBt != null) imBt.setIcon(R.drawable.blueon);
                    drawableBlue = R.drawable.blueon;
                    String deviceName = bt.getConnectedDeviceName();
                    // inicioFlight stays true until a reconfiguration runs, so only connections
                    // before that trigger one.
                    if (inicioFlight && deviceName.contains("MicroTrainer")) {

                        final Handler handler = new Handler();
                        Timer timer = new Timer(false);
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reconfigureMicroTrainer();
                                    }
                                });
                            }
                        };
                        timer.schedule(timerTask, 2000);

                    }

                } else if (state == 2) {
                    isbtconnected = false;

                    if (imBt != null) imBt.setIcon(R.drawable.bluesearch);
                    drawableBlue = R.drawable.bluesearch;
                } else if (state == 0) {
                    isbtconnected = false;
                    if (imBt != null) imBt.setIcon(R.drawable.blueoff);
                    drawableBlue = R.drawable.blueoff;
                } else {
                    isbtconnected = false;

                }
            }
        });

        birdname = pref.getString("birdname", "Bird");

        if (mode == 1) {
            // Each received line is one frame. setTramaNuevo parses it with the chrono text
            // appended and returns false for a frame it rejects, which only lowers contadorBT. A
            // valid frame updates, in order, the signal state, readouts, compass, distance, map,
            // recording, speech and signal bar.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    Log.v("MITRAMA", message);

                    if (sesion.setTramaNuevo(message + "," + chrono.getText(), numero_id_int, formato)){
                        // Pointer frames. Each one updates the counter display, but while
                        // contadorPunUPDATE stays below 9 the frame is only recorded and the
                        // handler returns. Starting from 0, frames 1 to 8 take this short path,
                        // and the ninth falls through and resets the counter, so one in nine
                        // updates the screen.
                        if (sesion.esPuntero()){
                            actualizarContadorPuntero(message);
                            contadorPunUPDATE++;
                            if (contadorPunUPDATE < 9){
                                if (sesion.isInit() & !sesion.isPause()) {
                                    sesion.addTramaBL(message);
                                    // With no user fix yet (exactly 0,0), the first bird position
                                    // is stored as the user point. This keeps one user entry per
                                    // recorded frame. Before the bird's first fix, the (0,0) user
                                    // point is stored.
                                    if (persona.getLon() == 0.00 && persona.getLat() == 0.00 && !sesion.getBirdLatLng().isEmpty()) {
                                        sesion.addUserGPS(sesion.getBirdLatLng().get(0));
                                    } else {
                                        sesion.addUserGPS(persona.getLatLng());
                                    }
                                }
                                return;
                            }
                            contadorPunUPDATE = 0;
                        }
                        //TRAMA VALIDA
                        if (OnAudio == "1") {
                            // One beep for each valid frame while sounds are on.
                            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                        }

                        // punto now holds this frame's values, and everything below reads it.
                        punto = sesion.getPunto();
                        // Refreshes tiempoUltimaTrama and restores the green indicators when this
                        // is the first frame after a loss.
                        setSignal();

                        direccion = punto.getDireccion();
                        changeColor();

                        // The arrow angle runs from the user's position to the bird's;
                        // offsetDisponible records that a frame has been handled.
                        compass.angulo = (float) sesion.getAngle(persona);
                        offsetDisponible = true;
                        sesion.setDistancia(persona.getMyLocation(), punto.getLocationBird());

                        sesion.setMaxSpeed(punto.getGpsSpeed());
                        vista.setDatosNuevo(punto, sesion);
                        vista.setUnidades(punto.getPajaroAscenso(), sesion.getFormato());

                        // Leg lengths are summed while a session is started, paused or not, and a
                        // leg is skipped when either end has a zero latitude or longitude. After a
                        // start or an altitude reset oldPajaro is a 0,0 location, so the first leg
                        // after those is skipped too.
                        if (sesion.isInit()) {
                            Location pajaro = new Location("");
                            pajaro.setLatitude(punto.getLat());
                            pajaro.setLongitude(punto.getLon());
                            if (oldPajaro != null) {
                                if (oldPajaro.getLatitude() != 0.00 && oldPajaro.getLongitude() != 0.00 && pajaro.getLatitude() != 0.00 && pajaro.getLongitude() != 0.00)
                                    distanciaTotal = distanciaTotal + oldPajaro.distanceTo(pajaro);
                            }

                            oldPajaro = pajaro;
                        }

                        // The first valid frame zooms to level 18; later frames use the call
                        // without a zoom level.
                        if (primeraTrama) {
                            vista.animateCamera(mapa, persona.getLatLng(), sesion.getLastKnownLocation(), 18);
                            primeraTrama = false;
                        } else {
                            vista.animateCamera(mapa, persona.getLatLng(), sesion.getLastKnownLocation());
                        }

                        // Records the frame and the matching user point, the same way as the
                        // pointer path above.
                        if (sesion.isInit() & !sesion.isPause()) {
                            sesion.addTramaBL(message);
                            if (persona.getLon() == 0.00 && persona.getLat() == 0.00 && !sesion.getBirdLatLng().isEmpty()) {
                                sesion.addUserGPS(sesion.getBirdLatLng().get(0));
                            } else {
                                sesion.addUserGPS(persona.getLatLng());
                            }
                        }


                        // intervaloParlante counts valid frames between spoken readings. At 0, the
                        // altitude in tv4 is spoken if it is above minAlturaAsist, and the counter
                        // reloads from the intervalTTS preference. Distance joins every sixth
                        // announcement: intervaloDistanciaSpeech starts at 5 and drops on five
                        // announcements, and the sixth speaks the distance and resets it to 5.
                        // The "- - -" placeholder in tv4 is not spoken.
                        if (estadoParlante) {
                            if (intervaloParlante > 0) {
                                intervaloParlante--;
                            } else {
                                if (!tv4.getText().toString().equals("- - -") && Integer.parseInt(tv4.getText().toString()) > minAlturaAsist) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        parlante.speak(tv4.getText(), TextToSpeech.QUEUE_FLUSH, null, null);
                                    } else {
                                        parlante.speak(tv4.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                                    }
                                }
                                intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5"));
                                if (intervaloDistanciaSpeech == 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        parlante.speak(distance_word + " " + tv6.getText().toString(), TextToSpeech.QUEUE_FLUSH, null, null);
                                    }else{
                                        parlante.speak(distance_word + " " + tv6.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                                    }
                                    intervaloDistanciaSpeech = 5;
                                } else {
                                    intervaloDistanciaSpeech--;
                                }

                            }
                        }

                        // Flight angle from the user to the bird at the session distance, using
                        // the altitude above the zero offset.
                        vista.setAnguloVuelo(sesion.getAngleVuelo(persona, sesion.getDistancia(), punto.getAltura() - sesion.getOffsetAltura()));

                        // The bar is 110 minus the signal digits, clamped to 0..100. A value of
                        // "-85" gives 85, a bar of 25 and the label "Sg: -085"; 105 gives a bar of
                        // 5 and "Sg: -105". The label is left alone while it shows the no-GPS
                        // text.
                        valRDSI = sesion.valorRDSI();
                        progressStatus_ = Integer.parseInt(valRDSI.replaceAll("[\\D]", ""));
                        progressStatus = 110 - Integer.parseInt(valRDSI.replaceAll("[\\D]", ""));
                        if (progressStatus > 100) progressStatus = 100;
                        if (progressStatus < 0) progressStatus = 0;

                        if (!rdsi2.getText().toString().equals(getResources().getString(R.string.noFixGps))) {
                            if (progressStatus_ > 99) {
                                rdsi2.setText("Sg: -" + progressStatus_);
                            } else {
                                rdsi2.setText("Sg: -0" + progressStatus_);
                            }
                        }
                        if (progressStatus > progressBar.getMax()) {
                            progressStatus = progressBar.getMax() - 1;
                        }

                        // Only the bar of the visible layout is set; the layout toggle copies the
                        // value across.
                        if (distanciaHidden.getVisibility() == View.GONE) {
                            progressBar.setProgress(0);
                            progressBar.setProgress(progressStatus);
                        } else {
                            verticalProgressBar.setProgress(0);
                            verticalProgressBar.setProgress(progressStatus);
                        }

                        // Local clock time of this frame, zero-padded, so 9:05:07 becomes
                        // "09:05:07".
                        Calendar calendario = new GregorianCalendar();
                        String horaBlueStr;
                        if (calendario.get(Calendar.HOUR_OF_DAY) < 10) {
                            horaBlueStr = "0" + calendario.get(Calendar.HOUR_OF_DAY);
                        } else {
                            horaBlueStr = calendario.get(Calendar.HOUR_OF_DAY) + "";
                        }

                        if (calendario.get(Calendar.MINUTE) < 10) {
                            horaBlueStr += ":0" + calendario.get(Calendar.MINUTE);
                        } else {
                            horaBlueStr += ":" + calendario.get(Calendar.MINUTE);
                        }

                        if (calendario.get(Calendar.SECOND) < 10) {
                            horaBlueStr += ":0" + calendario.get(Calendar.SECOND);
                        } else {
                            horaBlueStr += ":" + calendario.get(Calendar.SECOND);
                        }

                        horaBlue.setText(horaBlueStr);

                        // The track line is drawn only while not paused, but the bird marker is
                        // drawn on every frame.
                        if (!sesion.isPause() && !sesion.getBirdLatLng().isEmpty()) {
                            vista.drawLineRTS(sesion.getBirdLatLng(), mapa);
                        }
                        vista.showBird(sesion.getLastKnownLocation(), punto.getDireccion(), mapa, R.drawable.iconoblu);

                        // Runs only once the phone has a position. That position becomes persona's
                        // location, and in the main view, with a non-zero bird position, tv6 is
                        // refreshed and copied to the compact views.
                        if (timerGPSlocation != null) {
                            persona.setMyLocation(timerGPSlocation);
                            if (vista.ismainView()) {
                                if (sesion.getLastKnownLocation().latitude != 0.00 && sesion.getLastKnownLocation().longitude != 0.00) {
                                    persona.setLatLng(new LatLng(timerGPSlocation.getLatitude(), timerGPSlocation.getLongitude()));
                                    setDistancia(sesion.getLastKnownLocation());
                                    tv6h.setText(tv6.getText());
                                    u6h.setText(u6.getText());
                                }
                            }
                            // On the metric path, a total under 1000 is shown in whole metres. In
                            // the km branch, 2345.6 shows as "2.3 km". On the formato 2 path,
                            // the total in yards is shown in miles from 1760 on.
                            distanciaTextView.setText(Float.toString(distanciaTotal));
                            // For formato 2, 1000 m is 1093.6 yd and shows "1094 yd"; 2000 m is
                            // 2187.2 yd and shows "1.2 Mi".
                            if (formato == 2) {
                                float yardas = distanciaTotal * 1.0936133f;
                                if (yardas < 1760) {
                                    distanciaTextView.setText(String.format("%.0f", yardas) + " yd");
                                } else if (distanciaTotal < 999999) {
                                    distanciaTextView.setText(String.format("%.1f", (yardas / 1760)) + " Mi");
                                } else {
                                    distanciaTextView.setText(String.format("%.0f", (yardas / 1760)) + " Mi");
                                }
                            } else {
                                if (distanciaTotal < 1000) {
                                    distanciaTextView.setText(String.format("%.0f", distanciaTotal) + " m");
                                } else if (sesion.getDistancia() < 999999) {
                                    distanciaTextView.setText(String.format("%.1f", (distanciaTotal / 1000)) + " km");
                                } else {
                                    distanciaTextView.setText(String.format("%.0f", (distanciaTotal / 1000)) + " km");
                                }
                            }
                        }

                    } else {
                        // A rejected frame only lowers contadorBT; nothing else changes.
                        contadorBT--;
                    }

                }

            });

            // A tap toggles the frame beep, with one beep as feedback either way; the icon keeps
            // showing the speech state too.
            imgAltavoz.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {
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

            // A long press toggles spoken readouts and leaves the beep setting as it is.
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


            // The compact arrow forwards long presses and taps to the main arrow, so both layouts
            // behave the same.
            imgDireccionh.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    imgDireccion.performLongClick();
                    return true;
                }
            });

            imgDireccionh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgDireccion.performClick();
                }
            });

            // A long press clears the server track from the map and from latLngUdp, hides the mode
            // panel and redraws the user marker at the last phone position.
            imgDireccion.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    vista.limpiarMapaUdp();
                    modeLayout.setVisibility(View.GONE);

                    if (timerGPSlocation != null) {
                        vista.showCetrero(new LatLng(timerGPSlocation.getLatitude(), timerGPSlocation.getLongitude()), mapa, R.drawable.cetrero);
                    }

                    try {
                        latLngUdp = new ArrayList<LatLng>();
                    } catch (Exception e) {

                    }
                    return true;
                }
            });

            // Sends a server request. With no selected id ("0") it requests the id list; otherwise
            // it requests data for rtsidudp, passing tramasGPRS and diasGPRS. The arrows are
            // blanked and the spinners shown while the task runs, and the task receives this
            // activity. Without a network only a toast and the offline icon appear.
            imgDireccion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    imgDireccion.setImageResource(R.drawable.flechamicro1);
                    imgDireccionh.setImageResource(R.drawable.flechamicro1);
                    if (OnAudio == "1") {
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    }
                    if (isNetDisponible()) {
                        if ("0".equals(rtsidudp)) {
                            new ClienteID(true, organismo, username, password, LiveMode.this).execute();
                            imgDireccion.setImageResource(R.drawable.transparent);
                            imgDireccionh.setImageResource(R.drawable.transparent);
                            restProgressBar.setVisibility(View.VISIBLE);
                            imgDireccionhp.setVisibility(View.VISIBLE);
                        } else {
                            new ClienteRest(true, organismo, username, password, rtsidudp, tramasGPRS, diasGPRS, vista, mapa, LiveMode.this).execute();
                            imgDireccion.setImageResource(R.drawable.transparent);
                            imgDireccionh.setImageResource(R.drawable.transparent);
                            restProgressBar.setVisibility(View.VISIBLE);
                            imgDireccionhp.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                        imgDireccion.setImageResource(R.drawable.inteoff);
                        imgDireccionh.setImageResource(R.drawable.inteoff);
                    }
                }
            });

            // A long press hands the angle state to Vista and returns tv3 and tv5 to the normal
            // text colour.
            btn_tv3.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    vista.clickLongAngulo(punto, sesion, LiveMode.this, persona);
                    tv3.setTextColor(tv1.getCurrentTextColor());
                    tv5.setTextColor(tv1.getCurrentTextColor());
                    return true;
                }
            });

            // Only while the flight angle is frozen, each tap alternates tv5 between the red
            // service height and the session's maximum height above the offset. A maximum of -200
            // or less is shown as "- - -".
            btn_tv5.setOnClickListener(new View.OnClickListener() {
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

            // Freezes a running flight angle: tv3 and tv5 turn red and tv5 shows the service
            // height. tv5Click false makes the next tv5 tap show the maximum.
            btn_tv3.setOnClickListener(new View.OnClickListener() {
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

            // In debug mode it first shows two stoop speeds, then switches Vista back to its main
            // view.
            btn_tv6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (debug) {
                        Toast.makeText(getApplicationContext(), "Vel2: " + sesion.getMaxStoop2() + " Vel3: " + sesion.getMaxStoop3(), Toast.LENGTH_SHORT).show();
                    }
                    vista.clickmainView(punto, sesion, LiveMode.this);
                }
            });

            // Shows charge and voltage; getBatteryV is divided by 100, so 412 shows as 4.12V.
            imBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.battery) + " " + Math.round(sesion.getBattery()) + "% - " + sesion.getBatteryV() / 100f + "V", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

        } else {
            // In mode 2 a tv5 tap stores the current flight angle.
            btn_tv5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vista.guardarAnguloVuelo();
                }
            });

            imBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.battery) + " " + Math.round(sesion.getBattery()) + "% - " + sesion.getBatteryV() / 100f + "V", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            // A missing IP, port, user or password (no '.' in usuario) shows an error and opens
            // MainActivity with the drawer open. finish() does not end onCreate, so the listeners
            // and the GPS timer below are still set up.
            if (!ip.equals("error") && intport != -1 && !username.equals("error") && password != null && !password.equals("error")) {
                // The request sendUDP sends: "PT,", then id, user and password, then ",10".
                tramaudp = "PT," + rtsidudp + "," + username + "," + password + ",10";
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.configurationError), Toast.LENGTH_SHORT).show();
                tramaudp = "PT," + rtsidudp + "," + username + "," + password + ",10";
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("OpenDrawer", true);
                finish();
                startActivity(intent);
            }
        }

        // A long press clears the session maxima and shows zeros in the five main readouts.
        btn_tv6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sesion.restartMaxs();
                tv1.setText("0");
                tv3.setText("0");
                tv4.setText("0");
                tv5.setText("0");
                tv6.setText("0");
                String disposed = getResources().getString(R.string.puesta0);
                Toast toast = Toast.makeText(getApplicationContext(), disposed, Toast.LENGTH_SHORT);
                toast.show();
                return true;
            }
        });

        btn_tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vista.clickSpeed(punto, sesion);
            }
        });

        // Zeroes the altitude: the current frame altitude and GPS altitude become the offsets and
        // the readouts are redrawn. The distance total then restarts from a 0,0 point, so the next
        // leg is not counted. Ignored while tv4 shows "- - -".
        btn_tv4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!tv4.getText().toString().equals("- - -")) {

                    sesion.setOffsetAltura(punto.getAltura());

                    sesion.setOffsetGPS(sesion.altura_gps);

                    vista.setDatosNuevo(punto, sesion);
                    vista.setUnidades(punto.getPajaroAscenso(), sesion.getFormato());

                    distanciaTotal = 0.00f;
                    oldPajaro = new Location("");

                }
                return true;
            }
        });

        // The compact record button and the second clock forward taps and long presses to
        // imControl.
        imControlh_v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imControl.performClick();
            }
        });
        imControlh_v2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                imControl.performLongClick();
                return true;
            }
        });


        chrono2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imControl.performClick();
            }
        });
        chrono2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                imControl.performLongClick();
                return true;
            }
        });

        // Three-state record button. Before a start, a new Sesion keeps both altitude offsets and
        // starts with both clocks at zero, and the distance total resets if the old session had no
        // points. While running, it stops the clocks, pauses and offers DialogSave when points
        // exist. While paused, it resumes the clocks from the stored offset.
        imControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!sesion.isInit()) {
                    if (sesion.getPuntos().isEmpty()) {
                        oldPajaro = new Location("");
                        distanciaTotal = 0.00f;
                    }
                    chrono.setBase(SystemClock.elapsedRealtime());
                    chrono2.setBase(SystemClock.elapsedRealtime());
                    chrono.start();
                    chrono2.start();
                    // The offsets are carried into the new Sesion, so a zeroed altitude stays
                    // zeroed across recordings.
                    int offset = sesion.getOffsetAltura();
                    int offset_gps = sesion.getOffsetGPS();
                    sesion = new Sesion();
                    sesion.setOffsetAltura(offset);
                    sesion.setOffsetGPS(offset_gps);
                    sesion.setInit(true);
                    sesion.setPause(false);
                    imControl.setImageResource(R.drawable.ic_pause);
                    imControlh_v2.setImageResource(R.drawable.ic_pause);
                } else if (!sesion.isPause()) {
                    // Stores the elapsed time as a negative offset. After 90 s running
                    // RestoreClock is -90000, and resuming sets the base 90 s in the past, so the
                    // clock shows 1:30 again.
                    RestoreClock = chrono.getBase() - SystemClock.elapsedRealtime();
                    chrono.stop();
                    chrono2.stop();
                    if (!sesion.getPuntos().isEmpty()) {
                        DialogSave();
                    }
                    sesion.setPause(true);
                    imControl.setImageResource(R.drawable.ic_play);
                    imControlh_v2.setImageResource(R.drawable.ic_play);
                } else {
                    chrono.setBase(SystemClock.elapsedRealtime() + RestoreClock);
                    chrono2.setBase(SystemClock.elapsedRealtime() + RestoreClock);
                    chrono.start();
                    chrono2.start();
                    sesion.setPause(false);
                    imControl.setImageResource(R.drawable.ic_pause);
                    imControlh_v2.setImageResource(R.drawable.ic_pause);
                }
            }
        });

        // A long press acts only before a session starts: it clears the simulation lines and
        // replaces sesion with an empty one that keeps the offsets. During a session the press is
        // consumed without effect.
        imControl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (!sesion.isInit()) {
                    vista.clearSimulationLines();

                    sesion.setInit(false);
                    sesion.setPause(true);
                    chrono.setBase(SystemClock.elapsedRealtime());
                    chrono2.setBase(SystemClock.elapsedRealtime());
                    chrono2.stop();
                    chrono.stop();

                    int offset = sesion.getOffsetAltura();
                    int offset_gps = sesion.getOffsetGPS();
                    sesion = new Sesion();
                    sesion.setOffsetAltura(offset);
                    sesion.setOffsetGPS(offset_gps);
                    imControl.setImageResource(R.drawable.ic_rec);
                    imControlh_v2.setImageResource(R.drawable.ic_rec);
                }
                return true;
            }
        });

        // First run after 1 s, then every prefGpsInterval seconds, which is 30 s.
        timerGPS = new Timer();
        timerGPS.scheduleAtFixedRate(locationResult, 1000, prefGpsInterval * 1000);

        // Prompts to open the location settings when the GPS provider is off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }


    }


    /**
     * Connects the location client on each start. In mode 1 it also turns the adapter on, or, when
     * the adapter is on but the service is not, starts the service and auto-connect.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mGoogleApiClient.connect();

        if (mode == 1) {
            if (!bt.isBluetoothEnabled()) {
                bt.enable();
            } else if (!bt.isServiceAvailable()) {
                bt.setupService();
                bt.startService(false);
                bt.autoConnect(name_bluetooth);

            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * The compass runs only while the screen is in the foreground; onPause stops it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
    }

    /**
     * Releases the location client and the receiver and stops the compass. The receiver is
     * registered only in onCreate, and the catch absorbs the error raised when it is no longer
     * registered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        compass.stop();
        // active stays true while the session has points.
        if (sesion.getPuntos().isEmpty()) active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location timer also starts sendUDP in mode 2: it ends with the screen, as do the
        // speech engine and the tone generator.
        timerGPS.cancel();
        parlante.shutdown();
        toneG.release();
        // Bluetooth is torn down only in mode 1.
        if (mode == 1) {
            bt.stopAutoConnect();
            bt.disconnect();
            bt.stopService();
        }
    }

    /**
     * Menu taps go to selectDrawerItem; the toggle ties the drawer to the toolbar's home button.
     */
    private void setupDrawerLayout() {
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Opens the chosen screen. With no recorded points this screen finishes; with points it stays
     * on the back stack, so the recording is kept. The live item only closes the drawer, and an
     * unknown item opens MainActivity.
     */
    private void selectDrawerItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.drawer_info:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), Info.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Info.class);
                    startActivity(intent);
                }
                break;

            case R.id.drawer_live:
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.drawer_recorded:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
                    startActivity(intent);
                }
                break;
            case R.id.drawer_backup:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.drawer_diary:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.drawer_settings:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent);
                }
                break;

            case R.id.drawer_user:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }

        }
    }

    private void setupToolbar() {
        // Initialize and set Toolbar
        toolbar = findViewById(R.id.include2);
        setSupportActionBar(toolbar);
        // Styling of the Toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * imBt is the third item of the live menu. It shows the last state the Bluetooth listener
     * stored.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_mode, menu);
        imBt = menu.getItem(2);
        imBt.setIcon(drawableBlue);
        return true;
    }

    /**
     * Expects at least two comma-separated fields; the second is shown as the pointer value.
     */
    private void actualizarContadorPuntero(String message) {
        contadorPun++;
        txt_contador.setText(String.valueOf(contadorPun));
        txt_puntero.setText(message.split(",")[1]);
    }

    /**
     * Handles the signal state on each valid frame. In the lost state (tiempoUltimaTrama 0) it
     * restores green bars and text. A frame at 0,0 then turns them orange with the no-GPS text and
     * keeps the lost state, so the next frame repeats the check. Otherwise it only refreshes the
     * time locationResult compares with its 5 s limit.
     */
    private void setSignal() {
        // First frame after a signal loss: restore the signal indicators
        if (tiempoUltimaTrama == 0) {

            float[] roundedCorners = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
            pgDrawable.getPaint().setColor(getResources().getColor(R.color.green));
            ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL);
            ClipDrawable progress2 = new ClipDrawable(pgDrawable, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(progress);
            verticalProgressBar.setProgressDrawable(progress2);
            rdsi2.setTextColor(getResources().getColor(R.color.green));
            cetreroSinSeñal.clear();
            tiempoUltimaTrama = Calendar.getInstance().getTimeInMillis();
            if (punto.getLat() == 0.00 && punto.getLon() == 0.00) {
                // pgDrawable is shared with the drawables set just above, so this colour reaches
                // them too before the new ones replace them.
                pgDrawable.getPaint().setColor(getResources().getColor(R.color.orange));
                progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
                ClipDrawable progress2CELDAS = new ClipDrawable(pgDrawable, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
                progressBar.setProgressDrawable(progress);
                verticalProgressBar.setProgressDrawable(progress2CELDAS);
                rdsi2.setTextColor(getResources().getColor(R.color.orange));
                rdsi2.setText(getResources().getText(R.string.noFixGps));
                cetreroSinSeñal.clear();
                tiempoUltimaTrama = 0l;
            } else {
                rdsi2.setText("");
            }

        } else {
            tiempoUltimaTrama = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Replaces the list reference; sendUDP calls this from its background thread.
     */
    public void setLatLngUdp(ArrayList<LatLng> puntosUdp) {
        latLngUdp = puntosUdp;
    }

    /**
     * Bluetooth data is shown green, and server data orange by showLecturas. tv3 and tv5 keep
     * their red while the flight angle is frozen, and the server mode panel is hidden.
     */
    private void changeColor() {
        tv4.setTextColor(getResources().getColor(R.color.green));
        tv6.setTextColor(getResources().getColor(R.color.green));
        tv1.setTextColor(getResources().getColor(R.color.green));
        if (!vista.getAnguloParado()) {
            tv5.setTextColor(getResources().getColor(R.color.green));
            tv3.setTextColor(getResources().getColor(R.color.green));
        }

        modeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Camera cycles Vista's camera mode and rebuilds the menu so onPrepareOptionsMenu can set the
     * icon. MapType switches between satellite and normal only; other map types are left alone.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Camera:
                vista.clickCamera();
                vista.animateCamera(mapa, persona.getLatLng(), sesion.getLastKnownLocation());
                invalidateOptionsMenu();
                return true;
            case R.id.MapType:
                if (mapa.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else if (mapa.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                return true;
            // Starts Google Maps navigation to the last bird position. With recorded points, Goto
            // offers to save first; a 0,0 position gives a toast.
            case R.id.btGoto:
                if (sesion.getLastKnownLocation() != null) {
                    if (sesion.getLastKnownLocation().latitude != 0.00 && sesion.getLastKnownLocation().longitude != 0.00) {
                        if (sesion.getPuntos().isEmpty()) {
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + sesion.getLastKnownLocation().latitude + "," + sesion.getLastKnownLocation().longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        } else {
                            Goto();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.noCoordenadas), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            // Same for the first point of latLngUdp; an empty list gives a toast.
            case R.id.udpGoto:
                if (!latLngUdp.isEmpty()) {
                    if (latLngUdp.get(0).latitude != 0.00 && latLngUdp.get(0).longitude != 0.00) {
                        if (sesion.getPuntos().isEmpty()) {
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLngUdp.get(0).latitude + "," + latLngUdp.get(0).longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        } else {
                            // With recorded points it gives the same three-way choice as Goto, but
                            // No navigates to the UDP point.
                            final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                            builder2.setTitle(R.string.gotoBird)
                                    .setMessage(R.string.leaveLiveMode)
                                    .setPositiveButton(
                                            R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DialogSaveGoto();
                                                }
                                            }
                                    )
                                    .setNegativeButton(
                                            R.string.No, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLngUdp.get(0).latitude + "," + latLngUdp.get(0).longitude);
                                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                                    mapIntent.setPackage("com.google.android.apps.maps");
                                                    startActivity(mapIntent);
                                                }
                                            }
                                    )
                                    .setNeutralButton(
                                            R.string.keepApp, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }
                                    );
                            builder2.show();
                        }
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.noCoordenadas), Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.clearcmd:
                enviarClear();
                return true;

            // The item title decides the state: a title ending in "ON" sends 1, shows the radio
            // send button and flips the title to the off label.
            case R.id.cmdmodem:
                if (item.getTitle().toString().endsWith("ON")) {
                    enviaModoModem(0x01);
                    btn_cmd_rad_send.setVisibility(View.VISIBLE);
                    item.setTitle(R.string.modem_off);
                } else {
                    enviaModoModem(0x00);
                    btn_cmd_rad_send.setVisibility(View.GONE);
                    item.setTitle(R.string.modem_on);
                }
                return true;
            case R.id.cmdbatesafe:
                enviarBatterySafe();
                return true;

            case R.id.cmdtrack:
                enviarTrack();
                return true;

            case R.id.cmdsleep:
                enviarSleep();
                return true;

            // Shows or hides the pointer command panel and the counter panel together.
            case R.id.leerpunteros:
                if(findViewById(R.id.punterosLayout).getVisibility() == View.VISIBLE){
                    findViewById(R.id.punterosLayout).setVisibility(View.GONE);
                    findViewById(R.id.contaPuntLayout).setVisibility(View.GONE);
                }
                else{
                    findViewById(R.id.punterosLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.contaPuntLayout).setVisibility(View.VISIBLE);
                }
                return true;

            case R.id.mostrarpicados:
                mostrarPicados();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for a value from 1 to 12, preset with sleepTime, and sends command "1" with it for
     * rtsidudp. With no id selected yet, the id list is requested instead and the command is not
     * sent.
     */
    private void enviarSleep() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_info_edittext_dialog, null);

        dialogBuilder.setView(dialogView);

        TextView idtext = dialogView.findViewById(R.id.custom_info_edtext_id);
        final EditText edt = dialogView.findViewById(R.id.custom_info_edtext_input);

        idtext.setText("id: " + rtsidudp);
        edt.setFilters(new InputFilter[]{new InputFilterNumericRange("1", "12")});
        edt.setText(String.valueOf(sleepTime));

        dialogBuilder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.modoSleep), Toast.LENGTH_SHORT);
                toast.show();
                if (isNetDisponible()) {
                    if ("0".equals(rtsidudp)) {
                        new ClienteID(true, organismo, username, password, LiveMode.this).execute();
                        imgDireccion.setImageResource(R.drawable.transparent);
                        imgDireccionh.setImageResource(R.drawable.transparent);
                        restProgressBar.setVisibility(View.VISIBLE);
                        imgDireccionhp.setVisibility(View.VISIBLE);
                    } else {
                        new ClienteCommands(true, organismo, username, password, rtsidudp, "1", edt.getText().toString(), LiveMode.this).execute();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.keepApp), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();

    }

    /**
     * After confirmation sends command "4" with an empty value; with no id selected, the id list
     * is requested instead.
     */
    private void enviarBatterySafe() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_info_dialog, null);

        dialogBuilder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.custom_info_title);
        TextView idtext = dialogView.findViewById(R.id.custom_info_id);
        TextView description = dialogView.findViewById(R.id.custom_info_description);

        title.setText(R.string.menu_live_cmdbatsave);
        idtext.setText("id: " + rtsidudp);
        description.setText(R.string.modoBatterySaveInfo);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.modoBatterySave), Toast.LENGTH_SHORT);
                toast.show();
                if (isNetDisponible()) {
                    if ("0".equals(rtsidudp)) {
                        new ClienteID(true, organismo, username, password, LiveMode.this).execute();
                        imgDireccion.setImageResource(R.drawable.transparent);
                        imgDireccionh.setImageResource(R.drawable.transparent);
                        restProgressBar.setVisibility(View.VISIBLE);
                        imgDireccionhp.setVisibility(View.VISIBLE);
                    } else {
                        new ClienteCommands(true, organismo, username, password, rtsidudp, "4", "", LiveMode.this).execute();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.keepApp), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();

    }

    /**
     * After confirmation sends command "5"; with no id selected, the id list is requested instead,
     * as in enviarBatterySafe.
     */
    private void enviarTrack() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_info_dialog, null);

        dialogBuilder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.custom_info_title);
        TextView idtext = dialogView.findViewById(R.id.custom_info_id);
        TextView description = dialogView.findViewById(R.id.custom_info_description);

        title.setText(R.string.menu_live_cmdtrack);
        idtext.setText("id: " + rtsidudp);
        description.setText(R.string.modoTrackInfo);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.modoTrack), Toast.LENGTH_SHORT);
                toast.show();
                if (isNetDisponible()) {
                    if ("0".equals(rtsidudp)) {
                        new ClienteID(true, organismo, username, password, LiveMode.this).execute();
                        imgDireccion.setImageResource(R.drawable.transparent);
                        imgDireccionh.setImageResource(R.drawable.transparent);
                        restProgressBar.setVisibility(View.VISIBLE);
                        imgDireccionhp.setVisibility(View.VISIBLE);
                    } else {
                        new ClienteCommands(true, organismo, username, password, rtsidudp, "5", "", LiveMode.this).execute();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.keepApp), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
    }


    /**
     * Sends command "3" at once, with no dialog; with no id selected, the id list is requested
     * instead.
     */
    private void enviarClear() {
        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.clearCMD), Toast.LENGTH_SHORT);
        toast.show();
        if (isNetDisponible()) {
            if ("0".equals(rtsidudp)) {
                new ClienteID(true, organismo, username, password, LiveMode.this).execute();
                imgDireccion.setImageResource(R.drawable.transparent);
                imgDireccionh.setImageResource(R.drawable.transparent);
                restProgressBar.setVisibility(View.VISIBLE);
                imgDireccionhp.setVisibility(View.VISIBLE);
            } else {
                new ClienteCommands(true, organismo, username, password, rtsidudp, "3", "", LiveMode.this).execute();
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the camera item's icon for Vista's camera modes 0 to 3; any other value keeps the
     * current icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem settingsItem = menu.findItem(R.id.Camera);
        int maptype_aux = this.vista.getCamera();
        switch (maptype_aux) {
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

    /**
     * With no recorded points it returns to MainActivity with the drawer open; otherwise
     * dialogExit asks first.
     */
    @Override
    public void onBackPressed() {
        if (sesion.getPuntos().isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("OpenDrawer", true);
            finish();
            startActivity(intent);
        } else {
            dialogExit();
        }

    }

    /**
     * Yes opens DialogSave, which saves but stays on this screen. No returns to MainActivity
     * without saving. The neutral button keeps everything as it is.
     */
    public void dialogExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit")
                .setMessage(R.string.leaveLiveMode)
                .setPositiveButton(
                        R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DialogSave();
                            }
                        }
                )
                .setNegativeButton(
                        R.string.No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.putExtra("OpenDrawer", true);
                                startActivity(intent);
                                finish();
                            }
                        }
                )
                .setNeutralButton(
                        R.string.keepApp, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );
        builder.show();
    }

    /**
     * Yes saves through DialogSaveGoto and then navigates. No navigates without saving and keeps
     * this screen. The neutral button does nothing.
     */
    public void Goto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gotoBird)
                .setMessage(R.string.leaveLiveMode)
                .setPositiveButton(
                        R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DialogSaveGoto();
                            }
                        }
                )
                .setNegativeButton(
                        R.string.No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + sesion.getLastKnownLocation().latitude + "," + sesion.getLastKnownLocation().longitude);
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                startActivity(mapIntent);
                            }
                        }
                )
                .setNeutralButton(
                        R.string.keepApp, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
        builder.show();
    }

    /**
     * Shows the last report's readouts, centres on the last UDP point and puts the marker on the
     * first one. A speed above 10 picks the moving icon. velocidadUdp and direccionUdp must hold
     * integer text, as set by obtenerPuntosPB.
     */
    public void redibujarUDP() {
        // Readouts get mode "0", so the mode panel is not shown for these points.
        if (!latLngUdp.isEmpty()) {
            showLecturas(horaGprsUdp, alturaUdp, velocidadUdp, bateriaUdp, tiempoGprsUdp, "0", latLngUdp.get(0));
            vista.setCenterCamera(latLngUdp.get(latLngUdp.size() - 1), mapa);
            if (Integer.parseInt(velocidadUdp) > 10) {
                vista.showBird(latLngUdp.get(0), Integer.parseInt(direccionUdp), mapa, R.drawable.iconoudp);
            } else {
                vista.showBird(latLngUdp.get(0), Integer.parseInt(direccionUdp), mapa, R.drawable.icono2udp);
            }
            vista.drawLine(latLngUdp, mapa, true);
        }
    }

    /**
     * Writes the user-to-bird distance into tv6 and u6. With persona's location known, sesion
     * computes and stores it; otherwise it is measured from the last phone position. With neither,
     * tv6 keeps its text. Under 1000 whole metres show; above that, km with one decimal, so 1500 m
     * shows "1.5 km".
     */
    public void setDistancia(LatLng latLng) {
        Location Pajaro = new Location("");
        Pajaro.setLatitude(latLng.latitude);
        Pajaro.setLongitude(latLng.longitude);
        if (persona.getMyLocation() != null) {
            sesion.setDistancia(persona.getMyLocation(), Pajaro);
            if (formato == 2) {
                if (sesion.getDistancia() < 1760) {
                    tv6.setText(String.format("%.0f", sesion.getDistancia()));
                    u6.setText("yd");
                } else {
                    if (sesion.getDistancia() < 999999) {
                        tv6.setText(String.format("%.1f", (sesion.getDistancia() / 1760)));
                    } else {
                        tv6.setText(String.format("%.0f", (sesion.getDistancia() / 1760)));
                    }
                    u6.setText("Mi");
                }
            } else {
                if (sesion.getDistancia() < 1000) {
                    tv6.setText(String.format("%.0f", sesion.getDistancia()));
                    u6.setText("m");
                } else {
                    if (sesion.getDistancia() < 999999) {
                        tv6.setText(String.format("%.1f", (sesion.getDistancia() / 1000)));
                    } else {
                        tv6.setText(String.format("%.0f", (sesion.getDistancia() / 1000)));
                    }
                    u6.setText("km");
                }
            }
        } else if (timerGPSlocation != null) {
            // Measured in metres from the phone position and converted to yards for formato 2:
            // 1500 m becomes 1640.4 yd and shows "1640".
            float distanciaUDP;
            if (formato == 2) {
                distanciaUDP = timerGPSlocation.distanceTo(Pajaro) * 1.0936133f;
            } else {
                distanciaUDP = timerGPSlocation.distanceTo(Pajaro);
            }
            if (formato == 2) {
                if (distanciaUDP < 1760) {
                    tv6.setText(String.format("%.0f", distanciaUDP));
                    u6.setText("yd");
                } else {
                    if (distanciaUDP < 999999) {
                        tv6.setText(String.format("%.1f", (distanciaUDP / 1760)));
                    } else {
                        tv6.setText(String.format("%.0f", (distanciaUDP / 1760)));
                    }
                    u6.setText("Mi");
                }
            } else {
                if (distanciaUDP < 1000) {
                    tv6.setText(String.format("%.0f", distanciaUDP));
                    u6.setText("m");
                } else {
                    if (distanciaUDP < 999999) {
                        tv6.setText(String.format("%.1f", (distanciaUDP / 1000)));
                    } else {
                        tv6.setText(String.format("%.0f", (distanciaUDP / 1000)));
                    }
                    u6.setText("km");
                }
            }
        }
    }

    /**
     * The arrows, GPRS label and request spinners are exposed to code outside this class.
     */
    public ImageView getImgDireccion() {
        return imgDireccion;
    }

    public ImageView getImgDireccionh() {
        return imgDireccionh;
    }

    public TextView getTiempoGprs() {
        return tiempoGprs;
    }

    public ProgressBar getRestProgressBar() {
        return restProgressBar;
    }

    public ProgressBar getRestProgressBar2() {
        return imgDireccionhp;
    }


    /**
     * Fills the id spinner and shows it. The configured id is put first when absent, so the list
     * is never empty; the caller's list is changed in place and kept. Picking an entry makes it
     * the id for commands and requests, updates the radio send button and rebuilds tramaudp.
     */
    public void setAdaptador(ArrayList<String> datos) {
        if (!datos.contains(String.valueOf(numero_id_int))) datos.add(0, String.valueOf(numero_id_int));
        this.datos = datos;
        adaptador = new ArrayAdapter<String>(this, R.layout.simple_spinner_custom_item, this.datos);
        cmbOpciones = findViewById(R.id.CmbOpciones);
        cmbOpciones.setVisibility(View.VISIBLE);
        shadowOpciones.setVisibility(View.VISIBLE);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbOpciones.setAdapter(adaptador);
        cmbOpciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A non-numeric entry throws on this first step, so nothing else is changed.
                    numero_id_int = Integer.parseInt(cmbOpciones.getSelectedItem().toString());
                    text_cmd_id.setText(String.valueOf(numero_id_int));
                    btn_cmd_rad_send.setText(String.valueOf(numero_id_int));
                    rtsidudp = cmbOpciones.getSelectedItem().toString();
                    tramaudp = "PT," + rtsidudp + "," + username + "," + password + ",10";
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the channel packet in enviaChar and sends all 19 bytes when the service is up. Bytes
     * 6 and 7 carry the id in high and low parts, bytes 10 and 11 carry channel × 204 + 4505, and
     * byte 14 the channel. Channel 5 gives 5525, sent as 21 and 149 (-107 signed); id 300 gives 1
     * and 44. Bytes 15 to 18 are never written and stay 0.
     */
    public void cambioCanal() {

        imgDireccion.setImageResource(R.drawable.flechamicro1);
        imgDireccionh.setImageResource(R.drawable.flechamicro1);

        enviaChar[0] = 'F';
        enviaChar[1] = 'W';
        enviaChar[2] = 0;
        enviaChar[3] = 12;
        enviaChar[4] = -8;
        enviaChar[5] = 20;
        //MSB = ff00/255
        //LSB = ff
        frecu_base = numero_id_int;
        frecu_1 = (frecu_base & 0xff00) / 255;
        frecu_2 = frecu_base & 0xff;
        enviaChar[6] = (byte) frecu_1;
        enviaChar[7] = (byte) frecu_2;
        enviaChar[8] = -8;
        enviaChar[9] = 8;
        frecu_base = numero_canal_int * 204;
        frecu_base += 4505;
        frecu_1 = (frecu_base & 0xff00) / 255;
        frecu_2 = frecu_base & 0xff;
        enviaChar[10] = (byte) frecu_1;
        enviaChar[11] = (byte) frecu_2;
        enviaChar[12] = -8;
        enviaChar[13] = 4;
        enviaChar[14] = (byte) numero_canal_int;
        if (bt.isServiceAvailable()) {
            String comando = "";
            for (int j = 0; j < enviaChar.length; j++) {
                comando = comando + ", " + enviaChar[j];
            }
            bt.send(enviaChar, true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ps_canal) + " " + numero_canal_int + " " + getResources().getString(R.string.ps_establecido), Toast.LENGTH_SHORT).show();
        }
    }

    public void enviaModoModem(int activo){
        try {
            byte[] packet = new byte[2];
            packet[0] = 0x4F;
            packet[1] = (byte)activo;

            if (bt.isServiceAvailable()) {
                bt.send(packet, true);
                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the distance-mode packet into bytes 0 to 10 of enviaChar and sends all 19 bytes.
     * Bytes 11 to 14 therefore still hold what cambioCanal last wrote, or 0 if it has not run.
     * ModoGPS "0" changes byte 8.
     */
    public void modoDistancia() {
        imgDireccion.setImageResource(R.drawable.flechamicro1);
        imgDireccionh.setImageResource(R.drawable.flechamicro1);
        enviaChar[0] = 'R';
        enviaChar[1] = 'W';
        enviaChar[2] = 0;
        enviaChar[3] = 7;
        enviaChar[4] = 0;//8 BITS
        enviaChar[5] = 0;//8 BITS
        enviaChar[6] = 'F';
        enviaChar[7] = 's';
        enviaChar[8] = 'Q';
        if (ModoGPS == "0") {
            enviaChar[8] = ':';
        }
        enviaChar[9] = '@';
        enviaChar[10] = '@';

        // With the service down nothing is sent and no toast appears.
        if (bt.isServiceAvailable()) {
            String comando = "";
            for (int j = 0; j < enviaChar.length; j++) {
                comando = comando + ", " + enviaChar[j];
            }
            bt.send(enviaChar, true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.modoDistancia), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Splits a number into two bytes returned as {low, high}: 300 gives {44, 1}, 4096 gives {0,
     * 16}, and 65535 or more gives {0xFF, 0xFF}. From 32768 the high byte is negative as a Java
     * byte, yet the low byte still comes out right because the cast keeps only 8 bits: 40000 gives
     * high -100 and low 64. Values under 256, negatives included, keep their low 8 bits with a
     * zero high byte.
     */
    public byte[] calcLSBMSB(int numero) {
        int aux;
        byte LSB, MSB;
        if (numero >= 65535) {
            MSB = (byte) 0xFF;
            LSB = (byte) 0xFF;
        } else if (numero > 255) {
            MSB = (byte) (numero / 256);
            aux = MSB;
            aux *= 256;
            LSB = (byte) (numero - aux);
        } else {
            MSB = 0x00;
            LSB = (byte) numero;
        }
        byte[] resp = {LSB, MSB};
        return resp;
    }


    /**
     * Callback for ProcesarTrama with the parse result and the frame text.
     */
    public interface ProcesarTramaResponse {
        void onProcesado(Boolean resultado, String trama);
    }

    /**
     * Parses one frame with sesion.setTramaNuevo off the main thread and passes the result and the
     * text to the delegate on the main thread. A NullPointerException while parsing counts as a
     * rejected frame. The delegate must be set, because onPostExecute calls it unconditionally.
     */
    class ProcesarTrama extends AsyncTask<String, Void, Boolean> {
        public ProcesarTramaResponse delegate = null;
        String trama;
        boolean resultado = false;
        int id, formato;

        public ProcesarTrama(int id, int formato, ProcesarTramaResponse delegate) {
            this.id = id;
            this.formato = formato;
            this.delegate = delegate;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                trama = params[0];
                resultado = sesion.setTramaNuevo(trama, id, formato);
            } catch (NullPointerException e) {
                e.printStackTrace();
                resultado = false;
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            delegate.onProcesado(result, trama);
        }
    }


    /**
     * When the adapter turns off, or starts to, the serial service stops and onBackPressed runs.
     * That leaves at once, or shows dialogExit when points are recorded.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // An intent without the extra yields ERROR, which matches no case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        bt.stopService();
                        onBackPressed();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bt.stopService();
                        onBackPressed();
                        break;
                }
            }
        }
    };

    /**
     * One UDP exchange per timer tick in mode 2. The request in tramaudp goes from local port 1234
     * to ip and intport, and replies are read until 4 s pass with none. An I/O error, such as the
     * local port still being bound or an unknown host, ends the task quietly, and onPostExecute
     * still runs.
     */
    class sendUDP extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                DatagramSocket client_socket = new DatagramSocket(1234);
                InetAddress IPAddress = InetAddress.getByName(ip);
                // Each receive waits at most 4 s. Apart from an I/O error, the timeout is the only
                // way out of the loop below.
                client_socket.setSoTimeout(4000);
                DatagramPacket send_packet = new DatagramPacket(tramaudp.getBytes(), tramaudp.length(), IPAddress, intport);
                client_socket.send(send_packet);
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                while (true) {
                    try {
                        client_socket.receive(receivePacket);
                    } catch (SocketTimeoutException codigoEx) {
                        client_socket.close();
                        return null;
                    }
                    // Each reply is checked for both markers; a reply with neither is ignored.
                    strData = new String(receivePacket.getData());
                    if (strData.contains("PB.1")) {
                        // This runs on the background thread; redibujarUDP reads the list later,
                        // in onPostExecute.
                        setLatLngUdp(obtenerPuntosPB(strData));
                        flagUDP = true;
                    }
                    if (strData.contains("PB.0")) {
                        // Later matches win: a reply containing "0.0" and "2" leaves 2, and any
                        // reply containing "3" ends at 3.
                        if (strData.contains("0.0")) flagGPRSPendiente = 0;
                        if (strData.contains("1")) flagGPRSPendiente = 1;
                        if (strData.contains("2")) flagGPRSPendiente = 2;
                        if (strData.contains("3")) flagGPRSPendiente = 3;
                        flagNoUDP = true;
                    }
                }
            } catch (IOException codigoEx) {
                return null;
            }
        }

        /**
         * Replays the queued udpTramas through setTrama on the UI thread, clears the queue and
         * redraws the UDP positions. It then starts a 5 s TimeoutOperation, whose completion
         * does nothing further.
         */
        @Override
        protected void onPostExecute(Void result) {
            for (int i = 0; i < udpTramas.size(); i++) {
                // Replayed frames go through setTrama rather than setTramaNuevo and use the plain
                // icono marker.
                if (sesion.setTrama(udpTramas.get(i) + "," + chrono.getText(), numero_id_int, formato)) {

                    compass.angulo = (float) sesion.getAngle(persona);

                    punto = sesion.getPunto();
                    sesion.setDistancia(persona.getMyLocation(), punto.getLocationBird());

                    vista.setDatosNuevo(punto, sesion);

                    vista.setUnidades(punto.getPajaroAscenso(), sesion.getFormato());

                    vista.showBird(sesion.getLastKnownLocation(), punto.getDireccion(), mapa, R.drawable.icono);

                    vista.animateCamera(mapa, persona.getLatLng(), sesion.getLastKnownLocation());

                    if (!sesion.isPause()) {
                        vista.drawLine(sesion.getBirdLatLng(), mapa, true);
                    }

                }
            }
            udpTramas.clear();
            redibujarUDP();
            new TimeoutOperation().execute();
        }

        /**
         * In the reply '.' separates fields, ',' is the decimal mark and '|' sits between latitude
         * and longitude. The replacements turn that into '_'-separated fields holding "lat,lon"
         * with '.' decimals. A reply is accepted only with more than 11 fields, a last field
         * starting with '#', and exactly tramaDes[3] + 11 fields. Anything else, or a parse error,
         * returns latLngUdp unchanged.
         */
        protected ArrayList<LatLng> obtenerPuntosPB(String trama) {
            try {
                String[] tramaDes = trama.replace(".", "_").replace(",", ".").replace("|", ",").split("_");
                if (tramaDes.length > 11 && tramaDes[tramaDes.length - 1].charAt(0) == '#') {
                    // "PB.1.0.3.x.40,1|-3,5.x.T.H.B.D.V.A.#" splits into 14 fields, 3 + 11. T, H,
                    // B, D, V and A land in tiempoGprsUdp, horaGprsUdp, bateriaUdp, direccionUdp,
                    // velocidadUdp and alturaUdp. The single point at index 5 becomes 40.1,-3.5,
                    // and field 2 gives gprsPendiente.
                    if (tramaDes.length == Integer.parseInt(tramaDes[3]) + 11) {
                        gprsPendiente = Integer.parseInt(tramaDes[2]);
                        alturaUdp = tramaDes[tramaDes.length - 2];
                        velocidadUdp = tramaDes[tramaDes.length - 3];
                        direccionUdp = tramaDes[tramaDes.length - 4];
                        bateriaUdp = tramaDes[tramaDes.length - 5];
                        horaGprsUdp = tramaDes[tramaDes.length - 6];
                        tiempoGprsUdp = tramaDes[tramaDes.length - 7];
                        ArrayList<LatLng> latiLong = new ArrayList<LatLng>();
                        for (int i = 5; i < tramaDes.length - 8; i++) {
                            // A '$' after the longitude marks a point that also goes into
                            // latLngCeldas; every point, marked or not, goes into the returned
                            // list.
                            if (tramaDes[i].split(",")[1].contains("$")) {
                                String[] punterosLatLonCeldas = tramaDes[i].split(",");
                                double tempLat = Double.parseDouble(punterosLatLonCeldas[0]);
                                double tempLon = Double.parseDouble(punterosLatLonCeldas[1].replace("$", ""));
                                LatLng temporal = new LatLng(tempLat, tempLon);
                                latLngCeldas.add(temporal);
                            }

                            String[] punterosLatLon = tramaDes[i].split(",");
                            double tempLat = Double.parseDouble(punterosLatLon[0]);
                            double tempLon = Double.parseDouble(punterosLatLon[1].replace("$", ""));
                            LatLng temporal = new LatLng(tempLat, tempLon);
                            latiLong.add(temporal);
                        }
                        return latiLong;
                    } else {
                        return latLngUdp;
                    }
                } else {
                    return latLngUdp;
                }
            } catch (Exception e) {

                return latLngUdp;
            }
        }
    }

    /**
     * Only waits 5 s on a background thread.
     */
    class TimeoutOperation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException codigoEx) {
                codigoEx.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
        }
    }

    /**
     * Saves the current session. doInBackground names sesion's bdSession with nombresesion and
     * copies it into the default Realm in one transaction. It then writes <id>.kml and <id>.txt to
     * the app's external files folder when external storage is mounted writable. File errors are
     * swallowed, so the Realm record can exist without files. onPostExecute replaces sesion with
     * an empty one keeping both altitude offsets.
     */
    class Insert extends AsyncTask<Void, String, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Log.v("[Insert] -> ", "1");
            bdSession insertar = sesion.getBdSession();
            Log.v("[Insert] -> ", "2");
            insertar.setNombre(nombresesion);
            Log.v("[Insert] -> ", "3");

            // The Realm instance is opened and closed on this background thread, since a Realm
            // instance cannot be shared across threads.
            Realm realm = Realm.getDefaultInstance();
            Log.v("[Insert] -> ", "4");
            realm.beginTransaction();
            Log.v("[Insert] -> ", "5");
            realm.copyToRealm(insertar);
            Log.v("[Insert] -> ", "6");
            realm.commitTransaction();
            realm.close();
            Log.v("[Insert] -> ", "7");

            //Se insertan los datos en los ficheros

            Ficheros fich = new Ficheros();
            boolean sdDisponible = false;
            boolean sdAccesoEscritura = false;
            // Only MEDIA_MOUNTED allows writing; read-only or absent storage skips the files.
            String estado = Environment.getExternalStorageState();
            if (estado.equals(Environment.MEDIA_MOUNTED)) {
                sdDisponible = true;
                sdAccesoEscritura = true;
            } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                sdDisponible = true;
                sdAccesoEscritura = false;
            }
            if ((sdDisponible) && (sdAccesoEscritura)) {
                try {
                    // Both files take the Realm id of the saved session as their name.
                    String graficaname = insertar.getId() + ".txt";
                    String filename = insertar.getId() + ".kml";
                    File ruta_sd = getExternalFilesDir(null);
                    File graficaFile = new File(getExternalFilesDir(null), graficaname);
                    File f = new File(ruta_sd, filename);
                    OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));
                    // The KML is built from Ficheros template parts around the id (twice), the
                    // track data, the zero-offset data, and labels for maximum altitude and
                    // maximum stoop.
                    fout.write(fich.getKml1());
                    fout.write(insertar.getId() + "");
                    fout.write(fich.getKml2());
                    fout.write(insertar.getId() + "");
                    fout.write(fich.getKml3());
                    fout.write(sesion.getKmlData());
                    fout.write(fich.getKml4());
                    fout.write(sesion.getKmlDataCero());
                    fout.write(fich.getKml5());
                    //MaxAltura
                    fout.write(fich.getEtiquetaAltura(sesion.getPosMaxAltura(), sesion.getMaxAltura() - sesion.getOffsetPreciso(), sesion.getFormato(), sesion.getMaxAltura() - Math.abs(sesion.getOffsetAltura())));

                    //MaxStoop
                    fout.write(fich.getEtiquetaStoop(sesion.getPosMaxStoop(), sesion.getMaxStoop(), sesion.getAlturaMaxStoop() - sesion.getOffsetPreciso(), sesion.getFormato()));
                    fout.write(fich.getKml6());
                    fout.close();

                    OutputStreamWriter gout = new OutputStreamWriter(new FileOutputStream(graficaFile));
                    gout.write(fich.getTxt1());
                    // The TXT header gets the save time as day, month and two-digit year, then
                    // hour, minute and second, comma-separated, followed by the newline in the
                    // pattern and then \r\n.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMyy,HHmmss,\n");
                    Date now = new Date();
                    String strDate = sdfDate.format(now);
                    gout.write(strDate + "\r\n");
                    gout.write(fich.getTxt2());
                    for (int i = 0; i < sesion.getTxtData().size(); i++) {
                        gout.write(sesion.getTxtData().get(i));
                    }

                    gout.close();
                } catch (Exception ex) {

                }

            }

            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String progreso = getResources().getString(R.string.savingSession);

            pDialog.setMessage(progreso);

        }

        /**
         * Relies on pDialog having been created by the dialog that started this task.
         */
        @Override
        protected void onPreExecute() {
            pDialog.setProgress(0);
            pDialog.show();
        }

        /**
         * Stops the clocks again and shows the record icon, so the next tap on imControl starts a
         * fresh session.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Log.v("[Insert] -> ", "8");
            pDialog.dismiss();
            Toast.makeText(LiveMode.this, getResources().getString(R.string.savedSession), Toast.LENGTH_SHORT).show();
            sesion.setInit(false);
            sesion.setPause(true);
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono2.setBase(SystemClock.elapsedRealtime());
            chrono2.stop();
            chrono.stop();
            int offset = sesion.getOffsetAltura();
            int offset_gps = sesion.getOffsetGPS();
            sesion = new Sesion();
            sesion.setOffsetAltura(offset);
            sesion.setOffsetGPS(offset_gps);
            imControl.setImageResource(R.drawable.ic_rec);
            imControlh_v2.setImageResource(R.drawable.ic_rec);
        }
    }

    /**
     * Asks for a session name; an empty name is passed on as it is. Save ends the session (not
     * started, paused, clocks at zero) and runs Insert behind a non-cancelable spinner. The other
     * button leaves the session as it is.
     */
    public void DialogSave() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View v_iew = inflater.inflate(R.layout.alert_nombre_sesion, null);
        builder.setView(v_iew)
                .setTitle(R.string.sessionName)
                .setPositiveButton(
                        R.string.ps_save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                vista.clearSimulationLines();

                                etnombresesion = v_iew.findViewById(R.id.etnombresesion);
                                nombresesion = etnombresesion.getText().toString();
                                sesion.setInit(false);
                                sesion.setPause(true);
                                chrono.setBase(SystemClock.elapsedRealtime());
                                chrono2.setBase(SystemClock.elapsedRealtime());
                                chrono2.stop();
                                chrono.stop();
                                imControl.setImageResource(R.drawable.ic_rec);
                                imControlh_v2.setImageResource(R.drawable.ic_rec);
                                // pDialog has to exist before execute, because Insert's
                                // onPreExecute shows it.
                                pDialog = new ProgressDialog(LiveMode.this);
                                pDialog.setMessage(getResources().getString(R.string.savingSession));
                                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                pDialog.setCancelable(false);
                                pDialog.setMax(100);
                                asincrono = new Insert();
                                asincrono.execute();

                            }
                        }
                )
                .setNegativeButton(
                        R.string.keepApp, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
        builder.show();
    }

    /**
     * Same save flow without clearing the simulation lines, then Google Maps navigation to the
     * last bird position. The position comes from the session being saved: Insert replaces sesion
     * only in onPostExecute, which is posted to this main thread and cannot run before this
     * handler returns.
     */
    public void DialogSaveGoto() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View v_iew = inflater.inflate(R.layout.alert_nombre_sesion, null);
        builder.setView(v_iew)
                .setTitle(R.string.sessionName)
                .setPositiveButton(
                        R.string.ps_save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                etnombresesion = v_iew.findViewById(R.id.etnombresesion);
                                nombresesion = etnombresesion.getText().toString();
                                sesion.setInit(false);
                                sesion.setPause(true);
                                chrono.setBase(SystemClock.elapsedRealtime());
                                chrono2.setBase(SystemClock.elapsedRealtime());
                                chrono2.stop();
                                chrono.stop();
                                imControl.setImageResource(R.drawable.ic_rec);
                                imControlh_v2.setImageResource(R.drawable.ic_rec);
                                pDialog = new ProgressDialog(LiveMode.this);
                                pDialog.setMessage(getResources().getString(R.string.savingSession));
                                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                pDialog.setCancelable(false);
                                pDialog.setMax(100);
                                asincrono = new Insert();
                                asincrono.execute();

                                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + sesion.getLastKnownLocation().latitude + "," + sesion.getLastKnownLocation().longitude);
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                startActivity(mapIntent);

                            }
                        }
                )
                .setNegativeButton(
                        R.string.keepApp, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                            }
                        }
                );
        builder.show();
    }

    /**
     * Starts 1 s location updates and reads the last known location; when that is null, the
     * updates are requested a second time.
     */
    @Override
    public void onConnected(Bundle bundle) {


        startLocationUpdates();

        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation == null) {
            startLocationUpdates();
        }
        if (mLocation != null) {
            mLocation.getLatitude();
            mLocation.getLongitude();
        }


    }

    @Override
    public void onConnectionSuspended(int i) {
        //if you lost connection to the map
        mGoogleApiClient.connect();
    }

    /**
     * Non-cancelable prompt with a single button, which opens the location settings and re-arms
     * mensajeGPS so onLocationChanged may ask again.
     */
    private void buildAlertMessageNoGps() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.askGPS))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        mensajeGPS = true;
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * High-accuracy updates every second, delivered to this activity's onLocationChanged.
     */
    protected void startLocationUpdates() {

        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setFastestInterval(1000);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Lists sesion.lista_picados, one entry per line, in a scrollable dialog; an error while
     * listing keeps the lines added so far.
     */
    private void mostrarPicados(){
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_list_dialog, null);
        dialogBuilder.setView(dialogView);

        final TextView text = dialogView.findViewById(R.id.custom_list_dialog_text);
        text.setMovementMethod(new ScrollingMovementMethod());

        try {
            for (int i= 0; i< sesion.lista_picados.size(); i++) {
                text.setText(text.getText()+sesion.lista_picados.get(i)+"\n");
            }
        }catch (Exception e){
            text.setText(text.getText());
        }
        android.support.v7.app.AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * Failures are ignored, so no location updates start.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**Cuando graban una nueva posicion del gps*/

    @Override
    public void onLocationChanged(Location location) {

        // With the GPS provider off and the prompt not shown since its last answer, the prompt
        // appears and this location is dropped. Otherwise the location is kept and the user marker
        // redrawn, even while the provider is off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mensajeGPS) {
            mensajeGPS = false;
            buildAlertMessageNoGps();
        } else {
            timerGPSlocation = location;
            vista.showCetrero(new LatLng(timerGPSlocation.getLatitude(), timerGPSlocation.getLongitude()), mapa, R.drawable.cetrero);
        }
    }

    // Periodic check: wakes the MicroTrainer, flags signal loss after 5 s and redraws the user track
    TimerTask locationResult = new TimerTask() {
        // Runs on the timer thread and posts its work to the UI thread; in mode 2 each tick also
        // starts one sendUDP exchange. With the 30 s period, a loss appears between 5 and about 35
        // s after the last frame. Any exception ends that tick silently.
        @Override
        public void run() {

            LiveMode.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mode == 2) new sendUDP().execute();
                        if (name_bluetooth.equals("MicroTrainer") && isbtconnected && !primeraconfiguracionbluetooth) {
                            wakeupMicroTrainer();
                        }

                        // Setting tiempoUltimaTrama to 0 keeps this from repeating, and it makes
                        // the next frame's setSignal restore the display.
                        if (tiempoUltimaTrama != 0 && tiempoUltimaTrama < (Calendar.getInstance().getTimeInMillis() - 5000)) {
                            vista.showBird(sesion.getLastKnownLocation(), direccion, mapa, R.drawable.icononosignal);
                            tiempoUltimaTrama = 0l;

                            float[] roundedCorners = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
                            ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
                            pgDrawable.getPaint().setColor(getResources().getColor(R.color.red));
                            ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                            ClipDrawable progress2CELLGONE = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                            verticalProgressBar.setProgressDrawable(progress2CELLGONE);
                            progressBar.setProgressDrawable(progress);
                            if (distanciaHidden.getVisibility() == View.GONE) {
                                // A full red bar marks the lost signal.
                                progressBar.setProgress(progressBar.getMax());
                            } else {
                                verticalProgressBar.setProgress(progressBar.getMax());
                            }
                            rdsi2.setText("Sin señal");
                            rdsi2.setTextColor(getResources().getColor(R.color.red));

                        }
                        // The user's track is drawn only once the phone has a position and while
                        // the session is not paused.
                        if (timerGPSlocation != null) {
                            if (!sesion.isPause()) {
                                vista.drawLineGPS(sesion.getUserGPS(), mapa);
                            }

                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    /**
     * Finds the zoom-out button by its tag and moves its parent, the group holding both zoom
     * buttons.
     */
    private void moveZoomControls(View mapView, int left, int top, int right, int bottom, boolean horizontal, boolean vertical) {
        View zoomOut = mapView.findViewWithTag("GoogleMapZoomOutButton");
        View zoomInOut = (View) zoomOut.getParent();
        if (zoomInOut != null) moveView(zoomInOut, left, top, right, bottom, horizontal, vertical);
    }

    /**
     * Builds RelativeLayout rules: each non-negative side aligns to that parent edge (start and
     * left, or end and right), and the two flags centre horizontally or vertically. All four
     * values also become margins, so a side given -1 gets a -1 margin.
     */
    private void moveView(View view, int left, int top, int right, int bottom, boolean horizontal, boolean vertical) {
        try {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (left >= 0) {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            }
            if (top >= 0) {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            }
            if (right >= 0) {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }
            if (bottom >= 0) {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
            if (horizontal) {
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            }
            if (vertical) {
                rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            }
            rlp.setMargins(left, top, right, bottom);
            view.setLayoutParams(rlp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only with an active network that reports itself connected.
     */
    private boolean isNetDisponible() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();
        return (actNetInfo != null && actNetInfo.isConnected());
    }

    public void showMessage(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Takes a server report: readouts through showLecturas, then the marker, the track and the
     * camera. The camera zooms to the bird at level 18 when vista.isBirdEnabled() is false, and
     * otherwise frames the user and the first point. contadorBT is then set to 5.
     */
    public void showDatos(String fecha, String altura, String velocidad, Float direccion, String bateria, String cmd, String celda, String modo_funcionamiento, String firmware, LatLng punto, ArrayList<LatLng> puntos) {
        showLecturas(fecha, altura, velocidad, bateria, cmd, modo_funcionamiento, punto);

        // The marker uses the first point before 0,0 points are removed. A celda of "10" shows an
        // antenna with no rotation.
        if (celda.equals("10")) {
            vista.showBirdUDP(puntos.get(0), 0.0f, mapa, R.drawable.antena);
        } else {
            vista.showBirdUDP(puntos.get(0), direccion, mapa, R.drawable.iconoudp);
        }
        // latLngUdp and puntos become the same list, so the 0,0 removal on the next line also
        // applies to latLngUdp; it repeats until no 0,0 entry is left.
        latLngUdp = puntos;
        while (puntos.remove(new LatLng(0, 0))) ;
        vista.drawLine(puntos, mapa, true);
        if (!vista.isBirdEnabled()) {
            vista.animateCameraToBirdUDP(mapa, 18);
        } else {
            vista.animateCamera(mapa, persona.getLatLng(), puntos.get(0));
        }

        contadorBT = 5;

        // Speaks the altitude just written to tv4 while speech is on, without the interval
        // countdown.
        if (estadoParlante) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                parlante.speak(tv4.getText(), TextToSpeech.QUEUE_FLUSH, null, null);
            }else{
                parlante.speak(tv4.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
            }
        }

    }

    /**
     * The readouts of a server report: speed, height, GPRS time and age, mode, distance and
     * battery. The UDP replies of server mode show here too.
     */
    private void showLecturas(String fecha, String altura, String velocidad, String bateria, String cmd, String modo_funcionamiento, LatLng punto) {
        // formato 2 converts metres to feet and the speed by 0.621371: "100" becomes "328" ft and
        // "50" becomes "31". The speed readout is then that value × 1.8, so "50" shows 90 in
        // formato 1 and 56 in formato 2. Altitudes above 9000 show as "- - -". A formato 1
        // altitude that is not an integer throws before tv1 is set, leaving the speed readout as
        // it was.
        if (formato == 2) {
            altura = String.format("%.0f", Float.parseFloat(altura) * 3.28084);
            u4.setText("ft");
            velocidad = String.format("%.0f", Float.parseFloat(velocidad) * 0.621371);
            u1.setText("M/h");
        } else {
            u1.setText("km/h");
            u4.setText("m");
        }
        try {
            if (Integer.parseInt(altura) > 9000) {
                altura = "- - -";
            }
            tv1.setText(String.format("%.0f", Float.parseFloat(velocidad) * 1.8));
        } catch (Exception e) {


        }

        // Orange marks values that came from the server rather than over Bluetooth.
        tv4.setTextColor(getResources().getColor(R.color.orange));
        tv6.setTextColor(getResources().getColor(R.color.orange));
        tv1.setTextColor(getResources().getColor(R.color.orange));

        if (!vista.ismainView()) {
            vista.clickmainView(this.punto, sesion, LiveMode.this);
        }
        if (!vista.isgpsView()) {
            vista.clickSpeed(this.punto, sesion);
        }

        tv4.setText(altura);

        tiempoGprs.setText(cmd);

        // Age of the report: the current time, formatted and parsed back in the local zone, minus
        // fecha parsed as GMT. Under 60 minutes it shows minutes ("<1 min." below 1), up to 23
        // hours it shows hours, beyond that days; 90 minutes shows "1 h.". Only the branch taken
        // sets its counter, and the others stay 0 for the mode colours. An unparseable fecha is
        // shown as received.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = format.format(new Date());
        long daysAgo = 0, minutesAgo = 0, hoursAgo = 0;
        try {
            Date date1 = format.parse(currentTime);
            format.setTimeZone(TimeZone.getTimeZone("gmt"));
            Date date2 = format.parse(fecha);

            long diff = date1.getTime() - date2.getTime();

            float calMin = (diff / 1000) / 60;
            if (calMin > 59) {
                calMin = (diff / 1000) / 60 / 60;

                if (calMin > 23) {
                    calMin = (diff / 1000) / 60 / 60 / 24;
                    daysAgo = Math.round(calMin);
                    horaGprs.setText(Long.toString(daysAgo) + " d.");
                } else {
                    hoursAgo = Math.round(calMin);
                    horaGprs.setText(Long.toString(hoursAgo) + " h.");
                }
            } else {

                if (calMin < 1) {
                    horaGprs.setText("<1 min.");
                } else {
                    minutesAgo = Math.round(calMin);
                    horaGprs.setText(Long.toString(minutesAgo) + " min.");
                }
            }

        } catch (ParseException e) {
            horaGprs.setText(fecha);
        }
        // A non-zero mode shows the mode panel in orange. It turns red when the report is older
        // than that mode's limit: 15 minutes for 1, 2 hours for 2, 1 hour for 3 and 4, and 18
        // minutes for 5. A mode text that is not a number leaves the panel unchanged.
        try {
            if (Integer.valueOf(modo_funcionamiento) != 0) {

                txt_mode.setTextColor(getResources().getColor(R.color.orange));
                switch (Integer.valueOf(modo_funcionamiento)) {
                    case (1):
                        txt_mode.setText(R.string.modo1);
                        if (minutesAgo > 15) {
                            txt_mode.setTextColor(getResources().getColor(R.color.red));
                        }
                        break;
                    case (2):
                        txt_mode.setText(R.string.modo2);
                        if (hoursAgo > 2) {
                            txt_mode.setTextColor(getResources().getColor(R.color.red));
                        }
                        break;
                    case (3):
                        txt_mode.setText(R.string.modo3);
                        if (hoursAgo > 1) {
                            txt_mode.setTextColor(getResources().getColor(R.color.red));
                        }
                        break;
                    case (4):
                        txt_mode.setText(R.string.modo4);
                        if (hoursAgo > 1) {
                            txt_mode.setTextColor(getResources().getColor(R.color.red));
                        }
                        break;
                    case (5):
                        txt_mode.setText(R.string.modo5);
                        if (minutesAgo > 18) {
                            txt_mode.setTextColor(getResources().getColor(R.color.red));
                        }
                        break;
                    default:
                        txt_mode.setText(R.string.modoU);
                        break;
                }

                modeLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

        // The report's point updates the distance readout and becomes the session's UDP location.
        setDistancia(punto);
        sesion.setLastKnownLocationUdp(punto);
        // Battery values above 10 are divided by 10 first, so "37" and "3.7" both reach setBattery
        // as "370.0".
        if (Float.parseFloat(bateria) > 10) {
            bateria = Float.toString(Float.parseFloat(bateria) / 10);
        }
        sesion.setBattery(Float.toString(Float.parseFloat(bateria) * 100));
        imBattery.setImageResource(sesion.getimBattery());
    }
}
