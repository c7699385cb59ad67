/*
 * Loads one stored flight session from Realm by the id in the launching intent, splits each stored
 * Bluetooth frame on commas and turns its fields into chart series: ground speed, GPS and
 * barometric altitude, per-second descent speed and three accelerometer axes. setupPreferences
 * fixes the unit system before setupCharts runs. The maxima found in setupCharts fill the summary
 * texts and feed the scoring calls and the KML labels. Taps on the summary values swap the series
 * in the first chart. The screen also writes a KML track and a TXT listing, zips them for a share
 * intent and deletes that zip when the share activity returns.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.Backup.Ficheros;
import com.galsavel.myflight4.Backup.bdPunto;
import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.Backup.bdString;
import com.galsavel.myflight4.Championship.JuezTask;
import com.galsavel.myflight4.Class.Conversor;
import com.galsavel.myflight4.Class.ZipManager;
import com.galsavel.myflight4.Rest.ClienteRestMaps;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 *  Esta clase se encarga de mostrar los datos del vuelo, para ello genera una grafica para los datos relacionados con la altura y otra en referencia a
 *  los datos obtenidos por los sensores de medición comunicados a traves del modulo Bluetooth.
 *  Tiene la opcion de generar y compartir un *.kml y un *.txt.
 *  Ademas muestra la altura, velocidad, picado y ascenso maximos.
 */

public class Grafica extends AppCompatActivity implements Serializable{

    private final String TAG = "Grafica";
    private TextView tv_title, tv_desc_max_pitch, tv_val_max_pitch, tv_desc_max_speed, tv_val_max_speed, tv_desc_max_stoop, tv_val_max_stoop, tv_desc_max_climb, tv_val_max_climb;
    private ImageView img_cup, img_google_earth, img_simulator, img_edit_offset, img_share;
    private LineChart chart_first, chart_second;
    /**
     * The datasets are kept as fields so that the reload methods can build a new LineData from
     * them on each tap without parsing the frames again; they stay null if setupCharts stops
     * before creating them.
     */
    private LineDataSet speeds_dataset, pitches_gps_dataset, pitches_offset_gps_dataset, pitches_bar_dataset, pitches_offset_bar_dataset, stoops_gps_dataset, stoops_bar_dataset, accelerometers_x_dataset, accelerometers_y_dataset, accelerometers_z_dataset;

    /**
     * Session key read from the intent extra "id", which defaults to 0; the same value also names
     * the .kml, .txt and .zip files, so all of them belong to one session.
     */
    private long id = 0;
    /**
     * 1 selects metric units and 2 imperial; every unit branch in this class tests for 1, so any
     * other value falls into the imperial branch.
     */
    private int metric;

    /**
     * Starts true to match setupCharts, which first draws the altitudes relative to the first
     * frame; reloadChartFirstPitch flips it and reloadChartFirstAll reads it.
     */
    private boolean show_offset = true;
    private String kml_file_name, txt_file_name;
    /**
     * Remembers which share choice was made while a KML is still being produced elsewhere, so that
     * sendKml later sends either the zip of both files (true) or the KML alone (false).
     */
    private boolean export_both = true;
    /**
     * One label per x index of the charts, so it must grow in step with counter in setupCharts; a
     * frame with four sensor samples adds four labels that share that frame's time.
     */
    private ArrayList<String> timelines;
    private ArrayList<Entry> speeds, pitches_gps, pitches_offset_gps, pitches_bar, pitches_offset_bar, stoops_bar, stoops_gps, accelerometers_x, accelerometers_y, accelerometers_z;

    /**
     * Position in the three-step cycle of reloadChartFirstStoop: 0 shows barometric, 1 GPS, 2 both
     * with the filtered maximum.
     */
    private int max_stoop_mode = 0;
    /**
     * Added to every point altitude written into the KML; it comes from the dialog or from a
     * height passed to generateKMLFile or abrirMapa, and is 0 until then.
     */
    private int offset_kml = 0;
    private int google_height = 0;

    /**
     * Altitudes of the first frame in metres, taken before any unit conversion; they are
     * subtracted from each later sample to get altitude relative to the start.
     */
    private double pitch_offset_bar = 0, pitch_offset_gps = 0;
    private double max_speed = 0;
    private double max_pitch_bar = 0, max_pitch_gps = 0;
    /**
     * The _fil value is the barometric maximum after samples far above the GPS value are replaced
     * by the GPS value; the other two are the raw maxima of each series.
     */
    private double max_stoop_bar = 0, max_stoop_gps = 0, max_stoop_bar_fil = 0, max_stoop_gps_fil = 0;
    /**
     * Kept as negative values: a rise gives a negative vertical speed, the loop keeps the most
     * negative one and the display negates it.
     */
    private double max_climb_bar = 0, max_climb_gps = 0;
    /**
     * trama_increment is how many frames back the descent calculation looks; sensor_increment is
     * how many barometric and accelerometer samples each frame carries, in groups of five fields
     * from field 17.
     */
    private int trama_increment, sensor_increment;
    /**
     * Time of day of the first frame in milliseconds; each frame's chart time is measured from it.
     */
    private int first_time;

    /**
     * Realm object fetched on the UI thread; KmlRegenerator fetches its own copy because a Realm
     * object may only be used on the thread that loaded it.
     */
    private bdSession session;
    private String unit_pitch, unit_speed, unit_stoop, unit_climb;
    private SharedPreferences preferences;
    private KmlRegenerator regenerator;
    private ProgressDialog progress;

    /**
     * Formats milliseconds since the first frame as minutes, seconds and milliseconds; for example
     * 65250 ms becomes "01:05.250".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss.SSS");
    /**
     * Each element holds one stored frame split on commas, in the same order as
     * session.getTramasBL(), so index i here and there are the same frame.
     */
    private ArrayList<String[]> tramas = new ArrayList<>();

    /**
     * Inicializa la vista, las preferencias, los componentes y las graficas.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_grafica);
        // Preferences must load before setupCharts, which reads metric and the unit strings, and
        // the views must be bound before it, because it writes into them.
        setupPreferences();
        setupComponents();
        // Any failure while parsing the frames, for example a missing session or an unsupported
        // time format, is printed and the screen stays with whatever was filled before the throw.
        try {
            setupCharts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Se ejecuta despues de onCreate o de onRestart, cuando la actividad pasa a ser visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Se ejecuta al volver a una actividad detenida, antes de onStart().
     */
    @Override
    protected void onRestart() {
        super.onRestart();


    }

