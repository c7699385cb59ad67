/*
 * Edits and saves one flight-diary entry for a bird. The form starts at the current date and time,
 * and loadBundle fills it from intent extras when an existing entry is opened. The save button
 * builds a DiaVuelo from the fields and writes it as pretty-printed JSON under journals/<pajaro>
 * in the app's external files directory. A shared TextWatcher sets the cambio flag and enables
 * saving whenever a field changes, and back or up navigation asks whether to save while that flag
 * is set. Date and time dialogs update the shared calendar and date fields that the save reads,
 * and picked images replace bitmap, with camera images also written as a JPEG under the Pictures
 * directory.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galsavel.myflight4.Class.DiaVuelo;
import com.galsavel.myflight4.Class.ImagePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the form's state in fields shared by the click, focus, dialog and result callbacks, so
 * each callback sees the values the others last wrote.
 */
public class DiaVueloActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for the image chooser; onActivityResult
     * matches it to tell the picker's result apart from any other.
     */
    private static final int PICK_IMAGE_ID = 234;
    private boolean setGps;
    /**
     * Set from the second value of the picker result; when true, each later save also writes
     * bitmap as a JPEG next to the JSON entry.
     */
    private boolean camera;
    /**
     * Bird name from the "pajaro" extra; it names the journals subfolder the JSON files go into
     * and is passed back to DiarioDiasActivity on leaving.
     */
    String pajaro;

    /**
     * Either 1 or 2, chosen from the rtsmode preference; only mode 1 checks that Bluetooth is on
     * before opening live mode.
     */
    int mode;
    /**
     * Last GPS fix stored by setLatLng; the save reads the latitude and longitude text fields
     * instead, so these values only reach the entry through those fields.
     */
    private double latitud;
    private double longitud;
    DrawerLayout drawerLayout;
    Toolbar toolbar = null;
    ActionBarDrawerToggle drawerToggle;
    /**
     * The entry last built, either from the extras in loadBundle or by a save; its date, id and
     * name make up the JSON and JPEG file names.
     */
    private DiaVuelo actual;
    BluetoothSPP bluetooth;
    Button vSaveButton;
    Button vGPSbutton;
    ImageView addPhoto;
    /**
     * Photo shown and saved with the entry: the placeholder drawable, the image read from temp.png
     * in loadBundle, or the image returned by the picker.
     */
    private Bitmap bitmap;
    EditText vNomSel;
    EditText vPreySel;
    EditText vComSel;
    EditText vFoodSel;
    EditText vIDSel;
    EditText vPIniSel;
    EditText vPFinSel;
    EditText vAlturaSel;
    SharedPreferences pref;
    EditText vPicaSel;
    EditText vClimSel;
    EditText vDirSel;
    EditText vVelSel;
    EditText vTempSel;
    EditText vLatSel;
    EditText vLonSel;
    EditText vVelhorSel;
    EditText vMinSel;
    EditText vSecSel;
    EditText vBarSel;
    TextView vFechaSel;
    TextView vTimeSel;
    Calendar calendar;
    String [] diasSemana;
    Date fecha;
    /**
     * True once a real photo exists, from temp.png or from the picker; only then does the save
     * pass bitmap into DiaVuelo, otherwise it passes null.
     */
    boolean cambioFoto = false;
    private String diaSemana ="";
    /**
     * Unsaved-changes flag: set by changeText and by a new photo, and cleared at the start of each
     * save; back and up navigation ask whether to save while it is true.
     */
    boolean cambio = false;
    /**
     * Date and time parts the picker dialogs start from and write back to; onCreate overwrites
     * these defaults with the current time before any dialog can open.
     */
    private int min=0, hour=0, day=1, month=0, year=2000;
    /**
     * File the entry was last loaded from or saved to; a save that lands on a different path
     * deletes it, so one entry keeps one file.
     */
    private File fichero;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dia_vuelo);
        setupToolbar();
        setupDrawerLayout();
        bluetooth = new BluetoothSPP(this);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Any rtsmode value other than "1" selects mode 2, and a missing preference reads as "1",
        // giving mode 1.
        if (pref.getString("rtsmode", "1").equals("1")) {
            mode = 1;
        } else {
            mode = 2;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday
        // (7) to index 6; the order of the string resources must follow that.
        diasSemana = new String[]{getResources().getString(R.string.domingo), getResources().getString(R.string.lunes), getResources().getString(R.string.martes), getResources().getString(R.string.miercoles), getResources().getString(R.string.jueves), getResources().getString(R.string.viernes), getResources().getString (R.string.sabado)};
        this.vSaveButton = findViewById(R.id.vSaveButton);
        this.vGPSbutton = findViewById(R.id.vGPSbutton);
        this.vFechaSel = findViewById(R.id.vFechaSel);
        this.vTimeSel = findViewById(R.id.vTimeSel);
        this.vNomSel = findViewById(R.id.vNomSel);
        this.vPIniSel = findViewById(R.id.vPIniSel);
        this.vPFinSel = findViewById(R.id.vPFinSel);
        this.vAlturaSel = findViewById(R.id.vAlturaSel);
        this.vMinSel = findViewById(R.id.vMinSel);
        this.vSecSel = findViewById(R.id.vSecSel);
        this.vPreySel = findViewById(R.id.vPreySel);
        this.vComSel = findViewById(R.id.vComSel);
        this.vFoodSel = findViewById(R.id.vFoodSel);
        this.vIDSel = findViewById(R.id.vIDSel);
        this.vClimSel = findViewById(R.id.vClimSel);
        this.vDirSel = findViewById(R.id.vDirSel);
        this.vVelSel = findViewById(R.id.vVelSel);
        this.vPicaSel = findViewById(R.id.vPicaSel);
        this.vVelhorSel = findViewById(R.id.vVelhorSel);
        this.vTempSel = findViewById(R.id.vTempSel);
        this.vBarSel = findViewById(R.id.vBarSel);
        this.vLatSel = findViewById(R.id.vLatSel);
        this.vLonSel = findViewById(R.id.vLonSel);
        this.addPhoto = findViewById(R.id.addPhoto);
        // Focusing a field selects its whole text, so typing replaces the value instead of
        // appending to it.
        this.vNomSel.setSelectAllOnFocus(true);
        this.vPIniSel.setSelectAllOnFocus(true);
        this.vPFinSel.setSelectAllOnFocus(true);
        this.vAlturaSel.setSelectAllOnFocus(true);
        this.vMinSel.setSelectAllOnFocus(true);
        this.vSecSel.setSelectAllOnFocus(true);
        this.vPreySel.setSelectAllOnFocus(true);
        this.vComSel.setSelectAllOnFocus(true);
        this.vFoodSel.setSelectAllOnFocus(true);
        this.vIDSel.setSelectAllOnFocus(true);
        this.vClimSel.setSelectAllOnFocus(true);
        this.vDirSel.setSelectAllOnFocus(true);
        this.vVelSel.setSelectAllOnFocus(true);
        this.vPicaSel.setSelectAllOnFocus(true);
        this.vTempSel.setSelectAllOnFocus(true);
        this.vVelhorSel.setSelectAllOnFocus(true);
        this.vLatSel.setSelectAllOnFocus(true);
        this.vLonSel.setSelectAllOnFocus(true);
        this.vBarSel.setSelectAllOnFocus(true);
        // Defaults the form to now. Calendar months are 0-based, so for 7 March the month field
        // holds 2 and the label shows 3; a time of 9:05 is shown as "09:05".
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
        String dia = diasSemana[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        fecha = calendar.getTime();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        vTimeSel.setText(String.format("%02d",hour)+":"+String.format("%02d",min));
        vFechaSel.setText( dia + ", " + day + " / " + (month + 1) + " / " + year);
        // loadBundle runs before the listeners are attached, so filling the fields from an
        // existing entry neither sets cambio nor enables the save button.
        loadBundle();
        this.vNomSel.addTextChangedListener(changeText);
        this.vFechaSel.addTextChangedListener(changeText);
        this.vTimeSel.addTextChangedListener(changeText);
        this.vPIniSel.addTextChangedListener(changeText);
        this.vPFinSel.addTextChangedListener(changeText);
        this.vAlturaSel.addTextChangedListener(changeText);
        this.vMinSel.addTextChangedListener(changeText);
        this.vSecSel.addTextChangedListener(changeText);
        this.vPreySel.addTextChangedListener(changeText);
        this.vComSel.addTextChangedListener(changeText);
        this.vFoodSel.addTextChangedListener(changeText);
        this.vIDSel.addTextChangedListener(changeText);
        this.vClimSel.addTextChangedListener(changeText);
        this.vDirSel.addTextChangedListener(changeText);
        this.vVelSel.addTextChangedListener(changeText);
        this.vPicaSel.addTextChangedListener(changeText);
        this.vTempSel.addTextChangedListener(changeText);
        this.vVelhorSel.addTextChangedListener(changeText);
        this.vLatSel.addTextChangedListener(changeText);
        this.vLonSel.addTextChangedListener(changeText);
        this.vBarSel.addTextChangedListener(changeText);
        vGPSbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Uses only the GPS provider's last cached fix; with no fix, or when location
                    // permission is denied and SecurityException is thrown, the fields stay as
                    // they were.
                    Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) setLatLng(location);
                } catch (SecurityException e) {
                }
            }
        });
        // Stays disabled until changeText or a newly picked photo enables it.
        vSaveButton.setEnabled(false);
        this.vSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before writing, so the flag stays down after a failed write until the
                // next edit sets it again.
                cambio = false;
                vSaveButton.setEnabled(false);
                String nombre = vNomSel.getText().toString();
                String presa = vPreySel.getText().toString();
                String lance = vComSel.getText().toString();
                String alimentacion = vFoodSel.getText().toString();
                String clima = vClimSel.getText().toString();
                String direccionViento = vDirSel.getText().toString();
                // numero reads each numeric field: an empty or unfinished one counts as 0, and the
                // whole-number fields drop any decimals.
                int velocidadViento = (int) numero(vVelSel);
                int id = (int) numero(vIDSel);
                int altura = (int) numero(vAlturaSel);
                int velocidadHorizontal = (int) numero(vVelhorSel);
                int temperatura = (int) numero(vTempSel);
                int barometro = (int) numero(vBarSel);
                double latitud = numero(vLatSel);
                double longitud = numero(vLonSel);
                int pesoInicial = (int) numero(vPIniSel);
                int pesoFinal = (int) numero(vPFinSel);
                // Minutes and seconds are combined into whole seconds: 2 min and 15 s give 120 +
                // 15 = 135.
                int tiempoVuelo = (int) numero(vMinSel)*60 + (int) numero(vSecSel);
                int velocidadPicado = (int) numero(vPicaSel);
                // Takes the date from calendar, which onCreate, loadBundle and both picker
                // listeners keep in step with the shown date and time.
                fecha = calendar.getTime();
                if(cambioFoto){
                    actual = new DiaVuelo(nombre,bitmap, alimentacion,presa,lance, clima, direccionViento, velocidadViento, velocidadPicado, velocidadHorizontal, temperatura, barometro, altura,id, tiempoVuelo, pesoInicial,pesoFinal,fecha.getTime(),latitud,longitud);
                }else{
                    actual = new DiaVuelo(nombre,null, alimentacion,presa,lance, clima, direccionViento, velocidadViento, velocidadPicado, velocidadHorizontal, temperatura, barometro, altura,id, tiempoVuelo, pesoInicial,pesoFinal,fecha.getTime(),latitud,longitud);
                }
                // Writing needs both the storage permission and writable external storage; each of
                // the three failing paths shows the noPermission message.
                if (DiaVueloActivity.this.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String estado = Environment.getExternalStorageState();
                    boolean sdDisponible = false;
                    boolean sdAccesoEscritura = false;
                    // Only MEDIA_MOUNTED counts as writable; a read-only mount or any other state
                    // skips the write.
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
                    if (sdDisponible && sdAccesoEscritura) {
                        // App-specific external directory; the journals tree and the JSON files
                        // live below it.
                        File ruta_sd = getExternalFilesDir(null);
                        // The name is the date, id and name joined by "@" under journals/<pajaro>.
                        // Two entries with the same date, id and name map to one file, and
                        // FileWriter truncates it, so the later save replaces the earlier one. A path
                        // separator in the name is written as "_", so the file stays in that folder.
                        File fileDir  = new File(ruta_sd, "journals"+File.separator+pajaro+File.separator+ actual.getFecha() +"@"+actual.getId()+"@"+actual.getNombre().replace(File.separatorChar, '_') + ".json");
                        try {
                            // createNewFile makes only the file, so the journals/<pajaro>
                            // folders are made first.
                            fileDir.getParentFile().mkdirs();
                            if ( ! fileDir.exists()){
                                fileDir.createNewFile();
                            }
                            // Gson serializes the DiaVuelo fields reflectively; the file receives
                            // only this JSON text, replacing any earlier content.
                            Gson gson = new GsonBuilder().setPrettyPrinting().create();
                            String salvado = gson.toJson(actual);
                            FileWriter fw = new FileWriter(fileDir);
                            fw.write(salvado);
                            fw.flush();
                            fw.close();
                            // An edited entry saved under a new name leaves no old file behind.
                            if (fichero != null && !fichero.equals(fileDir)) fichero.delete();
                            fichero = fileDir;
                            // Only when the picker flagged a camera image is bitmap also written
                            // as a JPEG to the shared Pictures directory, named the same way as
                            // the JSON file.
                            if (camera) {
                                FileOutputStream out = null;
                                try
                                {
                                    File image = new File(Environment.getExternalStorageDirectory()+File.separator+Environment.DIRECTORY_PICTURES+File.separator+File.separator+ actual.getFecha() +"@"+actual.getId()+"@"+actual.getNombre().replace(File.separatorChar, '_') + ".jpeg");
                                    if ( ! image.exists()){
                                        image.createNewFile();
                                    }
                                    out = new FileOutputStream(image);
                                    // Quality 100 is the highest JPEG setting; any error here is
                                    // only logged, and the JSON entry has already been written by
                                    // then.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                finally
                                {
                                    // out is closed in finally so the stream is released even when
                                    // createNewFile or compress throws.
                                    try
                                    {
                                        if (out != null)
                                        {
                                            out.close();
                                        }
                                    }
                                    catch (IOException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }catch (IOException e){
                            // Any write failure shows the same noPermission message as a denied
                            // permission.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPermission), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPermission), Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPermission), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The ids 1 and 2 passed to showDialog select the time picker and the date picker in
        // onCreateDialog.
        this.vTimeSel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(1);
            }
        });
        this.vFechaSel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(2);
            }
        });
        // On leaving the seconds field, whole minutes carry over. For example 75 s with 2 min
        // becomes 15 s and 03 min. An empty field counts as 0. Each setText fires changeText, so
        // just leaving the field marks the entry changed.
        vSecSel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    int segundos = (int) numero(vSecSel);
                    if (segundos >= 60) {
                        int minutos = segundos / 60;
                        segundos = segundos % 60;
                        vSecSel.setText(String.format("%02d",segundos));
                        vMinSel.setText(String.format("%02d",(int) numero(vMinSel) + minutos));
                    } else {
                        vSecSel.setText(String.format("%02d",(int) numero(vSecSel)));
                        vMinSel.setText(String.format("%02d",(int) numero(vMinSel)));
                    }
                }
            }
        });
        // Leaving the minutes field only pads both fields to two digits, without carrying; for
        // example "5" becomes "05" and an empty field becomes "00".
        vMinSel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    vSecSel.setText(String.format("%02d",(int) numero(vSecSel)));
                    vMinSel.setText(String.format("%02d",(int) numero(vMinSel)));
                }
            }
        });
        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ImagePicker builds the chooser intent; the chosen image comes back in
                // onActivityResult under PICK_IMAGE_ID.
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(getBaseContext());
                startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
            }

        });
    }

    /**
     * Reads the starting intent's extras: always the bird name, a temporary photo when the
     * "bitmap" extra is true, and a full entry when a "nombre" extra is present. The extras must
     * exist, since b is used without a null check before the try block.
     */
    private void loadBundle() {
        Bundle b = getIntent().getExtras();
        pajaro = b.getString("pajaro");
        // cargoFoto records whether a photo was requested; while it stays true the form shows the
        // photo held by actual rather than the placeholder.
        boolean cargoFoto = true;
        // With the "bitmap" extra true, the photo comes from temp.png in the app's external files
        // directory; a missing file falls back to the placeholder and leaves cambioFoto false.
        // Without permission or writable storage, bitmap stays null.
        if (b.getBoolean("bitmap")) {
            if (this.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String estado = Environment.getExternalStorageState();
                boolean sdDisponible = false;
                boolean sdAccesoEscritura = false;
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
                if (sdDisponible && sdAccesoEscritura) {
                    File ruta_sd = getExternalFilesDir(null);
                    File f = new File(ruta_sd, "temp.png");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 decodes with full color depth and an alpha channel.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    try {
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
                        cambioFoto = true;
                    } catch (FileNotFoundException e) {
                        bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.photo);
                    }
                }
            }
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.photo);
            cargoFoto = false;
        }
        // Default name is the bird name; loading an entry replaces it below.
        vNomSel.setText(pajaro);
        // Each field comes from its own extra, and missing int or double extras read as 0. A
        // NullPointerException anywhere in this block is caught and ignored, leaving the fields
        // filled up to that point.
        try {
            if (b.getString("nombre") != null) {
                String nombre = b.getString("nombre");
                String presa = b.getString("presa");
                String lance = b.getString("lance");
                String alimentacion = b.getString("alimentacion");
                String clima = b.getString("clima");
                String direccionViento = b.getString("direccionViento");
                int velocidadViento = b.getInt("velocidadViento");
                int id = b.getInt("id");
                int altura = b.getInt("altura");
                int pesoInicial = b.getInt("pesoInicial");
                int pesoFinal = b.getInt("pesoFinal");
                int tiempoVuelo = b.getInt("tiempoVuelo");
                int velocidadPicado = b.getInt("velocidadPicado");
                int temperatura = b.getInt("temperatura");
                int velocidadHorizontal = b.getInt("velocidadHorizontal");
                int barometro = b.getInt("barometro");
                double latitud = b.getDouble("latitud");
                double longitud = b.getDouble("longitud");
                // fecha was set in onCreate, so the stored millisecond timestamp overwrites it in
                // place; a missing "fecha" extra gives 0.
                fecha.setTime(b.getLong("fecha"));
                actual = new DiaVuelo(nombre, bitmap, alimentacion, presa, lance, clima, direccionViento, velocidadViento, velocidadPicado, velocidadHorizontal, temperatura, barometro, altura, id, tiempoVuelo, pesoInicial, pesoFinal, fecha.getTime(), latitud, longitud);

                if (actual != null) {
                    // Splits the stored seconds for the two fields: 135 s gives 135 / 60 = 2 min
                    // and 135 % 60 = 15 s.
                    int min = actual.getTiempoVuelo()/60;
                    int seg = actual.getTiempoVuelo()%60;
                    vNomSel.setText(actual.getNombre());
                    vPIniSel.setText(Integer.toString(actual.getPesoInicial()));
                    vPFinSel.setText(Integer.toString(actual.getPesoFinal()));
                    vAlturaSel.setText(Integer.toString(actual.getAltura()));
                    vMinSel.setText(Integer.toString(min));
                    vSecSel.setText(Integer.toString(seg));
                    vPreySel.setText(actual.getPresa());
                    vComSel.setText(actual.getLance());
                    vFoodSel.setText(actual.getAlimentacion());
                    vIDSel.setText(Integer.toString(actual.getId()));
                    vClimSel.setText(actual.getClima());
                    vDirSel.setText(actual.getDireccionViento());
                    vVelSel.setText(Integer.toString(actual.getVelocidadViento()));
                    vPicaSel.setText(Integer.toString(actual.getVelocidadPicado()));
                    vTempSel.setText(Integer.toString(actual.getTemperatura()));
                    vVelhorSel.setText(Integer.toString(actual.getVelocidadHorizontal()));
                    vBarSel.setText(Integer.toString(actual.getBarometro()));
                    vLatSel.setText(Double.toString(actual.getLatitud()));
                    vLonSel.setText(Double.toString(actual.getLongitud()));
                    if(cargoFoto){
                        addPhoto.setImageBitmap(actual.getImageBitmap());
                    }else{
                        addPhoto.setImageBitmap(bitmap);
                    }
                    // Recomputes the shown date and time from the loaded timestamp as onCreate
                    // does for now, and moves calendar to it so a save without date edits keeps
                    // the original date.
                    calendar.setTime(fecha);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DATE);
                    String dia = diasSemana[calendar.get(Calendar.DAY_OF_WEEK) - 1];
                    fecha = calendar.getTime();
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    this.min = calendar.get(Calendar.MINUTE);
                    vTimeSel.setText(String.format("%02d",hour)+":"+String.format("%02d",this.min));
                    vFechaSel.setText( dia + ", " + day + " / " + (month + 1) + " / " + year);
                }
                // fichero is set only when storage is writable, so only then can a save under a
                // new name delete the old file.
                if (this.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String estado = Environment.getExternalStorageState();
                    boolean sdDisponible = false;
                    boolean sdAccesoEscritura = false;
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
                    if (sdDisponible && sdAccesoEscritura) {
                        File ruta_sd = getExternalFilesDir(null);
                        // Points at the file named in the "fichero" extra, under journals/<pajaro>
                        // in the app's external files directory, as saving writes it.
                        fichero = new File(ruta_sd, "journals"+File.separator+pajaro+File.separator+b.getString("fichero"));
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPermission), Toast.LENGTH_LONG).show();

                    }
                }
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Makes the layout's toolbar the action bar and shows the up arrow, whose clicks reach
     * onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar(){
        toolbar = findViewById(R.id.re_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Inicializa el DrawerLayout y su contenido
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
        // Passes toolbar, so setupToolbar must run before this method, as it does in onCreate.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back: with unsaved changes it asks through dialogExit, otherwise it
        // starts DiarioDiasActivity for the same bird with OpenDrawer true and finishes.
        switch(item.getItemId()) {
            case android.R.id.home:
                if(cambio){
                    dialogExit();
                }else {
                    Intent intent = new Intent(this.getApplicationContext(), DiarioDiasActivity.class);
                    Bundle b = new Bundle();
                    b.putString("pajaro", pajaro);
                    b.putBoolean("OpenDrawer",true);
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Most destinations start their activity and finish this one without checking cambio; the
     * diary item only closes the drawer.
     */
    private void selectDrawerItem(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.drawer_live:
                // In mode 1 live mode needs Bluetooth, so ConfirmDialog asks to turn it on first;
                // mode 2 opens live mode directly.
                if(mode == 1) {
                    if (!bluetooth.isBluetoothEnabled()) {
                        ConfirmDialog();
                    } else {
                        Intent intent = new Intent(this.getApplicationContext(), LiveMode.class);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    Intent intent = new Intent(this.getApplicationContext(), LiveMode.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.drawer_recorded:
                Intent intent2 = new Intent(this.getApplicationContext(), TrainingMode.class);
                startActivity(intent2);
                finish();
                break;
            case R.id.drawer_diary:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.drawer_info:
                Intent intent3 = new Intent(this.getApplicationContext(), Info.class);
                startActivity(intent3);
                finish();
                break;
            case R.id.drawer_backup:
                Intent intent5 = new Intent(this.getApplicationContext(), BackupActivity.class);
                startActivity(intent5);
                finish();
                break;
            case R.id.drawer_user:
                Intent intent6 = new Intent(this.getApplicationContext(), MainActivity.class);
                startActivity(intent6);
                finish();
                break;
            case R.id.drawer_settings:
                Intent intent4 = new Intent(this.getApplicationContext(), Settings.class);
                startActivity(intent4);
                finish();
                break;
            // Any other item id falls back to MainActivity.
            default:
                Intent intent7 = new Intent(this.getApplicationContext(), MainActivity.class);
                startActivity(intent7);
                finish();
                break;
        }
    }
    /**
     * Three-way prompt: yes saves through the save button's click handler and then leaves, no
     * leaves without saving, and keepApp only dismisses the dialog.
     */
    public void dialogExit(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setTitle("Exit")
                        .setMessage(R.string.leaveDiaryMode)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // performClick runs the save handler directly, so the file is
                                // written before the diary activity is started.
                                vSaveButton.performClick();
                                Intent intent = new Intent(getApplicationContext(), DiarioDiasActivity.class);
                                Bundle b = new Bundle();
                                b.putString("pajaro", pajaro);
                                b.putBoolean("OpenDrawer",true);
                                intent.putExtras(b);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getApplicationContext(), DiarioDiasActivity.class);
                                Bundle b = new Bundle();
                                b.putString("pajaro", pajaro);
                                b.putBoolean("OpenDrawer",true);
                                intent.putExtras(b);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.keepApp, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });

        builder.show();
    }
    @Override
    public void onBackPressed(){
        // Replaces the default back action: instead of only closing, it starts DiarioDiasActivity
        // for the same bird and finishes, asking first when there are unsaved changes.
        if(cambio){
            dialogExit();
        }else {
            Intent intent = new Intent(this.getApplicationContext(), DiarioDiasActivity.class);
            Bundle b = new Bundle();
            b.putString("pajaro", pajaro);
            b.putBoolean("OpenDrawer",true);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Yes turns Bluetooth on and starts live mode while leaving this activity running, unlike the
     * drawer path, which finishes it; No does nothing.
     */
    public void ConfirmDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setTitle("Bluetooth")
                        .setMessage(this.getResources().getString(R.string.askBluetooth))
                        .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                bluetooth.enable();
                                Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(this.getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

        builder.show();
    }

    /**
     * Shared by every form field: any text change, including those made by setText in the focus
     * and picker callbacks, marks the entry changed and enables saving.
     */
    private TextWatcher changeText = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            cambio = true;
            vSaveButton.setEnabled(true);
        }
    };

    /* Recibe el identificador del diálogo. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each dialog once per id and reuses it, so a picker starts from the
        // hour, min, year, month and day values at its first use.
        switch (id) {
            case 1:
                return new TimePickerDialog(this, timePickerListener, hour, min, true);
            case 2:
                return new DatePickerDialog(this, datePickerListener, year, month, day);
        }
        // Any other id yields no dialog.
        return null;
    }

    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
        // Writes the chosen time into calendar together with the current day, month and year, so
        // calendar and fecha match both pickers; setting vTimeSel fires changeText.
        hour = selectedHour;
        min = selectedMinute;
        calendar.set(Calendar.YEAR,year);
        calendar.set(Calendar.MONTH,month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,min);
        fecha = calendar.getTime();

// Mostrem l'hora a través de l'objecte TextView.
        vTimeSel.setText(
                new StringBuilder()
                        .append(String.format("%02d",hour)).append(":")
                        .append(String.format("%02d",min)));
    }
    };

    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
               public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
//Obtenim el dia de la setmana i dia, mes, any.
                   day = selectedDay;
                   month = selectedMonth;
                   year = selectedYear;
                   calendar.set(Calendar.YEAR,year);
                   calendar.set(Calendar.MONTH,month);
                   calendar.set(Calendar.DATE, day);
                   calendar.set(Calendar.HOUR_OF_DAY,hour);
                   calendar.set(Calendar.MINUTE,min);
                   fecha = calendar.getTime();
                   // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Saturday reads
                   // diasSemana[6].
                   String dia = diasSemana[calendar.get(Calendar.DAY_OF_WEEK)-1];

                   vFechaSel.setText( dia + ", " + day + " / " + (month + 1) + " / " + year);
               }
           };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only PICK_IMAGE_ID results are handled; results with other request codes are handed to
        // super.
        switch (requestCode) {
            case PICK_IMAGE_ID:
                Pair<Bitmap,Boolean> par = ImagePicker.getImageFromResult(this, resultCode, data);
                // A null bitmap, as when the pick is cancelled, leaves the current photo, the
                // flags and the save button unchanged.
                if(par.first != null) {
                    // set bitmap to your ImageView
                    bitmap = par.first;
                    // Decides whether the next save also writes a JPEG copy of the photo.
                    camera = par.second;
                    addPhoto.setImageBitmap(bitmap);
                    cambioFoto = true;
                    cambio = true;
                    vSaveButton.setEnabled(true);

                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    /** The number typed in the field; empty or unfinished text ("", "-", ".") counts as 0. */
    private static double numero(EditText campo) {
        try {
            // Text such as "12.7" gives 12.7, which callers casting to int turn into 12; "1e3"
            // also parses, giving 1000, and surrounding spaces are ignored.
            return Double.parseDouble(campo.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stores the fix and writes it into the text fields; those fields fire changeText and are what
     * the save reads.
     */
    public void setLatLng(Location location) {
        this.latitud = location.getLatitude();
        this.longitud = location.getLongitude();
        this.vLatSel.setText(Double.toString(latitud));
        this.vLonSel.setText(Double.toString(longitud));
    }
}
