package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.Class.Sesion;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recorded flights (TrainingMode) and a flight's screen (Grafica): charts, score, KML and TXT exports. */
@RunWith(RobolectricTestRunner.class)
public class FlightsTest {
    static final double LAT = 40.4543, LON = -3.8961; // the stub's ground height there: 671.8 m

    @Before
    public void storageMounted() {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** Frames 1 s apart (4 samples each) from 12:00:00 + start s, the bird kept at LAT, LON, one per altitude (m). */
    static String[] flight(int start, int... alts) {
        String[] f = new String[alts.length];
        for (int i = 0; i < f.length; i++) {
            int s = start + i;
            f[i] = TestSupport.frame(4 * i + 1, String.format(Locale.US, "12%02d%02d", s / 60, s % 60), LAT, LON, alts[i]);
        }
        return f;
    }

    /** 600 m for 5 s, a 3 m/s climb to 750 m, 20 s level, a 40 m/s stoop to 600 m, then level: 90 frames. */
    static int[] climbAndStoop() {
        int[] a = new int[90];
        for (int i = 0; i < a.length; i++) {
            a[i] = 600 + (i < 75 ? Math.min(150, Math.max(0, 3 * (i - 4))) : Math.max(0, 150 - 40 * (i - 74)));
        }
        return a;
    }

    static long storeFlight() {
        return TestSupport.storeSession("stoop", flight(0, climbAndStoop()));
    }

    static Grafica grafica(long id) {
        return Robolectric.buildActivity(Grafica.class, new Intent().putExtra("id", id)).setup().get();
    }

    static File ext(String name) {
        return new File(TestSupport.context().getExternalFilesDir(null), name);
    }

    /** The shared file: the provider resolves the Uri to its name and size; its text is read from disk. */
    static String read(Uri uri) throws Exception {
        try (Cursor c = TestSupport.context().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            File f = ext(c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(f.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
    }

    /** The KML's "coordinates" texts, in document order, each split into its "lon,lat,alt" tuples. */
    static List<String[]> coordinates(Document kml) {
        NodeList nodes = kml.getElementsByTagName("coordinates");
        List<String[]> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add(nodes.item(i).getTextContent().trim().split("\\s+"));
        return list;
    }

    /** The names of the last two placemarks: the highest point and the fastest stoop. */
    static String[] labels(Document kml) {
        NodeList names = kml.getElementsByTagName("name");
        int n = names.getLength();
        return new String[] {names.item(n - 2).getTextContent(), names.item(n - 1).getTextContent()};
    }

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static int alt(String tuple) {
        return Integer.parseInt(tuple.split(",")[2]);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the share popup of img_share. */
    static void share(Grafica g, int item) {
        g.findViewById(R.id.img_share).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Waits for the one activity the screen starts and checks that no second follows. */
    static Intent onlyStarted(Grafica g) throws Exception {
        assertTrue(TestSupport.waitFor(() -> shadowOf(g).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(g).getNextStartedActivity();
        TestSupport.idle(300);
        assertNull("a second activity was started", shadowOf(g).getNextStartedActivity());
        return intent;
    }

    // The list, newest first; a tap opens Grafica; a row's delete icon removes the session and its files.
    @Test
    public void recordedFlightsListedNewestFirstOpenedAndDeleted() throws Exception {
        long older = TestSupport.storeSession("older", flight(0, 600, 610, 620));
        Thread.sleep(10);
        long newer = TestSupport.storeSession("newer", flight(100, 600, 620, 640));
        new FileWriter(ext(older + ".kml")).append("<kml/>").close();
        new FileWriter(ext(older + ".txt")).append("txt").close();
        TrainingMode tm = Robolectric.buildActivity(TrainingMode.class).setup().get();
        ListView list = tm.findViewById(R.id.listViewVuelos);
        assertEquals(2, list.getChildCount());
        assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.nombre)).getText().toString());
        assertEquals("older", ((TextView) list.getChildAt(1).findViewById(R.id.nombre)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(tm).getNextStartedActivity();
        assertEquals(Grafica.class.getName(), open.getComponent().getClassName());
        assertEquals(newer, open.getLongExtra("id", 0));

        list.getChildAt(1).findViewById(R.id.imDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertNull(Realm.getDefaultInstance().where(bdSession.class).equalTo("id", older).findFirst());
        assertFalse(ext(older + ".kml").exists() || ext(older + ".txt").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, list.getChildCount());
        assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.nombre)).getText().toString());
    }

    // The charts hold the flight's values, the maxima show, and tapping them switches the series.
    @Test
    public void graficaShowsChartsMaximaAndTheirToggles() throws Exception {
        Grafica g = grafica(storeFlight());
        LineChart first = g.findViewById(R.id.chart_first), second = g.findViewById(R.id.chart_second);
        List<LineDataSet> sets = first.getData().getDataSets();
        assertEquals(5, sets.size()); // speed, barometric and GPS height over the start, barometric and GPS stoop
        List<Entry> height = sets.get(1).getYVals();
        assertEquals(90 * 4, height.size()); // four barometric samples a frame
        assertEquals(0, height.get(0).getVal(), 0);
        assertEquals(3, height.get(5 * 4).getVal(), 0);
        assertEquals(150, height.get(60 * 4).getVal(), 0);
        assertEquals(144, sets.get(3).getYVals().get(75).getVal(), 0.01); // 40 m/s = 144 km/h
        assertEquals(37.04, sets.get(0).getYVals().get(0).getVal(), 0.01); // 20 knots
        List<LineDataSet> accel = second.getData().getDataSets();
        assertEquals(3, accel.size());
        assertEquals(0.975, accel.get(2).getYVals().get(0).getVal(), 0.0001); // z = 250 * 0.0039 g
        assertEquals("150m", text(g, R.id.tv_val_max_pitch));
        assertEquals("37Km/h", text(g, R.id.tv_val_max_speed));
        assertEquals("144Km/h", text(g, R.id.tv_val_max_stoop));
        assertEquals("3m/s", text(g, R.id.tv_val_max_climb));

        g.findViewById(R.id.tv_val_max_pitch).performClick(); // absolute heights
        assertEquals(g.getString(R.string.grafica_tv1_b), text(g, R.id.tv_desc_max_pitch));
        assertEquals(2, first.getData().getDataSets().size());
        assertEquals(750, Collections.max(first.getData().getDataSets().get(0).getYVals(), (a, b) -> Float.compare(a.getVal(), b.getVal())).getVal(), 0);
        g.findViewById(R.id.tv_val_max_stoop).performClick(); // barometer only
        assertEquals(g.getString(R.string.grafica_tv3_b), text(g, R.id.tv_desc_max_stoop));
        assertEquals(1, first.getData().getDataSets().size());
        g.findViewById(R.id.tv_val_max_stoop).performClick(); // GPS only: its height never changes
        assertEquals(g.getString(R.string.grafica_tv3_c), text(g, R.id.tv_desc_max_stoop));
        assertEquals("0Km/h", text(g, R.id.tv_val_max_stoop));
        g.findViewById(R.id.tv_val_max_speed).performLongClick(); // all series again
        assertEquals(5, first.getData().getDataSets().size());
    }

    // The cup computes the flight's score; the simulator opens the session.
    @Test
    public void cupShowsScoreAndSimulatorOpensSession() throws Exception {
        long id = storeFlight();
        Grafica g = grafica(id);
        g.findViewById(R.id.img_cup).performClick();
        assertTrue(TestSupport.waitFor(() -> !text(g, R.id.tv_val_score).equals("0"), 5000));
        assertEquals("40.63", text(g, R.id.tv_val_score)); // see ChampionshipTest

        g.findViewById(R.id.img_simulator).performClick();
        Intent sim = shadowOf(g).getNextStartedActivity();
        assertEquals(SimulationMode.class.getName(), sim.getComponent().getClassName());
        assertEquals(id, sim.getLongExtra("id", 0));
        assertTrue(g.isFinishing());
    }

    // A missing KML is regenerated on the ground height from the elevation server, then opened.
    @Test
    public void googleEarthOpensMissingKmlRegeneratedOnGroundHeight() throws Exception {
        TestSupport.useServer();
        long id = storeFlight();
        Grafica g = grafica(id);
        g.findViewById(R.id.img_google_earth).performClick();
        assertEquals(g.getString(R.string.kmlnotfound), ShadowToast.getTextOfLatestToast());
        Intent view = onlyStarted(g);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.google-earth.kml+xml", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(String.valueOf(id), view.getStringExtra("com.google.earth.EXTRA.tour_feature_id"));
        Document kml = parse(read(view.getData()));
        List<String[]> coords = coordinates(kml);
        assertEquals(90, coords.get(0).length);
        assertEquals(673, alt(coords.get(0)[0])); // 671.8 m, as the client rounds it (+2)
        assertEquals(673 + 150, alt(coords.get(0)[60]));
        assertEquals(LON + "," + LAT + ",0", coords.get(1)[60]); // the ground line
        assertTrue(labels(kml)[0].endsWith(" 150 m")); // the highest point, over the start
        assertEquals("Max. stoop: 144 km/h", labels(kml)[1]); // as the chart's
    }

    // The offset typed in the dialog moves the KML's flight line.
    @Test
    public void kmlOffsetEditedRewritesKml() throws Exception {
        long id = storeFlight();
        Grafica g = grafica(id);
        g.findViewById(R.id.img_edit_offset).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etPitchOffset)).setText("25");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> g.getString(R.string.progress_kml_pitch_offset_changed)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        List<String[]> coords = coordinates(parse(new String(Files.readAllBytes(ext(id + ".kml").toPath()), StandardCharsets.UTF_8)));
        assertEquals(625, alt(coords.get(0)[0]));
        assertEquals(775, alt(coords.get(0)[60]));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog closed
    }

    // KML and TXT alone and both (zipped) each start one share of a content:// Uri.
    @Test
    public void kmlTxtAndBothSharedOnceEach() throws Exception {
        TestSupport.useServer();
        long id = storeFlight();
        Grafica g = grafica(id);
        share(g, R.id.menu_both); // neither file exists yet: the TXT is made, the KML regenerated
        Intent both = onlyStarted(g);
        assertEquals(Intent.ACTION_SEND, both.getAction());
        Uri zip = both.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        try (ZipFile z = new ZipFile(new File(g.getFilesDir(), id + ".zip"))) {
            assertTrue(z.getEntry(id + ".kml") != null && z.getEntry(id + ".txt") != null);
        }
        assertTrue(ext(id + ".kml").delete());
        share(g, R.id.menu_kml); // regenerated again, then shared alone
        Uri kml = onlyStarted(g).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(kml.toString().startsWith("content://com.galsavel.myflight4.fileprovider/") && kml.toString().endsWith(id + ".kml"));
        assertTrue(read(kml).contains("<kml"));
        share(g, R.id.menu_txt);
        Uri txt = onlyStarted(g).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(txt.toString().endsWith(id + ".txt"));
        assertTrue(read(txt).startsWith(new com.galsavel.myflight4.Backup.Ficheros().getTxt1()));
    }

    /** Records the frames as LiveMode does in that format (2 = imperial) and stores the session. */
    private static long storeSession(int formato, String... frames) {
        Sesion sesion = new Sesion();
        sesion.setInit(true);
        sesion.setPause(false);
        for (int i = 0; i < frames.length; i++) {
            if (sesion.setTramaNuevo(frames[i] + ",00:0" + i, 0, formato)) {
                sesion.addTramaBL(frames[i]);
                sesion.addUserGPS(new LatLng(40.45, -3.89));
            }
        }
        bdSession b = sesion.getBdSession();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(b);
        realm.commitTransaction();
        return b.getId();
    }

    // KML export rules: valid XML named by the session, the air line at the points' heights and the ground
    // line at 0, the placemarks at their heights in ft and mph for formato 2 (m and km/h above); no
    // elevation answer, no offset.
    @Test
    public void kmlExportRules() throws Exception {
        TestSupport.prefs().edit().putString("serverUrl", "http://127.0.0.1:9").commit(); // nothing answers
        long id = storeSession(2, flight(0, 600, 600, 650, 700, 750, 700, 600));
        Grafica g = grafica(id);
        share(g, R.id.menu_kml);
        Document kml = parse(read(onlyStarted(g).getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(String.valueOf(id), kml.getElementsByTagName("name").item(0).getTextContent());
        List<String[]> coords = coordinates(kml);
        assertEquals(4, coords.size()); // air line, ground line, two placemarks
        String[] feet = {"1969", "1969", "2133", "2297", "2461", "2297", "1969"};
        for (int i = 0; i < 7; i++) {
            assertEquals(LON + "," + LAT + "," + feet[i], coords.get(0)[i]);
            assertEquals(LON + "," + LAT + ",0", coords.get(1)[i]);
        }
        assertTrue(labels(kml)[0].endsWith(" ft"));
        assertTrue(labels(kml)[1].endsWith(" mph"));
        assertEquals(2460, alt(coords.get(2)[0])); // the highest point's placemark at its height
    }

    // TXT export rules: the two header lines, the first frame's date and time, then per frame four sensor
    // lines and one GPS line, numbered on, the height sign-corrected, the clock one second a frame.
    @Test
    public void txtExportRules() throws Exception {
        int[] alts = new int[61];
        alts[1] = -6;
        long id = TestSupport.storeSession("txt", flight(0, alts));
        Grafica g = grafica(id);
        share(g, R.id.menu_txt);
        String[] lines = read(onlyStarted(g).getParcelableExtra(Intent.EXTRA_STREAM)).split("\r\n");
        com.galsavel.myflight4.Backup.Ficheros fich = new com.galsavel.myflight4.Backup.Ficheros();
        String head = fich.getTxt1() + fich.getTxt2();
        int n = head.split("\r\n").length;
        assertEquals(head, String.join("\r\n", java.util.Arrays.copyOf(lines, n)) + "\r\n");
        assertEquals("171226,120000,", lines[n]);
        assertEquals(n + 1 + 61 * 5, lines.length);
        assertEquals("1001 1 21º 0m 10 20 250 00:01 ", lines[n + 1]);
        assertEquals("1001 4 21º 0m 10 20 250 00:01 ", lines[n + 4]);
        assertEquals("1001 5 171226,120000,4027.2580,N,00353.7660,W,650,90,20,21,x", lines[n + 5]);
        assertEquals("1001 6 21º -6m 10 20 250 00:02 ", lines[n + 6]);
        assertEquals("1001 296 21º 0m 10 20 250 01:00 ", lines[n + 1 + 59 * 5]);
    }
}