    /**
     * Se invoca cuando la actividad pasa a estar en primer plano.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Permite a una actividad "interrumpida" el liberar recursos o guardar cambios, etc....
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Se invoca cuando la actividad deja de ser visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Destruye la instancia del objeto.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * El boton ATRAS abre la activity de inicio (Training Mode) en lugar de volver a la activity anterior.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
        startActivity(intent);
        finish();
    }

    /**
     * Al volver de la activity lanzada para compartir se borra el fichero zip creado para el envio.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request and result code; the only activity this screen starts for a
        // result is the share intent in sendFile.
        File borrar = new File(getFilesDir().toString() + "/" + String.valueOf(id) + ".zip");
        if (borrar.exists()) borrar.delete();
    }

    /**
     * Se encarga de vincular los diferentes componentes de la activity y de asignarles sus listeners.
     */
    private void setupComponents() {
        tv_title = findViewById(R.id.tv_title);
        tv_desc_max_pitch = findViewById(R.id.tv_desc_max_pitch);
        tv_val_max_pitch = findViewById(R.id.tv_val_max_pitch);
        tv_desc_max_speed = findViewById(R.id.tv_desc_max_speed);
        tv_val_max_speed = findViewById(R.id.tv_val_max_speed);
        tv_desc_max_stoop = findViewById(R.id.tv_desc_max_stoop);
        tv_val_max_stoop = findViewById(R.id.tv_val_max_stoop);
        tv_desc_score = findViewById(R.id.tv_desc_score);
        tv_val_score = findViewById(R.id.tv_val_score);
        tv_desc_max_climb = findViewById(R.id.tv_desc_max_climb);
        tv_val_max_climb = findViewById(R.id.tv_val_max_climb);

        img_cup = findViewById(R.id.img_cup);
        img_google_earth = findViewById(R.id.img_google_earth);
        img_simulator = findViewById(R.id.img_simulator);
        img_edit_offset = findViewById(R.id.img_edit_offset);
        img_share = findViewById(R.id.img_share);

        chart_first = findViewById(R.id.chart_first);
        chart_second = findViewById(R.id.chart_second);

        // A short tap on a summary value shows only that series in the first chart, while a long
        // tap restores the full set of series.
        tv_val_max_pitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadChartFirstPitch();
            }
        });
        tv_val_max_pitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                reloadChartFirstAll();
                return true;
            }
        });
        tv_val_max_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadChartFirstSpeed();
            }
        });
        tv_val_max_speed.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                reloadChartFirstAll();
                return true;
            }
        });
        tv_val_max_stoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadChartFirstStoop();
            }
        });
        tv_val_max_stoop.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                reloadChartFirstAll();
                return true;
            }
        });
        // The climb value has only a long-tap handler, so a short tap on it changes nothing.
        tv_val_max_climb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                reloadChartFirstAll();
                return true;
            }
        });

        // The cup icon scores the flight here through JuezTask, while a tap on the score text
        // passes the same data to ChampionActivity instead.
        img_cup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScore(false);
            }
        });
        tv_val_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScore(true);
            }
        });
        img_google_earth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFlightOnGoogleEarth();
            }
        });
        img_simulator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSimulator();
            }
        });
        img_edit_offset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditOffsetDialog();
            }
        });
        img_edit_offset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditOffsetDialog();
            }
        });
        // The share icon anchors a popup menu whose items choose KML, TXT or both.
        img_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShareMenu(v);
            }
        });
    }

    /**
     * Metodo que accede a las preferencias relacionadas con el formato y elige el sistema de unidades (metrico o imperial),
     * a la vez asigna las cadenas de las unidades que se muestran junto a los valores.
     */
    private void setupPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The switch stored as "metricSwitch" selects 2 when true, which every branch here treats
        // as imperial (feet, miles per hour), and 1 when false or unset.
        metric = preferences.getBoolean("metricSwitch", false) ? 2 : 1;
        unit_pitch = metric == 1 ? "m" : "ft";
        unit_speed = metric == 1 ? "Km/h" : "Mi/h";
        unit_stoop = metric == 1 ? "Km/h" : "Mi/h";
        unit_climb = metric == 1 ? "m/s" : "ft/s";
    }

    /**
     * Genera los datos con los que se rellenan las graficas.
     *
     * En primer lugar ponemos los nombres de los archivos a crear y rellenamos el array "tramas" con los datos de la medicion.
     *
     * En segundo lugar se recorren las tramas obtenidas, calculando velocidad, alturas, velocidades de picado y acelerometros
     * en el sistema metrico o imperial segun la configuracion.
     *
     * Finalmente se crean los datasets, se configuran las graficas y se calculan los valores maximos.
     *
     * @throws Exception
     */
    private void setupCharts() throws Exception {
        // With no "id" extra the lookup uses 0; when no session matches, findFirst gives null and
        // the next line throws, which onCreate catches.
        id = getIntent().getLongExtra("id", 0);
        kml_file_name = String.valueOf(id) + ".kml";
        txt_file_name = String.valueOf(id) + ".txt";

        /**
         * Primer bloque de instrucciones que nos permite comunicarnos con la base de datos el objeto session almacena los datos de la session.
         */
        session = Realm.getDefaultInstance().where(bdSession.class).equalTo("id", id).findFirst();
        // The session name becomes the screen title.
        tv_title.setText(session.getNombre());

        /**
         * Segundo bloque de instrucciones: se separan en campos las tramas recogidas por el BT.
         */
        for (bdString t : session.getTramasBL()) tramas.add(t.getName().split(","));

        /**
         * Inicializo información de la session
         */
        first_time = getMiliseconds(tramas.get(0)[4]);
        // Field 18 is the first barometric sample of the first frame and field 11 its GPS
        // altitude; both become the zero for the relative altitude series.
        pitch_offset_bar = formatPitch(tramas.get(0)[18]);
        pitch_offset_gps = formatPitch(tramas.get(0)[11]);

        // The time field has two layouts: six characters give one frame per second, so the
        // previous second is one frame back; eight characters also carry hundredths, so the step
        // back is derived from field 15.
        if (tramas.get(0)[4].length() == 6) {
            trama_increment = 1;
            sensor_increment = Integer.parseInt(tramas.get(0)[16]);
        } else if (tramas.get(0)[4].length() == 8) {
            // Integer division by field 15: a value of 250 gives a step of 4 frames, and any value
            // above 1000 gives 0, which the next line raises to 1; a value of 0 throws
            // ArithmeticException.
            trama_increment = 1000 / Integer.parseInt(tramas.get(0)[15]);
            trama_increment = trama_increment < 1 ? 1 : trama_increment;
            sensor_increment = Integer.parseInt(tramas.get(0)[16]);
        } else {
            throw new Exception("Formato de hora no soportado");
        }

        /**
         * Inicialización de ArrayList de Entry
         */
        int counter = 0;
        timelines = new ArrayList<String>();
        speeds = new ArrayList<Entry>();
        pitches_gps = new ArrayList<Entry>();
        pitches_offset_gps = new ArrayList<Entry>();
        pitches_bar = new ArrayList<Entry>();
        pitches_offset_bar = new ArrayList<Entry>();
        stoops_bar = new ArrayList<Entry>();
        stoops_gps = new ArrayList<Entry>();
        accelerometers_x = new ArrayList<Entry>();
        accelerometers_y = new ArrayList<Entry>();
        accelerometers_z = new ArrayList<Entry>();

        /**
         * Se recorren las tramas convirtiendo sus campos en valores numericos para las graficas.
         */
        for (int i = 0; i < tramas.size(); i++) {
            // index_before points trama_increment frames back; it is negative for the first
            // frames, which then get a zero descent entry.
            int index_now = i;
            int index_before = index_now - trama_increment;
            // Milliseconds since the first frame; this uses time of day only, so a flight that
            // crosses midnight gives a negative value.
            int chrono_time = getMiliseconds(tramas.get(index_now)[4]) - first_time;
            String chrono = timeFormat.format(new Date(chrono_time));
            timelines.add(chrono);

            double speed = 0;
            if(metric == 1){ // Sistema metrico: velocidad en km/h, si no en mi/h
                // Field 9 is converted by Conversor as a speed in knots, to km/h in metric mode or
                // mi/h otherwise.
                speed = Conversor.nudoToKilometroHora(Double.parseDouble(tramas.get(i)[9]));
            } else {
                speed = Conversor.nudoToMillaHora(Double.parseDouble(tramas.get(i)[9]));
            }
            // Speed, GPS altitude and descent get one entry per frame, at the first x index of
            // that frame; barometric and accelerometer series get one entry per sensor sample.
            speeds.add(new Entry((float) speed, counter));

            double pitch_gps = 0;
            if(metric == 1){ // Sistema metrico: altura en metros, si no en pies
                pitch_gps = formatPitch(tramas.get(i)[11]);
            } else {
                pitch_gps = Conversor.metroToPie(formatPitch(tramas.get(i)[11]));
            }
            pitches_gps.add(new Entry((float) pitch_gps, counter));

            double pitch_gps_offset = 0;

            // The offset is subtracted in metres before converting, so in imperial mode both the
            // sample and its zero are in the same unit when the difference is taken.
            if(metric == 1){ // Sistema metrico: altura en metros, si no en pies
                pitch_gps_offset = formatPitch(tramas.get(i)[11]) - pitch_offset_gps;
            } else {
                pitch_gps_offset = Conversor.metroToPie(formatPitch(tramas.get(i)[11])- pitch_offset_gps);
            }

            pitches_offset_gps.add(new Entry((float) pitch_gps_offset, counter));

            /**
             * Si entre la trama anterior y la actual hay 1000 ms, se calcula la velocidad vertical con la altura barometrica y la del GPS.
             * Si la altura baja se registra la velocidad de picado; si sube se actualiza el ascenso maximo y se registra 0.
             * En cualquier otro caso se registra 0.
             */
            if (index_before >= 0) {
                int time_before = getMiliseconds(tramas.get(index_before)[4]);
                int time_now = getMiliseconds(tramas.get(index_now)[4]);
                // A descent speed is computed only when the two frames are exactly one second
                // apart, so the altitude difference in metres equals metres per second; any other
                // gap records 0.
                if ((time_now - time_before) == 1000) {
                    // Barometric altitude is the mean of all sensor samples in each frame, which
                    // smooths the per-sample values before the difference is taken.
                    double p_before_bar = getBarometricPitch(tramas.get(index_before));
                    double p_now_bar = getBarometricPitch(tramas.get(index_now));
                    // Positive when the bird loses height; for example 120 m before and 100 m now
                    // gives 20 m/s, which Conversor then turns into the display speed unit.
                    double v_speed_bar = (p_before_bar - p_now_bar);
                    if (p_before_bar > p_now_bar) {
                        if(metric == 1) {
                            stoops_bar.add(new Entry((float) Conversor.metroSegundoToKilometroHora(v_speed_bar), counter));
                        } else {
                            stoops_bar.add(new Entry((float) Conversor.metroSegundoToMillaHora(v_speed_bar), counter));
                        }

                    } else if (p_before_bar < p_now_bar) {
                        // On a rise v_speed_bar is negative, so keeping the smallest value keeps
                        // the fastest climb; a rise from 100 m to 103 m gives -3 and is later
                        // shown as 3 m/s.
                        if (v_speed_bar < max_climb_bar) max_climb_bar = v_speed_bar; // Esto es el climb.
                        stoops_bar.add(new Entry(0, counter));
                    } else {
                        stoops_bar.add(new Entry(0, counter));
                    }

                    // The same descent and climb rule is applied to the GPS altitude of the two
                    // frames, giving a second series that the filter below compares with.
                    double p_before_gps = formatPitch(tramas.get(index_before)[11]);
                    double p_now_gps = formatPitch(tramas.get(index_now)[11]);
                    double v_speed_gps = (p_before_gps - p_now_gps);
                    if (p_before_gps > p_now_gps) {
                        if(metric == 1) {
                            stoops_gps.add(new Entry((float) Conversor.metroSegundoToKilometroHora(v_speed_gps), counter));
                        } else {
                            stoops_gps.add(new Entry((float) Conversor.metroSegundoToMillaHora(v_speed_gps), counter));
                        }
                    } else if (p_before_gps < p_now_gps) {
                        if (v_speed_gps < max_climb_gps) max_climb_gps = v_speed_gps;
                        stoops_gps.add(new Entry(0, counter));
                    } else {
                        stoops_gps.add(new Entry(0, counter));
                    }

                } else {
                    // Every branch adds exactly one entry to both descent lists per frame, so
                    // stoops_bar and stoops_gps always have the same size, which the filter loop
                    // below relies on.
                    stoops_bar.add(new Entry(0, counter));
                    stoops_gps.add(new Entry(0, counter));
                }
            } else {
                stoops_bar.add(new Entry(0, counter));
                stoops_gps.add(new Entry(0, counter));
            }
            /**
             * Para cada muestra de sensores de la trama (sensor_increment) se convierten las alturas barometricas y los acelerometros.
             */
            for (int j = 0; j < sensor_increment; j++) {
                // The first sample shares the frame's x index with the per-frame series; each
                // further sample moves one step right. With four samples, frame 0 uses x 0 to 3
                // and frame 1 starts at x 4.
                if (j > 0) counter++;

                double pitch_bar = 0;
                if(metric == 1){ // Sistema metrico: altura en metros, si no en pies
                    // Sample j of the frame starts at field 17 + 5j; its barometric altitude is at
                    // offset 1 of that group, so fields 18, 23, 28 and so on.
                    pitch_bar = formatPitch(tramas.get(i)[(j * 5) + 18]); // Altura Barometrica
                } else {
                    pitch_bar = Conversor.metroToPie(formatPitch(tramas.get(i)[(j * 5) + 18]));
                }
                pitches_bar.add(new Entry((float) pitch_bar, counter));

                double pitch_bar_offset = 0;

                if(metric == 1){ // Sistema metrico: altura en metros, si no en pies
                    pitch_bar_offset = formatPitch(tramas.get(i)[(j * 5) + 18]) - pitch_offset_bar;
                } else {
                    pitch_bar_offset = Conversor.metroToPie(formatPitch(tramas.get(i)[(j * 5) + 18]) - pitch_offset_bar);
                }


                pitches_offset_bar.add(new Entry((float) pitch_bar_offset, counter));

                // The three accelerometer axes follow the altitude in each five-field group, at
                // fields 19, 20 and 21 plus 5j.
                float accelerometer_x = formatAccelerometer(tramas.get(i)[(j * 5) + 19]);
                accelerometers_x.add(new Entry(accelerometer_x, counter));

                float accelerometer_y = formatAccelerometer(tramas.get(i)[(j * 5) + 20]);
                accelerometers_y.add(new Entry(accelerometer_y, counter));

                float accelerometer_z = formatAccelerometer(tramas.get(i)[(j * 5) + 21]);
                accelerometers_z.add(new Entry(accelerometer_z, counter));

                // The frame's time label was already added for j = 0, so only the extra samples
                // add a repeat of it, keeping one label per x index.
                if (j > 0) timelines.add(chrono);
            }
            /**
             * Avanza el indice del eje X para la siguiente trama
             */
            counter += 1;
        }

        /**
         * Se crean los datasets para las gráficas de la activity.
         */
        speeds_dataset = new LineDataSet(speeds, getResources().getString(R.string.vVelhorSel));
        speeds_dataset.setDrawCircles(false);
        speeds_dataset.setDrawValues(false);
        speeds_dataset.setColor(Color.parseColor("#4CAF50"));

        pitches_gps_dataset = new LineDataSet(pitches_gps, getResources().getString(R.string.vAlturaGPS));
        pitches_gps_dataset.setDrawCircles(false);
        pitches_gps_dataset.setDrawValues(false);
        pitches_gps_dataset.setColor(Color.parseColor("#FFD607"));

        pitches_offset_gps_dataset = new LineDataSet(pitches_offset_gps, getResources().getString(R.string.vAlturaGPS));
        pitches_offset_gps_dataset.setDrawCircles(false);
        pitches_offset_gps_dataset.setDrawValues(false);
        pitches_offset_gps_dataset.setColor(Color.parseColor("#FFD607"));

        pitches_bar_dataset = new LineDataSet(pitches_bar, getResources().getString(R.string.vAlturaBAR));
        pitches_bar_dataset.setDrawCircles(false);
        pitches_bar_dataset.setDrawValues(false);
        pitches_bar_dataset.setColor(Color.parseColor("#03A9F4"));

        pitches_offset_bar_dataset = new LineDataSet(pitches_offset_bar, getResources().getString(R.string.vAlturaBAR));
        pitches_offset_bar_dataset.setDrawCircles(false);
        pitches_offset_bar_dataset.setDrawValues(false);
        pitches_offset_bar_dataset.setColor(Color.parseColor("#03A9F4"));

        stoops_gps_dataset = new LineDataSet(stoops_gps, getResources().getString(R.string.vPicaGPS));
        stoops_gps_dataset.setDrawCircles(false);
        stoops_gps_dataset.setDrawValues(false);
        stoops_gps_dataset.setColor(Color.parseColor("#FF8500"));

        stoops_bar_dataset = new LineDataSet(stoops_bar, getResources().getString(R.string.vPicaBAR));
        stoops_bar_dataset.setDrawCircles(false);
        stoops_bar_dataset.setDrawValues(false);
        stoops_bar_dataset.setColor(Color.parseColor("#FF0000"));

        accelerometers_x_dataset = new LineDataSet(accelerometers_x, getResources().getString(R.string.vAccelX));
        accelerometers_x_dataset.setDrawCircles(false);
        accelerometers_x_dataset.setDrawValues(false);
        accelerometers_x_dataset.setColor(Color.parseColor("#FF5000"));

        accelerometers_y_dataset = new LineDataSet(accelerometers_y, getResources().getString(R.string.vAccelY));
        accelerometers_y_dataset.setDrawCircles(false);
        accelerometers_y_dataset.setDrawValues(false);
        accelerometers_y_dataset.setColor(Color.parseColor("#00AEFF"));

        accelerometers_z_dataset = new LineDataSet(accelerometers_z, getResources().getString(R.string.vAccelZ));
        accelerometers_z_dataset.setDrawCircles(false);
        accelerometers_z_dataset.setDrawValues(false);
        accelerometers_z_dataset.setColor(Color.parseColor("#10C200"));

        // The first chart starts with speed, relative altitudes and both descent series, matching
        // show_offset being true and max_stoop_mode being 0.
        LineData chart_first_data = new LineData(timelines, speeds_dataset);
        chart_first_data.addDataSet(pitches_offset_bar_dataset);
        chart_first_data.addDataSet(pitches_offset_gps_dataset);
        chart_first_data.addDataSet(stoops_bar_dataset);
        chart_first_data.addDataSet(stoops_gps_dataset);


        // The second chart uses the same x labels as the first, so both charts line up sample for
        // sample.
        LineData chart_second_data = new LineData(timelines, accelerometers_x_dataset);
        chart_second_data.addDataSet(accelerometers_y_dataset);
        chart_second_data.addDataSet(accelerometers_z_dataset);

        chart_first.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart_first.getXAxis().setDrawGridLines(false);
        // Not forcing zero lets the left axis fit negative relative altitudes and small
        // accelerometer ranges.
        chart_first.getAxisLeft().setStartAtZero(false);
        chart_first.getAxisLeft().setSpaceTop(5f);
        chart_first.getAxisLeft().setDrawGridLines(false);
        // Left axis labels of the first chart drop their fractional part.
        chart_first.getAxisLeft().setValueFormatter(new IntegerValueFormatter());
        chart_first.getAxisRight().setEnabled(false);
        chart_first.setPinchZoom(false);
        chart_first.setDescription("");
        chart_first.setDragEnabled(true);
        chart_first.setScaleEnabled(true);
        chart_first.setDrawGridBackground(false);
        chart_first.setHighlightPerDragEnabled(true);
        chart_first.setPinchZoom(false);
        chart_first.setData(chart_first_data);
        chart_first.animateX(1000);
        chart_first.invalidate();

        chart_second.getXAxis().setDrawGridLines(false);
        chart_second.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart_second.getAxisLeft().setDrawGridLines(false);
        chart_second.getAxisLeft().setStartAtZero(false);
        chart_second.getAxisRight().setEnabled(false);
        chart_second.setPinchZoom(false);
        chart_second.setDescription("");
        chart_second.setDragEnabled(true);
        chart_second.setScaleEnabled(true);
        chart_second.setDrawGridBackground(false);
        chart_second.setData(chart_second_data);
        chart_second.animateY(1500);
        chart_second.invalidate();

        /**
         * Calculo de los valores maximos de cada serie.
         */

        for (Entry e : speeds) if (e.getVal() > max_speed) max_speed = e.getVal();
        // Each maximum starts at 0, so a series that never goes above zero reports 0, for example
        // a flight that only stays below its starting altitude.
        for (Entry e : pitches_offset_bar) if (e.getVal() > max_pitch_bar) max_pitch_bar = e.getVal();
        for (Entry e : pitches_offset_gps) if (e.getVal() > max_pitch_gps) max_pitch_gps = e.getVal();
        for (Entry e : stoops_bar) if (e.getVal() > max_stoop_bar) max_stoop_bar = e.getVal();
        for (Entry e : stoops_gps) if (e.getVal() > max_stoop_gps) max_stoop_gps = e.getVal();

        // A GPS descent maximum of 0 means there is nothing to compare with, so the raw barometric
        // maximum is used unfiltered.
        if (max_stoop_gps == 0) { // Si no hay GPS, no se filtra
            max_stoop_bar_fil = max_stoop_bar;
        } else {
            /**
             * En caso contrario se filtran los datos: si el valor del barometro supera al del GPS en mas de 20 km/h, se descarta asignando el valor del GPS.
             */
            for (int i = 0; i < stoops_bar.size(); i++) {
                // Same index in both lists means the same frame, because both lists receive one
                // entry per frame.
                float stoop_bar = stoops_bar.get(i).getVal();
                float stoop_gps = stoops_gps.get(i).getVal();
                if (stoop_bar > stoop_gps) {
                    float stoop_dif = 0;
                    // The 20 threshold is compared in km/h: in imperial mode the mi/h difference
                    // is converted first. In metric, a barometric 90 against a GPS 60 differs by
                    // 30, so 60 is kept for that frame.
                    if(metric == 1) {
                        stoop_dif = stoop_bar - stoop_gps;
                    } else {
                        stoop_dif = (float) Conversor.millaHoratoKilometroHora(stoop_bar - stoop_gps);
                    }
                    if (stoop_dif > 20) stoop_bar = stoop_gps; // si la diferencia es mayor a 20, se filtra
                }
                // The filtered maximum only counts values after replacement, so one barometric
                // spike well above the GPS value cannot set it.
                if (stoop_bar > max_stoop_bar_fil) max_stoop_bar_fil = stoop_bar;
            }
            tv_val_max_stoop.setText(Math.round(max_stoop_bar_fil) + unit_stoop);
        }

        if(metric == 1) {
            max_climb_bar = max_climb_bar;
        } else {
            // The climb was collected in m/s from metre altitudes, so in imperial mode only this
            // final conversion to feet per second is needed.
            max_climb_bar = Conversor.metroSegundoToPiesSegundo(max_climb_bar);
        }
        if(metric == 1) {
            max_climb_gps = max_climb_gps;
        } else {
            max_climb_gps = Conversor.metroSegundoToPiesSegundo(max_climb_gps);
        }
        // Values are rounded to whole numbers for display; the altitude shown is the relative
        // barometric maximum, not the absolute one.
        tv_val_max_pitch.setText(Math.round(max_pitch_bar) + unit_pitch);
        tv_val_max_speed.setText(Math.round(max_speed) + unit_speed);
        tv_val_max_stoop.setText(Math.round(max_stoop_bar_fil) + unit_stoop);
        // Negated because climbs are stored as negative vertical speeds; a stored -3.4 shows as 3
        // in the climb unit.
        tv_val_max_climb.setText(Math.round(max_climb_bar * (-1)) + unit_climb);


    }

    /**
     * funcion de soporte para devolver los milisegundos
     * @param t
     * @return
     */
    private int getMiliseconds(String t) {
        // Six characters are hhmmss and give whole-second milliseconds; for example "123456" gives
        // (12*3600 + 34*60 + 56) * 1000 = 45296000.
        if (t.length() == 6) { // hhmmss
            return ((Integer.parseInt(t.substring(0, 2)) * 60 * 60) +
                    (Integer.parseInt(t.substring(2, 4)) * 60) +
                    Integer.parseInt(t.substring(4, 6))) * 1000;
        } else if (t.length() == 8) { // hhmmss seguido de centesimas
            // The last two characters are hundredths, turned into milliseconds by appending a
            // zero: "12345607" gives 45296000 + 70 = 45296070.
            return ((Integer.parseInt(t.substring(0, 2)) * 60 * 60) +
                    (Integer.parseInt(t.substring(2, 4)) * 60) +
                    Integer.parseInt(t.substring(4, 6))) * 1000 +
                    Integer.parseInt(t.substring(6, 8) + "0");
        }
        // Any other length gives 0; setupCharts rejects such a first frame before this matters
        // there.
        return 0;
    }

    /**
     * funcion de soporte que devuelve la media de las alturas barometricas de una trama
     * @param t
     */
    public double getBarometricPitch(String[] t) {
        double value = 0;
        // Field 16 gives how many five-field sensor groups the frame holds, and the altitude of
        // group i sits at field 18 + 5i.
        int num_values = Integer.parseInt(t[16]);
        for (int i = 0; i < num_values; i++) {
            value += formatPitch(t[(i * 5) + 18]);
        }
        // A count of 0 divides 0.0 by 0 and yields NaN rather than throwing.
        return value / num_values;
    }

    /**
     * funcion de soporte que interpreta la altura como entero de 16 bits con signo
     * @param pitch
     * @return
     */
    private double formatPitch(String pitch) {
        // Reads the value as an unsigned 16-bit number and maps the upper half to negatives: 65535
        // becomes -1 and 32768 becomes -32768, while 32767 and below are returned unchanged.
        return Double.parseDouble(pitch) > 32767 ? (65536 - Double.parseDouble(pitch)) * (-1) : Double.parseDouble(pitch);
    }

    /**
     * funcion de soporte para interpretar las metricas el acelerometro
     * @param accelerometer
     * @return
     */
    private float formatAccelerometer(String accelerometer) {
        // Values above 512 are treated as negative 10-bit readings by subtracting 1024, then
        // scaled by 0.0039: 1000 gives -24 * 0.0039 = -0.0936, and 100 gives 0.39.
        double value = (Double.parseDouble(accelerometer) > 512 ? (Double.parseDouble(accelerometer) - 1024) : Double.parseDouble(accelerometer)) * 0.0039;
        // Rounds to four decimals through text; the comma replacement keeps parseFloat working in
        // locales whose decimal separator is a comma.
        return Float.parseFloat(String.format("%.4f", value).replaceAll(",", "."));
    }




    /**
     * Este bloque de instrucciones se encarga de formatear la grafica segun el valor
     * de la variable show_offset
     */
    private void reloadChartFirstAll() {
        // Restores the full first-chart set without flipping show_offset, so the altitude pair
        // shown matches the last choice made with the altitude value.
        LineData chart_first_data = new LineData(timelines, speeds_dataset);
        if (show_offset) {
            chart_first_data.addDataSet(pitches_offset_bar_dataset);
            chart_first_data.addDataSet(pitches_offset_gps_dataset);
        } else {
            chart_first_data.addDataSet(pitches_bar_dataset);
            chart_first_data.addDataSet(pitches_gps_dataset);
        }
        chart_first_data.addDataSet(stoops_bar_dataset);
        chart_first_data.addDataSet(stoops_gps_dataset);
        chart_first.setData(chart_first_data);
        chart_first.animateX(1000);
        chart_first.invalidate();
    }

    /**
     * Ponemos los datasets de altura en la grafica cuando le damos al texto altura maxima,
     * alternando entre las alturas con y sin offset
     */
    private void reloadChartFirstPitch() {
        // The flag flips before the choice, so the first tap after start switches from relative to
        // absolute altitudes and the second tap switches back.
        show_offset = !show_offset;
        LineData chart_first_data;
        if (show_offset) {
            tv_desc_max_pitch.setText(getResources().getString(R.string.grafica_tv1_a));
            chart_first_data = new LineData(timelines, pitches_offset_bar_dataset);
            chart_first_data.addDataSet(pitches_offset_gps_dataset);
        } else {
            tv_desc_max_pitch.setText(getResources().getString(R.string.grafica_tv1_b));
            chart_first_data = new LineData(timelines, pitches_bar_dataset);
            chart_first_data.addDataSet(pitches_gps_dataset);
        }
        chart_first.setData(chart_first_data);
        chart_first.animateX(1000);
        chart_first.invalidate();
    }

    /**
     * Shows speed alone; the speed dataset was built in setupCharts, so this fails if setupCharts
     * stopped early.
     */
    private void reloadChartFirstSpeed() {
        LineData chart_first_data = new LineData(timelines, speeds_dataset);
        chart_first.setData(chart_first_data);
        chart_first.animateX(1000);
        chart_first.invalidate();
    }

    /**
     * Cada click sobre el picado maximo cambia la grafica:
     * 1er click el barometro, 2o el GPS, 3o ambos con el valor filtrado, etc...(switch_case)
     */
    private void reloadChartFirstStoop() {
        // The label and value change with the chart: raw barometric maximum, then raw GPS maximum,
        // then both series with the filtered barometric maximum.
        switch (max_stoop_mode) {
            case 0:
                LineData chart_first_data = new LineData(timelines, stoops_bar_dataset);
                chart_first.setData(chart_first_data);
                tv_desc_max_stoop.setText(getResources().getString(R.string.grafica_tv3_b));
                tv_val_max_stoop.setText(Math.round(max_stoop_bar) + unit_stoop);
                max_stoop_mode = 1;
                break;
            case 1:
                chart_first_data = new LineData(timelines, stoops_gps_dataset);
                chart_first.setData(chart_first_data);
                tv_desc_max_stoop.setText(getResources().getString(R.string.grafica_tv3_c));
                tv_val_max_stoop.setText(Math.round(max_stoop_gps) + unit_stoop);
                max_stoop_mode = 2;
                break;
            case 2:
                chart_first_data = new LineData(timelines, stoops_bar_dataset);
                chart_first_data.addDataSet(stoops_gps_dataset);
                chart_first.setData(chart_first_data);
                tv_desc_max_stoop.setText(getResources().getString(R.string.grafica_tv3_a));
                tv_val_max_stoop.setText(Math.round(max_stoop_bar_fil) + unit_stoop);
                max_stoop_mode = 0;
                break;
            // Resets any value outside 0 to 2 without changing the chart data, although the
            // animation and redraw below still run.
            default:
                max_stoop_mode = 0;
                break;
        }

        chart_first.animateX(1000);
        chart_first.invalidate();
    }


    /**
     * Truncates toward zero, so 12.9 shows as "12" and -0.5 as "0".
     */
    public class FloatValueFormatter implements ValueFormatter {
        @Override
        public String getFormattedValue(float v) {
            return "" + (int) v;
        }
    }

    /**
     * Same truncation as FloatValueFormatter; this is the one attached to the first chart's left
     * axis.
     */
    public class IntegerValueFormatter implements ValueFormatter {
        @Override
        public String getFormattedValue(float v) {
            return "" + (int) v;
        }
    }


    /**
     * CALIFICACION
     */
    private TextView tv_val_score, tv_desc_score;

    /**
     * Shows the score with two decimals in the default locale; a total duration above 600 turns
     * the value red and replaces its description with "Timeout!".
     */
    public void setPuntuacion(float puntuacion, int duracionVueloTotal){

        tv_val_score.setText(String.format("%.2f",puntuacion));
        if (duracionVueloTotal>600) {
            tv_val_score.setTextColor(getResources().getColor(R.color.red_800));
            tv_desc_score.setText("Timeout!");
        }
    }

    /**
     * Recoge las tramas de la baliza, las posiciones GPS del cetrero y los puntos de la sesion
     * y lanza JuezTask para calcular la puntuacion del vuelo, o abre ChampionActivity con ellos.
     */
    private void getScore(boolean campeonato) {
        try{

            // All arrays are sized by the frame count, so positions, start points and raw frames
            // share one index per frame.
            String [] tr = new String[session.getTramasBL().size()];
            double[] inicioLat = new double[session.getTramasBL().size()];
            double[] inicioLon = new double[session.getTramasBL().size()];

            double[] posicionesLat = new double[tr.length];
            double[] posicionesLon = new double[tr.length];
            // As in SimulationMode: when the two lists differ in length, the falconer's positions
            // cannot be paired with the frames, and the first frame's position stands for them.
            boolean emparejadas = session.getUserGPS().size() == tr.length;

                // Each frame string is split again here rather than read from tramas; fields 5 to
                // 8 carry latitude, its hemisphere, longitude and its hemisphere.
                for (int i= 0;i<tr.length;i++) {

                    tr[i] = session.getTramasBL().get(i).getName();
                    // Unlike the falconer positions, these start points come from each frame
                    // itself, so a frame with a malformed coordinate gives 0 there.
                    inicioLat[i] = calcLat(session.getTramasBL().get(i).getName().split(",")[5], session.getTramasBL().get(i).getName().split(",")[6]);
                    inicioLon[i] = calcLon(session.getTramasBL().get(i).getName().split(",")[7], session.getTramasBL().get(i).getName().split(",")[8]);
                    posicionesLat[i] = emparejadas ? session.getUserGPS().get(i).getLat() : inicioLat[0];
                    posicionesLon[i] = emparejadas ? session.getUserGPS().get(i).getLng() : inicioLon[0];

                }

            // The falconer positions are wrapped as LatLng pairs for JuezTask; ChampionActivity
            // instead receives the raw latitude and longitude arrays.
            LatLng[] posCetrero = new LatLng[inicioLat.length];

            for (int i= 0;i<posicionesLat.length;i++) {

                posCetrero[i] = new LatLng(posicionesLat[i],posicionesLon[i]);

            }
            // The height passed to the scoring is the barometric maximum, already taken over the
            // first frame (pitches_offset_bar), in the current unit system.
            double altura = max_pitch_bar;
            // The championship path hands the data over to ChampionActivity and returns before any
            // local scoring starts.
            if (campeonato) {
                Intent intent = new Intent(Grafica.this, ChampionActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("formato", metric);
                intent.putExtra("tramas", tr);
                // Casting truncates, so a filtered maximum of 87.9 is sent as 87 although the
                // screen shows 88 after rounding.
                intent.putExtra("picadoMax", (int) max_stoop_bar_fil);
                intent.putExtra("altura", (int) altura);
                // The offset is the first frame's barometric altitude in metres, truncated toward
                // zero: 45.8 becomes 45 and -12.7 becomes -12.
                intent.putExtra("offset", (int) pitch_offset_bar);
                intent.putExtra("posicionesLat", posicionesLat);
                intent.putExtra("posicionesLon", posicionesLon);
                intent.putExtra("inicioLat", inicioLat);
                intent.putExtra("inicioLon", inicioLon);
                startActivity(intent);
                return;
            }

            // JuezTask runs as an AsyncTask with this activity, the raw frames, falconer
            // positions, stored points, unit system and the truncated maxima.
            JuezTask score = new JuezTask(Grafica.this, tr, posCetrero, session.getPuntos(), metric,(int) max_stoop_bar_fil,(int) altura, (int) pitch_offset_bar);
            score.execute();

        }catch(Exception e){
        }

    }


    /**
     * Calcular lat y lon del cetrero BT
     * @param lat
     * @return
     */
    public double calcLat(String lat, String modifier) {
        String resultado = "";
        Float transformar = null;
        // Expects nine characters laid out as two digits of degrees followed by decimal minutes;
        // any other length gives 0 without reading the hemisphere.
        if(lat.length() == 9) {
            String grados = lat.substring(0, 2);
            String minutos = lat.substring(2, lat.length());
            try {
                // Minutes are divided by 60 and added to the degrees: "4030.1234" gives 40 +
                // 30.1234/60, about 40.50206.
                transformar = (Float.parseFloat(minutos) / 60);
                transformar = Float.parseFloat(grados) + transformar;
            } catch (NumberFormatException xx) {
                transformar = 0f;
            }
            // A hemisphere of "S" negates the value; any other text keeps it positive.
            if(modifier.contentEquals("S")) {
                resultado = Float.valueOf(transformar * (-1)).toString();
            } else {
                resultado = transformar.toString();
            }
            // The value passes through a Float and its string form, so the result carries only
            // float precision.
            return Double.valueOf(resultado);
        } else {
            return 0;
        }

    }

    /**
     * Same conversion as calcLat for longitude, with three digits of degrees in a ten-character
     * field: "00345.6000" gives 3 + 45.6/60 = 3.76, negated when the hemisphere is "W".
     */
    public double calcLon(String lon, String modifier) {
        String resultado = "";
        Float transformar = null;
        if(lon.length() == 10) {
            String grados = lon.substring(0, 3);
            String minutos = lon.substring(3, lon.length());
            try {
                transformar = (Float.parseFloat(minutos) / 60);
                transformar = Float.parseFloat(grados) + transformar;
            } catch (NumberFormatException e) {
                transformar = 0f;
            }

            if(modifier.contentEquals("W")) {
                resultado = Float.valueOf(transformar * (-1)).toString();
            } else {
                resultado = transformar.toString();
            }
            return Double.valueOf(resultado);
        } else {
            return 0;
        }
    }

    /**
     * Abre el vuelo en Google Earth; si el kml no existe lo regenera y si la aplicacion no esta instalada muestra un aviso.
     */
    private void openFlightOnGoogleEarth() {
        // The KML lives in the app's external files directory, the same place generateKMLFile and
        // KmlRegenerator write it.
        File ruta = getExternalFilesDir(null);
        try {
            //Este bloque comprueba que el kml existe
            File kml = new File(ruta + "/" + kml_file_name);
            // When no KML exists the toast appears at once and ClienteRestMaps is started with the
            // first stored point and true, whereas the share menu passes false; at least one
            // stored point is needed here.
            if (!kml.exists()) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.kmlnotfound), Toast.LENGTH_SHORT).show();
                //Regeneramos el KML con el cliente de Google Maps
                new ClienteRestMaps(Grafica.this, session.getPuntos().get(0).getLat(), session.getPuntos().get(0).getLon(), true).execute();
            }else {
                // Readable by all and handed over through the FileProvider authority, with a read
                // grant, so the viewer app can open a file private to this app.
                kml.setReadable(true, false);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = FileProvider.getUriForFile(this, "com.galsavel.myflight4.fileprovider", kml);
                intent.setDataAndType(uri, "application/vnd.google-earth.kml+xml");
                // The tour feature id matches the session id that generateKMLFile and
                // KmlRegenerator write into the KML text.
                intent.putExtra("com.google.earth.EXTRA.tour_feature_id", String.valueOf(id));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.noEarthApp), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The simulator receives the same session id, and this screen finishes, so leaving the
     * simulator does not return here.
     */
    private void openSimulator() {
        Intent intent = new Intent(getApplicationContext(), SimulationMode.class);
        intent.putExtra("id", id);
        startActivity(intent);
        finish();
    }



    private void openEditOffsetDialog() {
        showOffsetDialog();
    }

    /**
     * The field starts with the current offset_kml; confirming reads a new whole number and
     * rebuilds the KML in the background with a progress spinner.
     */
    public void showOffsetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.customalert,null);

        final EditText edt_offset = dialogView.findViewById(R.id.etPitchOffset);
        edt_offset.setText(String.valueOf(offset_kml));

        builder.setView(dialogView)
                .setTitle(getResources().getString(R.string.alert_kml_pitch_offset_1))
                .setMessage(getResources().getString(R.string.alert_kml_pitch_offset_2) + " " + offset_kml)
                .setPositiveButton(getResources().getString(R.string.daidalos_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            // Text that is not a whole number, including an empty field, sets the
                            // offset to 0 and still regenerates the KML.
                            offset_kml = Integer.parseInt(edt_offset.getText().toString());
                        } catch (Exception e) {
                            offset_kml = 0;
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_a_number), Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        // The progress dialog is created here, before the task starts, because
                        // KmlRegenerator shows it in onPreExecute; abrirMapa never creates one.
                        progress = new ProgressDialog(Grafica.this);
                        progress.setMessage(getResources().getString(R.string.progress_changing_kml_pitch_offset));
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setCancelable(false);
                        regenerator = new KmlRegenerator();
                        regenerator.execute();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();
    }

    /**
     * Stores the height in google_height and then opens the same offset dialog.
     */
    public void showEdit(int altura) {
        google_height = altura;
        showOffsetDialog();
    }

    /**
     *
     * @param altura
     */
    public void sendKml(int altura) {
        // The KML is rewritten from the height first, so the zip made below always holds the newly
        // written track.
        generateKMLFile(altura);

        String[] files = new String[2];
        files[0] = getExternalFilesDir(null).toString() + "/" + kml_file_name;
        files[1] = getExternalFilesDir(null).toString() + "/" + txt_file_name;
        String zip_absolute_path = getFilesDir().toString() + "/" + String.valueOf(id) + ".zip";
        // Type 0 sends the zip of both files and type 1 sends the KML file alone, as chosen in the
        // share menu before the height was requested.
        if (export_both) {
            sendFile(0, zip_absolute_path, files);
        } else {
            sendFile(1, zip_absolute_path, files);
        }
    }

    /**
     * Writes the KML track synchronously on the calling thread, with each point's altitude shifted
     * by offset_kml; the TXT file is not written here.
     */
    public void generateKMLFile(int altura) {
        google_height = altura;
        // The offset is the height passed in minus the first point's altitude, so the flight starts
        // on the ground. For example, 120 and 100 give offset_kml -20, and every point is then
        // written 20 lower. A height of 0 or less gives no offset.
        offset_kml = google_height > 0 ? google_height - session.getPuntos().get(0).getAltura() : 0;

        Ficheros fich = new Ficheros();

        boolean sdDisponible = false;
        boolean sdAccesoEscritura = false;

        // The file is written only when external storage is mounted with write access; a read-only
        // or missing medium leaves this method with no file.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdDisponible = true;
            sdAccesoEscritura = true;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            sdDisponible = true;
            sdAccesoEscritura = false;
        } else {
            sdDisponible = false;
            sdAccesoEscritura = false;
        }

        if (sdDisponible && sdAccesoEscritura) {
            try {
                ArrayList<String> txtData = new ArrayList<String>();
                String filename = session.getId() + ".kml";

                String coordinates = "";
                String coordinatesCero = "";

                File ruta_sd = getExternalFilesDir(null);

                File f = new File(ruta_sd, filename);

                // Opening the stream replaces any earlier KML of this session.
                OutputStreamWriter fout = new OutputStreamWriter(
                        new FileOutputStream(f));

                // Template pieces from Ficheros are interleaved with the session id twice, then
                // the raised track, the ground track and the two labels.
                fout.write(fich.getKml1());
                fout.write("" + session.getId());
                fout.write(fich.getKml2());
                fout.write("" + session.getId());
                fout.write(fich.getKml3());

                String cabecera = "";
                int contadorTXT = 1;

                RealmList<bdString> tramas = session.getTramasBL();
                for (Iterator<bdPunto> iterPunto = session.getPuntos().iterator(); iterPunto.hasNext();) {
                    bdPunto puntobd = iterPunto.next();
                    // Every stored point is included here, while KmlRegenerator leaves out points
                    // whose latitude or longitude is 0.
                    int kmlPitchOffset = puntobd.getAltura() + offset_kml;
                    coordinates += puntobd.getLon() + "," + puntobd.getLat() + "," + kmlPitchOffset + " ";
                    coordinatesCero += puntobd.getLon() + "," + puntobd.getLat() + ",0 ";
                }

                int minuto = 0;
                int segundo = 1;
                for (int i= 0;i<tramas.size();i++) {

                    String[] btdata = new String[40];
                    StringTokenizer tokenizer = new StringTokenizer(tramas.get(i).getName(), ",");
                    int nElem = tokenizer.countTokens();
                    for (int j = 0; j< nElem; j++){
                        btdata[j] = tokenizer.nextToken();
                    }

                    if (segundo >= 60){
                        minuto++;
                        segundo = 0;
                    }

                    if (cabecera.isEmpty()) {
                        cabecera = btdata[3] + "," + btdata[4] + ",";
                        txtData.add(cabecera + "\r\n");
                    }

                    String reloj = String.format("%02d", minuto) + ":" + String.format("%02d", segundo);

                    int alturaGPS = Integer.parseInt(btdata[11]);
                    int altura1 = Integer.parseInt(btdata[18]);
                    int altura2 = Integer.parseInt(btdata[23]);
                    int altura3 = Integer.parseInt(btdata[28]);
                    int altura4 = Integer.parseInt(btdata[33]);

                    if (alturaGPS > 32767) alturaGPS = (65536 - alturaGPS) * (-1);
                    if (altura1 > 32767) altura1 = (65536 - altura1) * (-1);
                    if (altura2 > 32767) altura2 = (65536 - altura2) * (-1);
                    if (altura3 > 32767) altura3 = (65536 - altura3) * (-1);
                    if (altura4 > 32767) altura4 = (65536 - altura4) * (-1);

                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[17] + "º " + altura1 + "m " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + reloj + " \r\n");
                    contadorTXT += 1;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[22] + "º " + altura2 + "m " + btdata[24] + " " + btdata[25] + " " + btdata[26] + " " + reloj + " \r\n");
                    contadorTXT += 1;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[27] + "º " + altura3 + "m " + btdata[29] + " " + btdata[30] + " " + btdata[31] + " " + reloj + " \r\n");
                    contadorTXT += 1;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[32] + "º " + altura4 + "m " + btdata[34] + " " + btdata[35] + " " + btdata[36] + " " + reloj + " \r\n");
                    contadorTXT += 1;

                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[3] + "," + btdata[4] + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + alturaGPS + "," + btdata[10] + "," + btdata[9] + "," + btdata[17] + ",x\r\n");
                    contadorTXT += 1;

                    segundo += 1;
                }

                // The raised track holds "lon,lat,alt" triples separated by spaces; the second
                // list repeats the same points at altitude 0.
                fout.write(coordinates);
                fout.write(fich.getKml4());
                fout.write(coordinatesCero);
                fout.write(fich.getKml5());

                // Maximum-altitude label: placed at the stored maximum plus offset_kml, and
                // showing the maximum minus the absolute truncated barometric offset; a maximum of
                // 150 with an offset of -12.7 shows 138.
                fout.write(fich.getEtiquetaAltura(
                        new LatLng(session.getLatMaxAltura(),
                                session.getLonMaxAltura()),
                        session.getMaxAltura() + offset_kml,
                        session.getFormato(),
                        session.getMaxAltura() - Math.abs( (int) pitch_offset_bar)));

                // Descent label at the stored position of the fastest descent, with its stored
                // speed and its altitude shifted by offset_kml like the track.
                fout.write(fich.getEtiquetaStoop(
                        new LatLng(session.getLatMaxStoop(),
                                session.getLonMaxStoop()), session.getMaxStoopSpeed(), session.getAlturaMaxStoop() + offset_kml, session.getFormato()
                ));

                fout.write(fich.getKml6());
                // An exception anywhere above reaches the empty catch, so the caller gets no
                // signal that the file may be missing or incomplete.
                fout.close();

            } catch (Exception e) {
            }
        }
    }

    /**
     * The listener is set right after show but still on the UI thread, before any tap can reach
     * the menu.
     */
    private void openShareMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menushare, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // KML and TXT paths are under external storage while the zip goes to internal
                // storage, which onActivityResult cleans up.
                String[] files = new String[2];
                files[0] = getExternalFilesDir(null).toString() + "/" + kml_file_name;
                files[1] = getExternalFilesDir(null).toString() + "/" + txt_file_name;

                String zip_absolute_path = getFilesDir().toString() + "/" + String.valueOf(id) + ".zip";

                switch (item.getItemId()) {
                    // With no KML yet, ClienteRestMaps is started and sending waits for sendKml;
                    // export_both records that only the KML is wanted.
                    case R.id.menu_kml:
                        File kml = new File(files[0]);
                        if (!kml.exists()) {
                            new ClienteRestMaps(Grafica.this, session.getPuntos().get(0).getLat(), session.getPuntos().get(0).getLon(), false).execute();
                            export_both = false;
                        } else {
                            sendFile(1, zip_absolute_path, files);
                        }
                        return true;
                    // The TXT file is written synchronously when missing, so it can be sent at
                    // once.
                    case R.id.menu_txt:
                        File txt = new File(files[1]);
                        if (!txt.exists()) {
                            generateTXTFile();
                        }
                        sendFile(2, zip_absolute_path, files);
                        return true;
                    // The TXT file is written first; if the KML is missing, sending waits for
                    // sendKml with export_both true so that both files go out in the zip.
                    case R.id.menu_both:
                        File kml2 = new File(files[0]);
                        File txt2 = new File(files[1]);

                        if (!txt2.exists()) generateTXTFile();
                        if (!kml2.exists()) {
                            new ClienteRestMaps(Grafica.this, session.getPuntos().get(0).getLat(), session.getPuntos().get(0).getLon(), false).execute();
                            export_both = true;
                            return true;
                        }

                        sendFile(0, zip_absolute_path, files);

                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Computes the offset like generateKMLFile and rebuilds the KML in the background.
     */
    public void abrirMapa(int altura) {
        google_height = altura;
        offset_kml = google_height > 0 ? google_height - session.getPuntos().get(0).getAltura() : 0;
        // When no progress dialog has been created yet, onPostExecute lands in its null-pointer
        // branch and taps the Google Earth icon, opening the new file; after the offset dialog has
        // created one, that dialog is shown and dismissed instead.
        regenerator = new KmlRegenerator();
        regenerator.execute();
    }

    /**
     * Rebuilds the KML off the UI thread from a fresh Realm lookup, using the current offset_kml
     * and pitch_offset_bar fields.
     */
    public class KmlRegenerator extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... nada) {
            // Loaded again here because the session field belongs to the UI thread and Realm
            // objects cannot cross threads.
            bdSession regenSesion = Realm.getDefaultInstance().where(bdSession.class).equalTo("id", id).findFirst();
            RealmList<bdPunto> generaKML = regenSesion.getPuntos();

            String coordinates = "";
            String coordinatesCero = "";
            for (int i = 0; i < generaKML.size(); i++) {
                // Points with a latitude or longitude of exactly 0 are left out of both tracks.
                if (generaKML.get(i).getLon() != 0 && generaKML.get(i).getLat() != 0){
                    int kmlPitchOffset = generaKML.get(i).getAltura() + offset_kml;
                    coordinates += generaKML.get(i).getLon() + "," + generaKML.get(i).getLat() + "," + kmlPitchOffset + " ";
                    coordinatesCero += generaKML.get(i).getLon() + "," + generaKML.get(i).getLat() + ",0 ";
                }
            }

            boolean sdDisponible = false;
            boolean sdAccesoEscritura = false;

            // Obtenemos el estado de la memoria externa
            String estado = Environment.getExternalStorageState();

            if (estado.equals(Environment.MEDIA_MOUNTED)) {
                sdDisponible = true;
                sdAccesoEscritura = true;
            } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                sdDisponible = true;
                sdAccesoEscritura = false;
            } else {
                sdDisponible = false;
                sdAccesoEscritura = false;
            }

            try {
                Ficheros ficheros = new Ficheros();
                if (sdDisponible && sdAccesoEscritura) {

                    String filename = String.valueOf(id) + ".kml";

                    File ruta_sd = getExternalFilesDir(null);
                    File f = new File(ruta_sd, filename);

                    // Any earlier file of this session is deleted before the new stream is opened.
                    if (f.exists()) {
                        f.delete();
                        f = new File(ruta_sd, filename);
                    }

                    OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));

                    fout.write(ficheros.getKml1());
                    fout.write(String.valueOf(id));
                    fout.write(ficheros.getKml2());
                    fout.write(String.valueOf(id));
                    fout.write(ficheros.getKml3());
                    fout.write(coordinates);
                    fout.write(ficheros.getKml4());
                    fout.write(coordinatesCero);
                    fout.write(ficheros.getKml5());
                    // Same label arguments as generateKMLFile, taken from this thread's copy of
                    // the session.
                    fout.write(ficheros.getEtiquetaAltura(
                            new LatLng(regenSesion.getLatMaxAltura(),
                                    regenSesion.getLonMaxAltura()),
                            regenSesion.getMaxAltura() + offset_kml,
                            regenSesion.getFormato(),
                            regenSesion.getMaxAltura() - Math.abs((int) pitch_offset_bar)));
                    fout.write(ficheros.getEtiquetaStoop(
                            new LatLng(regenSesion.getLatMaxStoop(),
                                    regenSesion.getLonMaxStoop()), regenSesion.getMaxStoopSpeed(), regenSesion.getAlturaMaxStoop() + offset_kml, regenSesion.getFormato()
                    ));
                    fout.write(ficheros.getKml6());

                    fout.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Returns true whether or not the file was written; failures are only printed.
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                progress.setMessage(getResources().getString(R.string.progress_changing_kml_pitch_offset));
            } catch (NullPointerException e) {}
        }

        @Override
        protected void onPreExecute() {
            // A null progress dialog, as after abrirMapa, throws here and is ignored, so the task
            // still runs.
            try {
                progress.setProgress(0);
                progress.show();
            } catch (NullPointerException e) {}
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // With a dialog, it is dismissed and a confirmation shown; without one, dismiss throws
            // and the catch below runs instead.
            try {
                progress.dismiss();
                Toast.makeText(Grafica.this, getResources().getString(R.string.progress_kml_pitch_offset_changed), Toast.LENGTH_SHORT).show();
            } catch (NullPointerException e) {
                // Tells the user the KML was regenerated and opens it in Google Earth by
                // simulating a tap on its icon.
                Toast.makeText(Grafica.this, getResources().getString(R.string.regenKml), Toast.LENGTH_SHORT).show();
                img_google_earth.performClick();
            }
        }
    }

    /**
     * Writes the TXT listing synchronously: one header line, then five lines per frame, all held
     * in memory before the file is opened.
     */
    public void generateTXTFile() {
        Ficheros fich = new Ficheros();

        boolean sdDisponible = false;
        boolean sdAccesoEscritura = false;

        // Only a mounted, writable external medium gets a file; otherwise nothing is written and
        // nothing is reported.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdDisponible = true;
            sdAccesoEscritura = true;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            sdDisponible = true;
            sdAccesoEscritura = false;
        } else {
            sdDisponible = false;
            sdAccesoEscritura = false;
        }

        if (sdDisponible && sdAccesoEscritura) {
            try {
                ArrayList<String> txtData = new ArrayList<String>();
                String graficaname = session.getId() + ".txt";

                String coordinates = "";
                String coordinatesCero = "";

                File g = new File(getExternalFilesDir(null), graficaname);

                String cabecera = "";
                int contadorTXT = 1;

                RealmList<bdString> tramas = session.getTramasBL();
                for (Iterator<bdPunto> iterPunto = session.getPuntos().iterator(); iterPunto.hasNext();) {
                    bdPunto puntobd = iterPunto.next();
                    coordinates += puntobd.getLon() + "," + puntobd.getLat() + "," + (puntobd.getAltura() - session.getOffsetAltura()) + " ";
                    coordinatesCero += puntobd.getLon() + "," + puntobd.getLat() + ",0 ";
                }

                int minuto = 0;
                int segundo = 1;
                for (int i= 0;i<tramas.size();i++) {

                    // Room for 40 fields; a frame with more throws before the file is opened, and
                    // the catch leaves no new file.
                    String[] btdata = new String[40];
                    StringTokenizer tokenizer = new StringTokenizer(tramas.get(i).getName(), ",");
                    int nElem = tokenizer.countTokens();
                    for (int j = 0; j< nElem; j++){
                        btdata[j] = tokenizer.nextToken();
                    }

                    // The clock starts at 00:01 and adds one second per frame; after 00:59 the
                    // next frame shows 01:00.
                    if (segundo >= 60){
                        minuto++;
                        segundo = 0;
                    }

                    // The header holds fields 3 and 4 of the first frame only.
                    if (cabecera.isEmpty()) {
                        cabecera = btdata[3] + "," + btdata[4] + ",";
                        txtData.add(cabecera + "\r\n");
                    }

                    // Two-digit minutes and seconds; all five lines of a frame share this clock
                    // value.
                    String reloj = String.format("%02d", minuto) + ":" + String.format("%02d", segundo);


                    int alturaGPS = Integer.parseInt(btdata[11]);
                    int altura1 = Integer.parseInt(btdata[18]);
                    int altura2 = Integer.parseInt(btdata[23]);
                    int altura3 = Integer.parseInt(btdata[28]);
                    int altura4 = Integer.parseInt(btdata[33]);

                    // Same 16-bit sign rule as formatPitch, in integer arithmetic: 65535 becomes
                    // -1.
                    if (alturaGPS > 32767) alturaGPS = (65536 - alturaGPS) * (-1);
                    if (altura1 > 32767) altura1 = (65536 - altura1) * (-1);
                    if (altura2 > 32767) altura2 = (65536 - altura2) * (-1);
                    if (altura3 > 32767) altura3 = (65536 - altura3) * (-1);
                    if (altura4 > 32767) altura4 = (65536 - altura4) * (-1);

                    // Four sample lines per frame from the groups starting at fields 17, 22, 27
                    // and 32; this listing always reads four groups whatever field 16 says. The
                    // line counter runs on across frames.
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[17] + "º " + altura1 + "m " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + reloj + " \r\n");
                    contadorTXT += 1;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[22] + "º " + altura2 + "m " + btdata[24] + " " + btdata[25] + " " + btdata[26] + " " + reloj + " \r\n");
                    contadorTXT += 1;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[27] + "º " + altura3 + "m " + btdata[29] + " " + btdata[30] + " " + btdata[31] + " " + reloj + " \r\n");
                    contadorTXT += 1;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[32] + "º " + altura4 + "m " + btdata[34] + " " + btdata[35] + " " + btdata[36] + " " + reloj + " \r\n");
                    contadorTXT += 1;

                    // The fifth line per frame lists the GPS fields, with the signed GPS altitude
                    // and fields 10 and 9 written in that order.
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[3] + "," + btdata[4] + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + alturaGPS + "," + btdata[10] + "," + btdata[9] + "," + btdata[17] + ",x\r\n");
                    contadorTXT += 1;

                    segundo += 1;
                }

                // The file is opened only after every line was built, so a parse failure leaves
                // any earlier file unchanged.
                OutputStreamWriter graficaout = new OutputStreamWriter(new FileOutputStream(g));
                graficaout.write(fich.getTxt1());
                graficaout.write(fich.getTxt2());

                for(int i = 0; i < txtData.size(); i++) {
                    graficaout.write(txtData.get(i));
                }

                graficaout.close();


            } catch (Exception e) {
            }
        }

    }

    /**
     * Type 1 shares the KML, type 2 the TXT and any other value the zip; returns true only when
     * the share activity was started.
     */
    private boolean sendFile(int type, String zipAbsoluto,  String[] files)  {


        File checkFile = new File(zipAbsoluto);
        // Any zip left from an earlier share is removed before a new one is built.
        if (checkFile.exists()) checkFile.delete();

        ZipManager zipManager = new ZipManager();
        // The zip is built from both paths for every type, even when only one file is sent.
        zipManager.zip(files, zipAbsoluto);

        File requestFile;
        // Types 1 and 2 share the plain file, so only the zip path is removed again in
        // onActivityResult.
        if (type == 1) {
            requestFile = new File(files[0]);
        }
        else if (type == 2){
            requestFile = new File(files[1]);
        }
        else{
            requestFile = new File(zipAbsoluto);
        }

        Uri fileUri = null;
        Integer requestCode = null;

        requestCode = 1;

        // A missing file returns false without any message.
        if (requestFile.exists()) {
            try {
                // FileProvider throws IllegalArgumentException for a file outside its configured
                // paths, which the catch below turns into false.
                fileUri = FileProvider.getUriForFile(this, "com.galsavel.myflight4.fileprovider", requestFile);
                if (fileUri != null) {
                    // The action string is the standard SEND action; the MIME type comes from the
                    // provider for the file's extension.
                    Intent mResultIntent = new Intent("android.intent.action.SEND");
                    mResultIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    mResultIntent.setType(getContentResolver().getType(fileUri));
                    mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Started for a result so that onActivityResult runs on return and deletes the
                    // zip.
                    startActivityForResult(mResultIntent, requestCode);
                } else {
                    // Marks this activity's result as cancelled with an empty file return intent.
                    Intent mResultIntent = new Intent("com.galsavel.menu.ACTION_RETURN_FILE");
                    mResultIntent.setDataAndType(null, "");
                    setResult(RESULT_CANCELED, mResultIntent);
                    return false;
                }
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
        else{
            return false;
        }
    }

}
