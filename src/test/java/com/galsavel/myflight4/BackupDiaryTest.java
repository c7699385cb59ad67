/*
 * Robolectric tests that drive the backup screen and the diary screens by clicking their views,
 * then check toasts, dialogs, started intents, the stored sessions and the files on the emulated
 * storage. Sessions are stored through TestSupport.storeSession before a screen is built, so each
 * screen reads them on setup. A backup operation disables btnBackup while it works and enables it
 * again at the end. The run and pick helpers wait on that, so every check after them sees the
 * finished result. The diary tests create and read the per-bird folders under journals in the
 * app's external files directory.
 */
package com.galsavel.myflight4;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsavel.myflight4.Backup.Ficheros;
import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.Class.DiaVuelo;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import static com.galsavel.myflight4.TestSupport.frame;
import static com.galsavel.myflight4.TestSupport.idle;
import static com.galsavel.myflight4.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup screen and the diary, then the rules of restore, the TXT regeneration and the diary's files.
 * LEGACY graphics: the diary's photos are decoded without Robolectric's native graphics library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BackupDiaryTest {
    /**
     * Two frames one second apart, at 120000 and 120001, with last arguments 650 and 700. The 700
     * of the second frame comes back as "700m" in the regenerated TXT.
     */
    private static final String[] VUELO = {frame(1, "120000", 40.45, -3.70, 650), frame(2, "120001", 40.451, -3.701, 700)};

    /**
     * Runs before every test, so each screen finds mounted storage and granted permissions
     * whatever order the tests run in.
     */
    @Before
    public void host() {
        // With storage reported as mounted, the code under test writes to the public Documents
        // folder and to the external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granting these up front lets the screens pass their permission checks without a
        // permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // ---- Backup ----

    private static BackupActivity backupScreen() {
        // setup() takes the activity through create, start and resume, so its buttons are laid out
        // and clickable.
        return Robolectric.buildActivity(BackupActivity.class).setup().get();
    }

    /** Clicks an operation's button and waits until CopiaSeguridad has finished (buttons back on). */
    private static void run(BackupActivity b, int boton) throws InterruptedException {
        // A click on any operation button starts that operation, not only a click on btnBackup;
        // btnBackup serves as the busy flag for all of them.
        b.findViewById(boton).performClick();
        // Checked right after the click: the buttons must already be off before the background
        // work ends, or the wait below could pass before anything ran.
        assertFalse(b.findViewById(R.id.btnBackup).isEnabled());
        // Polls for up to 5000 ms; an operation that never re-enables its buttons fails here.
        assertTrue(waitFor(() -> b.findViewById(R.id.btnBackup).isEnabled(), 5000));
    }

    /** Picks the document the screen asks for with that action: the picker answers with the Uri. */
    private static void pick(BackupActivity b, int boton, String action, Uri uri) throws InterruptedException {
        b.findViewById(boton).performClick();
        // The click must start exactly one activity with the expected action, such as
        // ACTION_CREATE_DOCUMENT or ACTION_OPEN_DOCUMENT.
        Intent pedido = shadowOf(b).getNextStartedActivity();
        assertEquals(action, pedido.getAction());
        // Delivers RESULT_OK with the Uri as data, as a document picker answers, and this resumes
        // the operation with that Uri.
        shadowOf(b).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(waitFor(() -> b.findViewById(R.id.btnBackup).isEnabled(), 5000));
    }

    /** The names the recorded-flights screen lists, sorted. */
    private static List<String> listed() {
        // A new TrainingMode is built on each call, so its list reflects what is stored now, after
        // any restore.
        ListAdapter a = ((ListView) Robolectric.buildActivity(TrainingMode.class).setup().get()
                .findViewById(R.id.listViewVuelos)).getAdapter();
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) nombres.add(((bdSession) a.getItem(i)).getNombre());
        // Sorting makes the comparison independent of the order the screen lists in.
        Collections.sort(nombres);
        return nombres;
    }

    private static File docs(String nombre) {
        // The public Documents folder is where the fixed backup name myFlightV2Backup.realm and
        // the shared copies are written.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), nombre);
    }

    private static String txt(File f) throws Exception {
        // "º" as the platform charset wrote and reads it.
        return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset()).replace("º", "?");
    }

    @Test
    public void backupThenRestoreBringsBackTheOldListAndOffersARestart() throws Exception {
        TestSupport.storeSession("antes", VUELO);
        BackupActivity b = backupScreen();
        // The folder gets a child so that it is not empty and cannot be replaced by the backup
        // file, and the first backup must fail.
        File estorbo = new File(docs("myFlightV2Backup.realm"), "otro"); // a folder in the backup's place
        estorbo.mkdirs();
        run(b, R.id.btnBackup);
        // The failure shows the sorry text followed by the path it could not write.
        assertEquals(b.getString(R.string.sorry) + ": " + docs("myFlightV2Backup.realm"), ShadowToast.getTextOfLatestToast());
        estorbo.delete();
        // The child goes first because File.delete removes only an empty directory.
        docs("myFlightV2Backup.realm").delete();
        run(b, R.id.btnBackup);
        assertTrue(docs("myFlightV2Backup.realm").length() > 0);
        assertEquals(b.getString(R.string.savedBackup) + " to " + docs("myFlightV2Backup.realm"), ShadowToast.getTextOfLatestToast());

        // Stored after the backup, so this session is absent from it; the restore below must drop
        // it, leaving only "antes".
        TestSupport.storeSession("nueva", VUELO);
        assertEquals(Arrays.asList("antes", "nueva"), listed());
        run(b, R.id.btnRestore);
        assertEquals(b.getString(R.string.restoredBackup), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("antes"), listed());

        // A successful restore also opens a dialog offering a restart.
        AlertDialog reinicio = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(b.getString(R.string.finishbody), shadowOf(reinicio).getMessage());
        reinicio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        // Accepting the restart schedules an alarm whose PendingIntent is immutable and targets
        // SplashScreenActivity, and then kills the process.
        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(b.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        ShadowPendingIntent arranque = shadowOf(alarma.operation);
        assertTrue(arranque.isImmutable());
        assertEquals(SplashScreenActivity.class.getName(), arranque.getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void regenerateRewritesTheSessionsTxt() throws Exception {
        // The returned id names the session's TXT file, id + ".txt", in the app's external files
        // directory.
        long id = TestSupport.storeSession("txt", VUELO);
        BackupActivity b = backupScreen();
        File fichero = new File(b.getExternalFilesDir(null), id + ".txt");
        // Deleting the file first proves that regeneration writes it again instead of leaving an
        // old copy.
        fichero.delete();
        run(b, R.id.btnRegenerar);
        String contenido = txt(fichero);
        // The file starts with the two header texts from Ficheros.
        assertTrue(contenido.startsWith(new Ficheros().getTxt1() + new Ficheros().getTxt2()));
        // Two frames give 4 + 2 * 5 = 14 lines when split on CRLF.
        assertEquals("4 header lines, 5 per frame", 4 + 2 * 5, contenido.split("\r\n").length);
        // The second frame's sensor line: counter 6, altitude 700 m and clock 00:02.
        assertTrue(contenido.contains("\r\n1001 6 21? 700m 10 20 250 00:02 \r\n"));
    }

    @Test
    public void shareSendsABackupCopyThroughTheFileProvider() throws Exception {
        TestSupport.storeSession("compartida", VUELO);
        BackupActivity b = backupScreen();
        // Share first prepares a backup copy and reports it in a dialog; the chooser comes only
        // after the positive button.
        run(b, R.id.btnShare);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(b.getString(R.string.preparedBackup), shadowOf(popup).getMessage());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.galsavel.myflight4.fileprovider", uri.getAuthority());
        assertTrue(uri.getLastPathSegment().startsWith("MyFlight-"));
        assertTrue(docs(uri.getLastPathSegment()).length() > 0);
    }

    @Test
    public void backupToAPickedFileAndRestoreFromAPickedFile() throws Exception {
        TestSupport.storeSession("antes", VUELO);
        BackupActivity b = backupScreen();
        // A one-slot array lets the anonymous stream below hand its bytes out of its close method.
        final byte[][] guardado = new byte[1][];
        // No stream is registered for this Uri, so opening it fails and the operation must end
        // with the sorry toast naming the Uri.
        Uri perdido = Uri.parse("content://com.example.gone/document/new.realm"); // its provider is gone
        pick(b, R.id.btnBackupFile, Intent.ACTION_CREATE_DOCUMENT, perdido);
        assertEquals(b.getString(R.string.sorry) + ": " + perdido, ShadowToast.getTextOfLatestToast());
        Uri creado = Uri.parse("content://com.example.documents/document/new.realm");
        shadowOf(b.getContentResolver()).registerOutputStream(creado, new ByteArrayOutputStream() {
            @Override
            public void close() {
                guardado[0] = toByteArray(); // a document provider keeps what it was given when the stream closes
            }
        });
        pick(b, R.id.btnBackupFile, Intent.ACTION_CREATE_DOCUMENT, creado);
        byte[] copia = guardado[0];
        // The picked document receives the same bytes as the backup file in Documents.
        assertArrayEquals(Files.readAllBytes(docs("myFlightV2Backup.realm").toPath()), copia);

        TestSupport.storeSession("nueva", VUELO);
        Uri abierto = Uri.parse("content://com.example.documents/document/picked.realm");
        shadowOf(b.getContentResolver()).registerInputStream(abierto, new ByteArrayInputStream(copia));
        pick(b, R.id.btnRestoreFile, Intent.ACTION_OPEN_DOCUMENT, abierto);
        assertEquals(b.getString(R.string.restoredBackup), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("antes"), listed());
    }

    @Test
    public void restoreWithNothingToRestoreKeepsTheSessions() throws Exception {
        TestSupport.storeSession("guardada", VUELO);
        BackupActivity b = backupScreen();
        // Guards the precondition that no backup was left by another test.
        assertFalse(docs("myFlightV2Backup.realm").exists());
        run(b, R.id.btnRestore); // no backup file
        assertEquals(b.getString(R.string.sorry) + ": " + docs("myFlightV2Backup.realm"), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("guardada"), listed());

        // A file Uri to a file that does not exist in the cache folder, so opening it fails.
        Uri ilegible = Uri.fromFile(new File(b.getCacheDir(), "missing.realm"));
        pick(b, R.id.btnRestoreFile, Intent.ACTION_OPEN_DOCUMENT, ilegible);
        assertEquals(b.getString(R.string.sorry) + ": " + ilegible, ShadowToast.getTextOfLatestToast());
        // A failed restore, whether from the fixed file or from a picked one, leaves the stored
        // sessions as they were.
        assertEquals(Collections.singletonList("guardada"), listed());
    }

    @Test
    public void regeneratedTxtCountsMinutesAndWritesOneFilePerSession() throws Exception {
        String[] minuto = new String[61];
        for (int i = 0; i < minuto.length; i++) {
            // Frame i gets time "12" + minutes + seconds from i / 60 and i % 60. Index 59 gives
            // "120059" and index 60 gives "120100", so 61 frames span one minute and one second.
            minuto[i] = frame(i + 1, String.format("12%02d%02d", i / 60, i % 60), 40.45, -3.70, 650 + i);
        }
        long largo = TestSupport.storeSession("largo", minuto);
        long corto = TestSupport.storeSession("corto", VUELO[0]);
        BackupActivity b = backupScreen();
        run(b, R.id.btnRegenerar);
        String[] lineas = txt(new File(b.getExternalFilesDir(null), largo + ".txt")).split("\r\n");
        // Date and time of the first frame, then per frame: 4 sensor lines (temperature, altitude, accelerations,
        // clock) and its GPS line; the 60th frame is 01:00, the 61st 01:01.
        assertEquals(4 + 61 * 5, lineas.length);
        assertEquals("171226,120000,", lineas[3]);
        // The sensor lines number the file's lines: frame k's sensor line is 5k - 4 (1, then 291
        // for k = 59, 296 for k = 60), and its clock counts frames from 00:01.
        assertEquals("1001 1 21? 650m 10 20 250 00:01 ", lineas[4]);
        assertEquals("1001 5 171226,120000,4027.0000,N,00342.0000,W,650,90,20,21,x", lineas[8]);
        assertEquals("1001 291 21? 708m 10 20 250 00:59 ", lineas[4 + 58 * 5]);
        assertEquals("1001 296 21? 709m 10 20 250 01:00 ", lineas[4 + 59 * 5]);
        // The last line is frame 61's GPS line, numbered 5 * 61 = 305, with time 120100.
        assertEquals("1001 305 171226,120100,4027.0000,N,00342.0000,W,650,90,20,21,x", lineas[4 + 61 * 5 - 1]);
        assertEquals(4 + 5, txt(new File(b.getExternalFilesDir(null), corto + ".txt")).split("\r\n").length);
    }

    // ---- Diary ----

    private static Bitmap foto(int color) {
        // An 8 by 6 picture filled with one color; (7, 5) is its last pixel, and any pixel reads
        // back that color.
        Bitmap foto = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        foto.eraseColor(color);
        return foto;
    }

    private static File journals(String pajaro) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "journals/" + pajaro);
    }

    private static void addBird(DiarioPajaroActivity p, String nombre, boolean conFoto) throws InterruptedException {
        p.findViewById(R.id.btnAddPajaro).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialogo.findViewById(R.id.etNombrePajaro)).setText(nombre);
        // The neutral button adds the bird and then asks for a picture; the positive button adds
        // it without one.
        dialogo.getButton(conFoto ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        if (conFoto) {
            Intent picker = shadowOf(p).getNextStartedActivity();
            // The picked image comes back as a Bitmap in the "data" extra, which is saved as the
            // bird's foto.png.
            shadowOf(p).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", foto(Color.BLUE)));
            idle(20);
        }
    }

    private static TextView name(RecyclerView rv, int fila) {
        // The child index is the visible row, in the list's order, not the order in which birds
        // were added.
        return rv.getChildAt(fila).findViewById(R.id.nombrePajaroTextView);
    }

    @Test
    public void birdsAreAddedOpenedAndDeleted() throws Exception {
        DiarioPajaroActivity p = Robolectric.buildActivity(DiarioPajaroActivity.class).setup().get();
        addBird(p, "Halcon", true);
        addBird(p, "Azor", false);
        addBird(p, "Milano", false);
        RecyclerView rv = p.findViewById(R.id.recyclerPajaros);
        assertEquals(3, rv.getChildCount());
        // Halcon was added first yet is row 1: the rows come out as Azor, Halcon, Milano.
        assertEquals("Azor", name(rv, 0).getText().toString());
        assertTrue(journals("Azor").isDirectory());
        assertTrue(new File(journals("Halcon"), "foto.png").exists());
        ImageView foto = rv.getChildAt(1).findViewById(R.id.fotoPajaroImageView);
        assertEquals(8, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());

        // Deleting row 0 removes Azor, which moves Milano up from row 2 to row 1.
        rv.getChildAt(0).findViewById(R.id.trashDiarioImageView).performClick();
        idle(20);
        rv.getChildAt(1).findViewById(R.id.trashDiarioImageView).performClick(); // Milano, now second
        idle(20);
        assertEquals(1, rv.getChildCount());
        assertFalse(journals("Azor").exists());
        assertFalse(journals("Milano").exists());
        // Each delete also removes that bird's folder, so only Halcon's folder is left.
        assertEquals(Collections.singletonList("Halcon"), Arrays.asList(journals("").list()));

        // Clicking a row opens the bird's days, passing the bird's name as the "pajaro" extra.
        rv.getChildAt(0).performClick();
        Intent dias = shadowOf(p).getNextStartedActivity();
        assertEquals(DiarioDiasActivity.class.getName(), dias.getComponent().getClassName());
        assertEquals("Halcon", dias.getStringExtra("pajaro"));
    }

    private static void pickDate(DiaVueloActivity v, int year, int month, int day, int hour, int min) throws InterruptedException {
        v.findViewById(R.id.vFechaSel).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(year, month, day);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        v.findViewById(R.id.vTimeSel).performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(hour, min);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void flightDayIsCreatedSavedReopenedAndEdited() throws Exception {
        journals("Halcon").mkdirs();
        Intent alPajaro = new Intent(RuntimeEnvironment.getApplication(), DiarioDiasActivity.class).putExtra("pajaro", "Halcon");
        DiarioDiasActivity lista = Robolectric.buildActivity(DiarioDiasActivity.class, alPajaro).setup().get();
        lista.findViewById(R.id.btnAddDia).performClick();
        // The day editor is built from the intent the list started, so it gets the same extras
        // that the add button sends.
        DiaVueloActivity v = Robolectric.buildActivity(DiaVueloActivity.class, shadowOf(lista).getNextStartedActivity()).setup().get();
        pickDate(v, 2024, 4, 17, 9, 5);
        assertEquals("09:05", text(v, R.id.vTimeSel));
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(40.45);
        gps.setLongitude(-3.89);
        // The GPS button reads this last known location into the latitude and longitude fields.
        shadowOf(v.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        v.findViewById(R.id.vGPSbutton).performClick();
        assertEquals("40.45", text(v, R.id.vLatSel));
        v.findViewById(R.id.addPhoto).performClick();
        ShadowActivity sv = shadowOf(v);
        // The addPhoto click starts an activity for a picture, and the red bitmap answers it.
        sv.receiveResult(sv.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", foto(Color.RED)));
        ((EditText) v.findViewById(R.id.vPreySel)).setText("conejo");
        // a number field left empty counts as 0, on leaving it and on saving
        EditText segundos = v.findViewById(R.id.vSecSel);
        segundos.setText("");
        segundos.getOnFocusChangeListener().onFocusChange(segundos, false);
        assertEquals("00", text(v, R.id.vSecSel));
        ((EditText) v.findViewById(R.id.vPicaSel)).setText("");
        // The empty vPicaSel above checks the save side of the rule that an empty number field
        // counts as 0.
        v.findViewById(R.id.vSaveButton).performClick();
        long cuando = new GregorianCalendar(2024, 4, 17, 9, 5).getTimeInMillis();
        String[] guardados = journals("Halcon").list();
        assertEquals(1, guardados.length);
        assertTrue(guardados[0], guardados[0].endsWith("@0@Halcon.json"));
        // The file name begins with the saved time in milliseconds. Truncating it to whole minutes
        // must give 17 May 2024 09:05 local time.
        assertEquals(cuando, Long.parseLong(guardados[0].split("@")[0]) / 60000 * 60000);

        DiarioDiasActivity reabierta = Robolectric.buildActivity(DiarioDiasActivity.class, alPajaro).setup().get();
        ListView dias = reabierta.findViewById(R.id.listViewDias);
        assertEquals(1, dias.getAdapter().getCount());
        // Clicking the only row opens the editor on that saved day.
        dias.performItemClick(dias.getAdapter().getView(0, null, dias), 0, 0);
        DiaVueloActivity e = Robolectric.buildActivity(DiaVueloActivity.class, shadowOf(reabierta).getNextStartedActivity()).setup().get();
        assertEquals("conejo", text(e, R.id.vPreySel));
        assertEquals("-3.89", text(e, R.id.vLonSel));
        assertEquals("09:05", text(e, R.id.vTimeSel));
        Bitmap leida = ((BitmapDrawable) ((ImageView) e.findViewById(R.id.addPhoto)).getDrawable()).getBitmap();
        // The picture survives the save and the reload: a pixel inside the 8 by 6 bitmap is still
        // red.
        assertEquals(Color.RED, leida.getPixel(3, 3));

        pickDate(e, 2024, 4, 17, 10, 30);
        ((EditText) e.findViewById(R.id.vPreySel)).setText("perdiz");
        e.findViewById(R.id.vSaveButton).performClick();
        File[] ahora = journals("Halcon").listFiles();
        assertEquals("still one entry", 1, ahora.length);
        // The saved entry is read straight with Gson, as the app stores it.
        DiaVuelo editado = new Gson().fromJson(new String(Files.readAllBytes(ahora[0].toPath()), "UTF-8"), DiaVuelo.class);
        assertEquals("perdiz", editado.getPresa());
        assertEquals(cuando + 85 * 60000, editado.getFecha() / 60000 * 60000);
        assertEquals(Color.RED, editado.getImageBitmap().getPixel(3, 3));
    }

    @Test
    public void daysAreListedNewestFirstAndTheJsonKeepsThePictureOrNone() throws Exception {
        Gson gson = new Gson();
        DiaVuelo conFoto = new DiaVuelo("tarde", foto(Color.GREEN), "", "", "", "", "", 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2000000000000L, 0, 0);
        DiaVuelo sinFoto = new DiaVuelo("manana", null, "", "", "", "", "", 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1000000000000L, 0, 0);
        // A Gson round trip brings back the bitmap at its size and color; without a picture it
        // brings back null.
        Bitmap leida = gson.fromJson(gson.toJson(conFoto), DiaVuelo.class).getImageBitmap();
        assertEquals(8, leida.getWidth());
        assertEquals(Color.GREEN, leida.getPixel(7, 5));
        assertNull(gson.fromJson(gson.toJson(sinFoto), DiaVuelo.class).getImageBitmap());

        File carpeta = journals("Azor");
        carpeta.mkdirs();
        // The files are named with the time in milliseconds first, the way the editor names them,
        // so the list can order them.
        Files.write(new File(carpeta, "1000000000000@1@manana.json").toPath(), gson.toJson(sinFoto).getBytes("UTF-8"));
        Files.write(new File(carpeta, "2000000000000@2@tarde.json").toPath(), gson.toJson(conFoto).getBytes("UTF-8"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        foto(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(carpeta, "foto.png").toPath(), png.toByteArray()); // the bird's own picture: not a day
        DiarioDiasActivity lista = Robolectric.buildActivity(DiarioDiasActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiarioDiasActivity.class).putExtra("pajaro", "Azor")).setup().get();
        ListAdapter dias = ((ListView) lista.findViewById(R.id.listViewDias)).getAdapter();
        // Two days are listed although there are three files, so foto.png is not counted as a day.
        assertEquals(2, dias.getCount());
        // The 2000000000000 entry comes before the 1000000000000 one: newest first.
        assertTrue(dias.getItem(0).toString().contains("tarde"));
        assertTrue(dias.getItem(1).toString().contains("manana"));
    }
}
