/*
 * Runs one backup-related job off the UI thread, chosen by an integer code: copy the default Realm
 * database to the public Documents folder or to a content Uri, restore it by copying bytes into
 * the app's files directory, prepare a timestamped copy for sharing, or regenerate a text file for
 * each session. doInBackground dispatches on operacion, and each job leaves a user-facing message
 * in msg. On the UI thread, onPostExecute closes a Realm and reports through the BackupActivity's
 * progress views, a toast, a share popup or a restart dialog. The progreso and textoProgreso
 * fields carry progress from the worker to onProgressUpdate on each publishProgress call.
 */
package com.galsavel.myflight4.Backup;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.BackupActivity;
import com.galsavel.myflight4.R;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CopiaSeguridad extends AsyncTask<Void, Void, Void> {


    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String TAG = "CopiaSeguridad";

    /**
     * Operation code: 0 restores from Documents, 1 backs up to Documents, 2 regenerates text
     * files, 3 prepares a shareable copy, 4 backs up to uri and 5 restores from uri. Code 99 runs
     * nothing in the background and is only handled in onPostExecute.
     */
    private int operacion;
    /**
     * Result text shown by onPostExecute; each job sets it on the paths it handles, and share
     * leaves it null if writing the copy fails.
     */
    private String msg;
    /**
     * Set only by share and handed to showPopup when the operation is 3.
     */
    private File fileToSend;

    private BackupActivity activity;

    /**
     * Opened in doInBackground for codes 1 to 4; restore codes 0 and 5 leave it unset, so the
     * database file is overwritten without this task holding it open.
     */
    private Realm realm;

    /**
     * Percentage from 0 to 100, raised in whole steps by generarFicheros and read by
     * onProgressUpdate.
     */
    private int progreso;
    private String textoProgreso;


    /**
     * Public Documents directory: backups write both the fixed-name file and timestamped copies
     * here, and restore reads the fixed-name file from here.
     */
    private File EXPORT_REALM_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

    /**
     * Fixed backup name; every backup replaces this file and restore reads it back.
     */
    private String EXPORT_REALM_FILE_NAME = "myFlightV2Backup.realm";

    /**
     * Restores write under this name inside getFilesDir(), which is where Realm's default
     * configuration keeps its database file.
     */
    private String IMPORT_REALM_FILE_NAME = Realm.DEFAULT_REALM_NAME;

    /**
     * Content Uri read or written by codes 4 and 5; the two-argument constructor leaves it null.
     */
    private Uri uri;

    public CopiaSeguridad(BackupActivity activity, int operacion) {
        this.activity = activity;
        this.operacion = operacion;
    }
    public CopiaSeguridad(BackupActivity activity, int operacion, Uri uri) {
        this.activity = activity;
        this.operacion = operacion;
        this.uri = uri;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Realm instances are confined to the thread that opened them, so the field is reassigned
        // to a UI-thread instance before closing instead of closing the worker's instance here.
        realm = this.getRealm();

        try {
            realm.close();
        } catch (NullPointerException e) {
            if (realm != null) {
                realm.close();
            }
        }

        // Share: hide progress and let the activity offer the prepared file together with the
        // message.
        if (operacion==3){
            activity.getProgressBarBackup().setVisibility(View.GONE);
            activity.getProgressText().setVisibility(View.GONE);
            activity.getProgressText().setText("Finish.");

            activity.showPopup(fileToSend,msg);
        }
        else if (operacion==99){
            // Code 99 only hides progress, clears the activity's loading flag and shows the
            // message.
            activity.getProgressBarBackup().setVisibility(View.GONE);
            activity.getProgressText().setVisibility(View.GONE);
            activity.setEstadoCarga(false);
            Toast toast1 = Toast.makeText(activity.getApplicationContext(),
                    msg, Toast.LENGTH_LONG);

            toast1.show();
        }
        else {
            // Every other code, including 2 and unknown codes, shows the message and then a dialog
            // whose Yes button restarts the app.
            activity.getProgressBarBackup().setVisibility(View.GONE);
            activity.getProgressText().setVisibility(View.GONE);
            activity.getProgressText().setText("Finish.");

            Toast toast1 = Toast.makeText(activity.getApplicationContext(),
                    msg, Toast.LENGTH_LONG);

            toast1.show();

            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(activity);

            alert.setTitle(activity.getResources().getString(R.string.finish));
            alert.setMessage(activity.getResources().getString(R.string.finishbody));
            alert.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                                // Launch intent of this same package, used to bring the app back
                                // after the process is killed.
                                Intent i = activity.getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );

                                AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                                // Schedules that launch for the current time through AlarmManager,
                                // so it fires once this process is gone; PendingIntent requires an
                                // explicit mutability flag on recent Android versions.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis(),
                                        PendingIntent.getActivity(activity.getBaseContext(), 0, i,
                                                activity.getIntent().getFlags() | PendingIntent.FLAG_IMMUTABLE));
                                // Killing the process drops every open Realm and all in-memory
                                // state, so the next start reads the database file as it now is on
                                // disk.
                                android.os.Process.killProcess(android.os.Process.myPid());//Restart the app

                }
            });


            alert.show();
        }

    }



    @Override
    protected Void doInBackground(Void... params) {

        // Runs on a worker thread; only codes 1 to 4 open a Realm before their job, because those
        // jobs read through the realm field.
        switch (operacion){
            case 0:
                this.restore(activity.getApplicationContext());
                break;
            case 1:
                realm = this.getRealm();
                this.backup(activity.getApplicationContext());
                break;
            case 2:
                realm = this.getRealm();
                this.generarFicheros();
                break;
            case 3:
                realm = this.getRealm();
                this.share(activity.getApplicationContext());
                break;
            case 4:
                realm = this.getRealm();
                Log.w("Backup","BackupToFile");
                this.backupToFile(activity.getApplicationContext());
                break;
            case 5:
                this.restoreFromFile(activity.getApplicationContext());
                break;
            default:
                break;
        }


        return null;
    }


    /**
     * Returns the default Realm; if the schema needs a migration, the whole default database file
     * is deleted and opened again empty, so stored data is lost in that case. Any failure of that
     * retry propagates to the caller.
     */
    public Realm getRealm() {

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
     * Writes a copy named "MyFlight-" plus Date.toString() and the ".realm" suffix into Documents,
     * then records it for the share popup; on failure it only prints the stack trace.
     */
    private void share(Context contexto){

        try {

            File exportRealmFile2 = new File(EXPORT_REALM_PATH, "MyFlight-" + Calendar.getInstance().getTime().toString()+".realm" );

            realm.writeCopyTo(exportRealmFile2);

            fileToSend = exportRealmFile2;

            msg = activity.getResources().getString(R.string.preparedBackup);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes two copies of the open Realm: the fixed-name file, then a timestamped one. Each
     * target is deleted first because Realm's writeCopyTo refuses to overwrite an existing file. A
     * failure sets the "sorry" message with the fixed path and returns early, so the success
     * suffix is not appended.
     */
    public void backup(Context contexto){
        Log.d(TAG, "Realm DB Path = "+ realm.getPath());
        try {
            EXPORT_REALM_PATH.mkdirs();
            File exportRealmFile = new File(EXPORT_REALM_PATH, EXPORT_REALM_FILE_NAME );
            exportRealmFile.delete();

            realm.writeCopyTo(exportRealmFile);

            File exportRealmFile2 = new File(EXPORT_REALM_PATH, "MyFlight-" + Calendar.getInstance().getTime().toString()+".realm" );
            exportRealmFile2.delete();

            realm.writeCopyTo(exportRealmFile2);

            msg = activity.getResources().getString(R.string.savedBackup);

        } catch (Exception e) {
            e.printStackTrace();
            msg = activity.getResources().getString(R.string.sorry) + ": " + EXPORT_REALM_PATH + "/" + EXPORT_REALM_FILE_NAME;
            return;
        }

        // Success message is savedBackup, then backupInto, then the fixed backup path.
        msg += activity.getResources().getString(R.string.backupInto) + EXPORT_REALM_PATH +"/"+EXPORT_REALM_FILE_NAME;
        Log.d(TAG, msg);
    }

    /**
     * Writes the Realm to the fixed-name CustomFile, copies whatever bytes getSerialData() returns
     * from it into the caller's Uri, then writes a timestamped copy in Documents. Any exception,
     * including a null uri reaching uri.getPath(), ends in the "sorry" message naming the Uri.
     */
    public void backupToFile(Context contexto){
        Log.d(TAG, "Realm DB Path = "+ realm.getPath());
        try {
            EXPORT_REALM_PATH.mkdirs();
            CustomFile exportRealmFile = new CustomFile(EXPORT_REALM_PATH, EXPORT_REALM_FILE_NAME );

            Log.w("Directorio File",uri.getPath());

            Log.w("Directorio File",exportRealmFile.getAbsolutePath());
            // Deletion result is only logged; writeCopyTo below fails if the file is still there.
            Log.w("Directorio File",Boolean.toString(exportRealmFile.delete()));

            realm.writeCopyTo(exportRealmFile);

            OutputStream os = activity.getContentResolver().openOutputStream(uri);
            os.write(exportRealmFile.getSerialData());
            os.close();

            File exportRealmFile2 = new File(EXPORT_REALM_PATH, "MyFlight-" + Calendar.getInstance().getTime().toString()+".realm" );
            exportRealmFile2.delete();

            realm.writeCopyTo(exportRealmFile2);


            msg = activity.getResources().getString(R.string.savedBackup);

        } catch (Exception e) {
            Log.w("error backup", e);
            msg = activity.getResources().getString(R.string.sorry) + ": " + uri;
            return;
        }

        // On success the message names the Documents path, even though the data also went to the
        // Uri.
        msg += activity.getResources().getString(R.string.backupInto) + EXPORT_REALM_PATH +"/"+EXPORT_REALM_FILE_NAME;
        Log.d(TAG, msg);
    }


    /**
     * Copies the fixed-name backup from Documents over the app's default database file; the
     * message depends only on whether the copy returned a path.
     */
    public void restore(Context contexto){
        String restoreFilePath = EXPORT_REALM_PATH + "/" + EXPORT_REALM_FILE_NAME;
        Log.d(TAG, "oldFilePath = "+ restoreFilePath);

        if (copyBundledRealmFile(restoreFilePath, IMPORT_REALM_FILE_NAME) != null) {

            msg = activity.getResources().getString(R.string.restoredBackup);

        } else {
            msg = activity.getResources().getString(R.string.sorry) + ": " + restoreFilePath;
        }

        Log.d(TAG, "Data restore is done");
    }

    /**
     * The Documents path is only logged: the copy helper reads from uri, and on success it sets
     * the message itself.
     */
    public void restoreFromFile(Context contexto){
        String restoreFilePath = EXPORT_REALM_PATH + "/" + EXPORT_REALM_FILE_NAME;
        Log.d(TAG, "oldFilePath = "+ restoreFilePath);

        if (copyBundledRealmFileFromFile(restoreFilePath, IMPORT_REALM_FILE_NAME) != null) {

            Log.d(TAG, "Data restore is done");
        } else {
            msg = activity.getResources().getString(R.string.sorry) + ": " + uri;
        }
    }

    /**
     * Byte-for-byte copy from oldFilePath into getFilesDir()/outFileName using a 1024-byte buffer;
     * for example, a 2500-byte file is written as 1024, 1024 and 452 bytes. It returns the
     * target's absolute path, or null after any IOException, such as a missing source file.
     */
    private String copyBundledRealmFile(String oldFilePath, String outFileName) {

        try {
            File file = new File(activity.getApplicationContext().getFilesDir(), outFileName);

            Uri selectedUri = Uri.fromFile(file);
            String fileExtension
                    = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
            String mimeType
                    = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

            FileInputStream inputStream = new FileInputStream(new File(oldFilePath));

            FileOutputStream outputStream = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int bytesRead;
            // Stops when read returns -1 at end of stream.
            while ((bytesRead = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, bytesRead);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same buffered copy, but the source is the content stream opened from uri; oldFilePath is not
     * read. On success it also sets the restored message, and on IOException it returns null.
     */
    private String copyBundledRealmFileFromFile(String oldFilePath, String outFileName) {

        try {
            File file = new File(activity.getApplicationContext().getFilesDir(), outFileName);

            Uri selectedUri = Uri.fromFile(file);
            InputStream is = activity.getContentResolver().openInputStream(uri);
            // Deleting and recreating leaves an empty target before the bytes are written.
            if (file.exists()){
                file.delete();
            }
            if (!file.exists()){
                file.createNewFile();
            }

            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getLastPathSegment());
            String mimeType
                    = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

            FileOutputStream outputStream = new FileOutputStream(file);


            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buf)) > 0) {
                outputStream.write(buf, 0, bytesRead);
            }
            outputStream.close();
            is.close();
            msg = activity.getResources().getString(R.string.restoredBackup);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String dbPath() {
        return realm.getPath();
    }



    /**
     * For each stored session, turns its recorded frames into numbered text lines and writes them
     * to <id>.txt in the app-specific external files directory, publishing progress after each
     * file. Sessions whose write fails are logged and do not advance the counter.
     */
    private void generarFicheros(){


        RealmResults<bdSession> resBdSession = realm.where(bdSession.class).findAll();
        // Integer step per session: 3 sessions give 33 each, so the bar ends at 99. With no
        // sessions the step is 0, which avoids dividing by zero.
        int valorPaso = resBdSession.isEmpty() ? 0 : 100 / resBdSession.size();
        int contador = 0;
        this.progreso = 0;

        Iterator<bdSession> iter = resBdSession.iterator();

        while ( iter.hasNext()) {

            bdSession insertar = iter.next();

            Ficheros fich = new Ficheros();

            String estado = Environment.getExternalStorageState();

            boolean sdDisponible;
            boolean sdAccesoEscritura;
            boolean sdAccesoEscrituraCopia;

            if (estado.equals(Environment.MEDIA_MOUNTED)) {
                // Tenemos SD con permisos de lectura y escritura
                sdDisponible = true;
                sdAccesoEscritura = true;
                sdAccesoEscrituraCopia = true;
            } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                // Tenemos SD con permisos de sólo lectura
                sdDisponible = true;
                sdAccesoEscritura = false;
                sdAccesoEscrituraCopia = false;
            } else {
                // No tenemos SD
                sdDisponible = false;
                sdAccesoEscritura = false;
                sdAccesoEscrituraCopia = false;
            }

            // Only MEDIA_MOUNTED allows writing; read-only or absent storage skips the session
            // silently.
            if (sdAccesoEscritura && sdAccesoEscrituraCopia) {
                try {

                    String kmlData = "";
                    String kmlDataCero = "";


                    ArrayList<String> txtData = new ArrayList<>();
                    String graficaname = insertar.getId() + ".txt";
                    String filename = insertar.getId() + ".kml";

                    File ruta_sd = activity.getExternalFilesDir(null);
                    File graficaFile = new File(activity.getExternalFilesDir(null), graficaname);
                    File f = new File(ruta_sd, filename);

                    String cabecera = "";

                    int contadorTXT = 1;

                    RealmList<bdString> tramas = insertar.getTramasBL();


                    String reloj = "";
                    int minuto = 0;
                    int segundo = 1;

                    Iterator<bdPunto> iterPunto = insertar.getPuntos().iterator();

                    while (iterPunto.hasNext()){
                        bdPunto puntobd = iterPunto.next();
                        kmlData += (puntobd.getLon() + "," + puntobd.getLat() + "," + (puntobd.getAltura() - insertar.getOffsetAltura()) + " ");
                        kmlDataCero += (puntobd.getLon() + "," + puntobd.getLat() + "," + 0 + " ");
                    }

                    // Each frame's name is a comma-separated record read into a 40-slot array;
                    // unused slots stay null and print as "null". A record with more than 40
                    // fields throws, and the outer catch skips that session.
                    for (int i = 0; i < tramas.size(); i++)
                    {
                        String[] btdata = new String[40];

                        String name = tramas.get(i).getName();

                        StringTokenizer tokenizer = new StringTokenizer(name, ",");

                        int nElem = tokenizer.countTokens();

                        for (int j = 0; j < nElem; j++) {
                            btdata[j] = tokenizer.nextToken();
                        }

                        // Clock starts at 00:01 and advances one second per frame: frame 59 gets
                        // 00:59, and frame 60 rolls over to 01:00.
                        if (segundo >= 60) {
                            minuto++;
                            segundo = 0;
                        }

                        // Header takes fields 3 and 4 of the first frame only and becomes the
                        // first text line.
                        if (cabecera.isEmpty()) {

                            cabecera += btdata[3] + "," + btdata[4] + ",";
                            txtData.add(cabecera+"\r\n");
                        }

                        reloj = String.format("%02d", minuto) + ":" + String.format("%02d", segundo);

                        // Each frame yields five consecutively numbered lines: four from field
                        // groups 17–21, 22–26, 27–31 and 32–36, then one from fields 3–8, 11, 10,
                        // 9 and 17. Frame 1 therefore uses numbers 1–5 and frame 2 uses 6–10.
                        txtData.add(btdata[0] + " " + String.valueOf(contadorTXT) + " " + btdata[17] +"º" + " " + btdata[18]+"m" + " " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + reloj + " \r\n" );
                        contadorTXT++;

                        txtData.add(btdata[0] + " " + String.valueOf(contadorTXT) + " " + btdata[22] +"º" + " " + btdata[23]+"m" + " " + btdata[24] + " " + btdata[25] + " " + btdata[26] + " " + reloj + " \r\n" );
                        contadorTXT++;

                        txtData.add(btdata[0] + " " + String.valueOf(contadorTXT) + " " + btdata[27] +"º" + " " + btdata[28]+"m" + " " + btdata[29] + " " + btdata[30] + " " + btdata[31] + " " + reloj + " \r\n" );
                        contadorTXT++;

                        txtData.add(btdata[0] + " " + String.valueOf(contadorTXT) + " " + btdata[32] +"º" + " " + btdata[33]+"m" + " " + btdata[34] + " " + btdata[35] + " " + btdata[36] + " " + reloj + " \r\n" );
                        contadorTXT++;

                        txtData.add(btdata[0] + " " + String.valueOf(contadorTXT) + " " + btdata[3] + "," + btdata[4] + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + btdata[11] +","+ btdata[10]+","+btdata[9] + "," + btdata[17] + ",x\r\n" );
                        contadorTXT++;

                        segundo++;

                    }

                    // The file is overwritten: first the two fixed blocks from Ficheros, then
                    // every line in order.
                    FileOutputStream stream = new FileOutputStream(graficaFile);
                    OutputStreamWriter gout = new OutputStreamWriter(stream);

                    gout.write(fich.getTxt1());
                    gout.write(fich.getTxt2());

                    //escribir ficheros
                    for (int i = 0 ; i < txtData.size() ; i++) {
                        gout.write(txtData.get(i));
                    }

                    gout.close();

                    contador++;
                    progreso += valorPaso;
                    // Progress moves only after a file is written; the text shows the session name
                    // and the count, for example 2/3.
                    textoProgreso = activity.getResources().getString(R.string.generateFile) + insertar.getNombre() + ", " + contador+"/"+resBdSession.size();
                    publishProgress();
                    Log.w("Backup", "Fichero regenerado");
                } catch (Exception ex) {
                    Log.e("Ficheros", "Error al escribir fichero a tarjeta SD" + ex.getMessage());
                }
            }
        }

        msg = activity.getResources().getString(R.string.finish);
    }


    @Deprecated
    private void generarFicherosOld(){


        Realm realm = Realm.getDefaultInstance();
        RealmResults<bdSession> resBdSession = realm.where(bdSession.class).findAll();
        int valorPaso = 100 / resBdSession.size();
        int contador = 0;
        this.progreso = 0;

        for (bdSession insertar : resBdSession) {

            Ficheros fich = new Ficheros();

            String estado = Environment.getExternalStorageState();

            boolean sdDisponible;
            boolean sdAccesoEscritura;
            boolean sdAccesoEscrituraCopia;

            if (estado.equals(Environment.MEDIA_MOUNTED)) {
                // Tenemos SD con permisos de lectura y escritura
                sdDisponible = true;
                sdAccesoEscritura = true;
                sdAccesoEscrituraCopia = true;
            } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                // Tenemos SD con permisos de sólo lectura
                sdDisponible = true;
                sdAccesoEscritura = false;
                sdAccesoEscrituraCopia = false;
            } else {
                // No tenemos SD
                sdDisponible = false;
                sdAccesoEscritura = false;
                sdAccesoEscrituraCopia = false;
            }

            if (sdAccesoEscritura && sdAccesoEscrituraCopia) {
                try {


                    String kmlData = "";
                    String kmlDataCero = "";
                    String txtData = "";
                    String graficaname = insertar.getId() + ".txt";
                    String filename = insertar.getId() + ".kml";

                    File ruta_sd = activity.getExternalFilesDir(null);
                    File graficaFile = new File(activity.getExternalFilesDir(null), graficaname);
                    File f = new File(ruta_sd, filename);

                    OutputStreamWriter fout=new OutputStreamWriter(new FileOutputStream(f));

                    fout.write(fich.getKml1());
                    fout.write(""+insertar.getId());
                    fout.write(fich.getKml2());
                    fout.write(""+insertar.getId());
                    fout.write(fich.getKml3());


                    String cabecera = "";

                    int contadorTXT = 1;


                    for (bdPunto puntobd : insertar.getPuntos()) {
                        // Track coordinates are lon,lat,alt with the session's altitude offset
                        // subtracted; the second string repeats the points at altitude 0.
                        kmlData+=(puntobd.getLon()+","+puntobd.getLat()+","+(puntobd.getAltura()-insertar.getOffsetAltura())+" ");
                        kmlDataCero+=(puntobd.getLon()+","+puntobd.getLat()+","+0+" ");

                        // Each point needs at least 4 '_'-separated altitudes and 12 '-'-separated
                        // sensor values, or the indexing below throws and the session is skipped.
                        String[] alturas = puntobd.getmAlturas().split("_");
                        String[] sensores = puntobd.getmSensores().split("-");

                        DateFormat formatFecha = new SimpleDateFormat("ddMMyy");
                        DateFormat formatHora = new SimpleDateFormat("hhmmss");

                        Calendar fechaPunto = Calendar.getInstance();
                        // Timestamp is the session date plus contadorTXT seconds; contadorTXT
                        // grows by 5 per point, so the first point is 1 second in and the next is
                        // 6. The "hh" pattern gives 12-hour time.
                        fechaPunto.setTimeInMillis( insertar.getFecha().getTime());

                        fechaPunto.add(Calendar.SECOND,contadorTXT);

                        Date fechaInsertar = fechaPunto.getTime();

                        DecimalFormat df = new DecimalFormat("#.####");

                        String fecha = formatFecha.format(fechaInsertar);
                        String hora = formatHora.format(fechaInsertar);

                        if (cabecera.isEmpty()){
                            cabecera += fecha+","+hora+",";
                        }

                        String latitud = "";
                        double latitudN = puntobd.getLat();
                        double longitudN = puntobd.getLon();
                        String simLat = "";
                        String simLng = "";

                        //calculo lat

                        int d1 = (int) latitudN;
                        // Builds the latitude text by joining whole degrees, (fraction × 100) × 60
                        // / 100 in integer arithmetic, and the decimals of the remainder. For
                        // 40.5: degrees 40, minutes 50 × 60 / 100 = 30, remainder 0 formats as "0"
                        // and loses its first character, so "4030" becomes "4030.0000".
                        int dp1 = Math.abs(d1);

                        int md1 = (int)((latitudN%1) * 100);
                        double ssDouble = ((((latitudN%1) * 100) - md1) *60)/100;
                        String mdp1 = Integer.toString(Math.abs((int)((latitudN%1) * 100 )* 60/100));
                        String ssDoublep1 = df.format(Math.abs(ssDouble));
                        ssDoublep1 = ssDoublep1.replace(",",".");

                        DecimalFormat dfLat = new DecimalFormat("0000.0000");
                        latitud = dfLat.format(Float.parseFloat( dp1 + mdp1 + ssDoublep1.substring(1) )).replace(",",".");

                        // Zero counts as north; the same rule makes zero longitude east.
                        if (latitudN >= 0){
                            simLat = "N";
                        }
                        else{
                            simLat = "S";
                        }
                        //fin calculo lat

                        //calculo lng
                        int d2 = (int) longitudN;
                        // Same conversion for longitude, padded to five integer digits, so 3.5
                        // becomes "00330.0000".
                        int dp2 = Math.abs(d2);

                        int md2 = (int)((longitudN%1) * 100);
                        double ssDouble2 = ((((longitudN%1) * 100) - md2) *60)/100;
                        String mdp2 = Integer.toString(Math.abs((int)((longitudN%1) * 100 )* 60/100));
                        DecimalFormat df2 = new DecimalFormat("#.####");
                        String ssDoublep2 = df2.format(Math.abs(ssDouble2));
                        ssDoublep2 = ssDoublep2.replace(",",".");

                        DecimalFormat dfLng = new DecimalFormat("00000.0000");
                        String longitud = dfLng.format(Float.parseFloat( dp2 + mdp2 + ssDoublep2.substring(1)  )).replace(",",".");
                        //fin calculo lng

                       if (longitudN >= 0){
                            simLng = "E";
                        }
                        else{
                            simLng = "W";
                        }


                        // Each point yields five consecutively numbered lines: one per altitude
                        // with its sensor triple and the point's time, then a position line with
                        // date, time, latitude, longitude and altitude.
                        txtData+=insertar.getIdRTS()+" "+contadorTXT+" 0º "+alturas[0]+"m "+sensores[0]+" "+sensores[1]+" "+sensores[2]+" "+puntobd.getTiempo()+" \r\n";
                        contadorTXT++;
                        txtData+=insertar.getIdRTS()+" "+contadorTXT+" 0º "+alturas[1]+"m "+sensores[3]+" "+sensores[4]+" "+sensores[5]+" "+puntobd.getTiempo()+" \r\n";
                        contadorTXT++;
                        txtData+=insertar.getIdRTS()+" "+contadorTXT+" 0º "+alturas[2]+"m "+sensores[6]+" "+sensores[7]+" "+sensores[8]+" "+puntobd.getTiempo()+" \r\n";
                        contadorTXT++;
                        txtData+=insertar.getIdRTS()+" "+contadorTXT+" 0º "+alturas[3]+"m "+sensores[9]+" "+sensores[10]+" "+sensores[11]+" "+puntobd.getTiempo()+" \r\n";
                        contadorTXT++;
                        txtData+=insertar.getIdRTS()+" "+contadorTXT+" "+fecha+","+hora+","+latitud+","+simLat+","+longitud+","+simLng+","+puntobd.getAltura()+",,,x \r\n";
                        contadorTXT++;
                    }

                    // Header is prepended once, after all lines are built.
                    txtData=cabecera+"\r\n"+txtData;

                    fout.write(kmlData);
                    fout.write(fich.getKml4());
                    fout.write(kmlDataCero);
                    fout.write(fich.getKml5());

                    // The altitude label gets the maximum altitude both plus and minus the
                    // absolute offset; the dive label gets its position, speed and altitude.
                    fout.write(fich.getEtiquetaAltura(new LatLng(insertar.getLatMaxAltura(), insertar.getLonMaxAltura())
                            , insertar.getMaxAltura() + Math.abs(insertar.getOffsetAltura())
                            , insertar.getFormato() ,insertar.getMaxAltura() - Math.abs(insertar.getOffsetAltura())));
                    fout.write( fich.getEtiquetaStoop(new LatLng(insertar.getLatMaxStoop(), insertar.getLonMaxStoop())
                            , insertar.getMaxStoopSpeed()
                            , insertar.getAlturaMaxStoop()
                            , insertar.getFormato()) );
                    fout.write(fich.getKml6());




                    fout.close();


                    OutputStreamWriter gout=new OutputStreamWriter(new FileOutputStream(graficaFile));

                    gout.write(fich.getTxt1());
                    gout.write(fich.getTxt2());

                    gout.write(txtData);
                    gout.close();

                    contador++;
                    progreso += valorPaso;
                    textoProgreso = "File generate " + insertar.getNombre() + ", " + contador+"/"+resBdSession.size();
                    publishProgress();
                    Log.w("Backup", "Fichero regenerado");
                } catch (Exception ex) {
                    Log.e("Ficheros", "Error al escribir fichero a tarjeta SD" + ex.getMessage());
                }
            }
        }
    }


    /**
     * Runs on the UI thread after each publishProgress and copies the shared fields into the
     * activity's views.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        activity.getProgressText().setText(textoProgreso);
        activity.getProgressBarBackup().setProgress(progreso);
    }
}
