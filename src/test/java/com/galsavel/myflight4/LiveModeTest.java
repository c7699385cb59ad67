/*
 * Runs LiveMode against a bonded Bluetooth tag created by TestSupport.bondTag. start waits until
 * the btStatus menu icon turns blueon, and send then writes a frame to the tag and polls one
 * readout for the expected text. Frames come from TestSupport.frame, sometimes edited with
 * String.replace to change a single field. The map is reached through the map fragment's
 * getMapAsync, and markers and menu icons are compared by drawable resource id. sent reads and
 * consumes what the app wrote to the tag's socket, so each call returns only the bytes written
 * since the previous one.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsavel.myflight4.Backup.bdSession;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import io.realm.Realm;
import io.realm.RealmResults;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LiveMode over Bluetooth: a bonded tag plays the device. */
@RunWith(RobolectricTestRunner.class)
public class LiveModeTest {
    /**
     * Set to null by a test that closes the activity itself, so tearDown does not destroy it a
     * second time.
     */
    private ActivityController<LiveMode> controller;
    private LiveMode activity;
    private BluetoothDevice tag;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens LiveMode with tag 1001 set and a bonded tag of that name, and waits for the connection. */
    private void start(String name) throws Exception {
        TestSupport.useServer();
        TestSupport.prefs().edit().putString("rtsid", "1001")
                .putBoolean("check_box_autoinicio", name.equals("MicroTrainer")).commit();
        tag = TestSupport.bondTag(name);
        // GPS is enabled before setup so the activity starts with a location provider available.
        shadowOf(TestSupport.context().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(LiveMode.class).setup();
        activity = controller.get();
        // The connection counts as made once the btStatus menu icon shows blueon, checked for up
        // to 5 s.
        assertTrue("connected", TestSupport.waitFor(() -> icon(R.id.btStatus) == R.drawable.blueon, 5000));
    }

    private MenuItem item(int id) {
        return ((Toolbar) activity.findViewById(R.id.include2)).getMenu().findItem(id);
    }

    private int icon(int id) {
        MenuItem item = item(id);
        // Returns 0 for a missing item or icon, so a poll on the icon does not throw before the
        // menu is ready.
        return item == null || item.getIcon() == null ? 0 : shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void send(String frame, int id, String expected) throws Exception {
        TestSupport.sendFrame(tag, frame);
        // Waits up to 3 s. The expected text is also the failure message.
        assertTrue(expected, TestSupport.waitFor(() -> text(id).equals(expected), 3000));
    }

    private GoogleMap map() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_v2)).getMapAsync(m -> map[0] = m);
        // Runs the pending callback, so map[0] is filled before it is returned.
        TestSupport.idle(0);
        return map[0];
    }

    private Marker marker(int drawable) throws Exception {
        // Returns the first marker with that icon, whatever its position, or null if there is
        // none.
        for (Marker m : map().getMarkers()) {
            if (m.getIcon().getResourceId() == drawable) return m;
        }
        return null;
    }

    /** What the app wrote to the tag so far. */
    private byte[] sent(int count) throws Exception {
        // The sink is the reading end of everything the app wrote to the tag's socket. Reading it
        // consumes those bytes.
        InputStream sink = shadowOf(TestSupport.socket(tag)).getOutputStreamSink();
        // The result of the wait is ignored. If fewer bytes arrive in 5 s, whatever is there is
        // returned, and the caller's array comparison then fails.
        TestSupport.waitFor(() -> available(sink) >= count, 5000);
        // Takes all bytes available, which can be more than count, so any extra bytes show up in
        // the caller's comparison.
        byte[] out = new byte[available(sink)];
        sink.read(out);
        return out;
    }

    private static int available(InputStream in) {
        try {
            // available() throws a checked exception, which the polling lambda in sent cannot. Any
            // failure becomes -1, which never meets the count.
            return in.available();
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte[] bytes(int... values) {
        // Each int keeps only its low 8 bits, so values above 127 such as 0xF8 can be written
        // without casts.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void microFFramesUpdateReadoutsMapAndSignal() throws Exception {
        start("MicroF");
        activity.findViewById(R.id.imControl_v2).performClick(); // recording: the track is drawn
        send(TestSupport.frame(1, "120000", 40.5, -3.7, 100), R.id.tv4_v2, "100");
        assertEquals("Sg: -060", text(R.id.rdsi2_v2));
        assertEquals("the maximum speed takes in the frame's", "37", text(R.id.tv3_v2));
        // The replace changes the frame's signal field from 60 to 75, which the signal readout
        // then shows as Sg: -075.
        send(TestSupport.frame(2, "120001", 40.51, -3.71, 120).replace(",400,60,", ",400,75,"), R.id.tv4_v2, "120");

        Marker bird = marker(R.drawable.iconoblu);
        assertNotNull(bird);
        assertEquals(new LatLng(40.51, -3.71), bird.getPosition());
        assertEquals(90f, bird.getRotation(), 0);
        boolean track = false;
        // Other polylines may be on the map, so the track is found by its exact two points rather
        // than by position in the list.
        for (Polyline p : map().getPolylines()) {
            track |= p.getPoints().equals(Arrays.asList(new LatLng(40.5, -3.7), new LatLng(40.51, -3.71)));
        }
        assertTrue("track", track);
        assertEquals(35, ((ProgressBar) activity.findViewById(R.id.progressBar1_v2)).getProgress());
        assertEquals("Sg: -075", text(R.id.rdsi2_v2));
        assertEquals("37", text(R.id.tv1_v2));
    }

    @Test
    public void microTrainerGetsChannelAndDistanceFramesAndCommandsAreSent() throws Exception {
        start("MicroTrainer");
        // 2 s after connecting: channel 10 for tag 1001 (0x03E9), then 2 s later the distance mode
        byte[] out = sent(42);
        // The first frame is 21 bytes ending 0x0A, 0x0D. Its bytes 3 and 0xE9 are tag 1001, high
        // byte first (3 × 256 + 233 = 1001).
        assertArrayEquals(bytes('F', 'W', 0, 12, 0xF8, 0x14, 3, 0xE9, 0xF8, 8, 25, 0x91, 0xF8, 4, 10, 0, 0, 0, 0, 0x0A, 0x0D),
                Arrays.copyOf(out, 21));
        // 42 bytes are two 21-byte frames. Only the second frame's 11-byte head and its line end
        // are compared, and bytes 32 to 39 are left unchecked.
        assertEquals(42, out.length);
        assertArrayEquals(bytes('R', 'W', 0, 7, 0, 0, 'F', 's', 'Q', '@', '@'), Arrays.copyOfRange(out, 21, 32));
        assertArrayEquals(bytes(0x0A, 0x0D), Arrays.copyOfRange(out, 40, 42));

        ((TextView) activity.findViewById(R.id.text_cmd_init)).setText("5");
        ((TextView) activity.findViewById(R.id.text_cmd_end)).setText("300");
        ((TextView) activity.findViewById(R.id.text_cmd_id)).setText("1001");
        activity.findViewById(R.id.btn_cmd_send).performClick();
        // The end value 300 goes out as 1, 44 (256 + 44) and the id 1001 as 3, 0xE9, followed by
        // the same 0x0A, 0x0D line end.
        assertArrayEquals(bytes(0x45, 0, 4, 1, 44, 3, 0xE9, 0x0A, 0x0D), sent(9));

        MenuItem modem = item(R.id.cmdmodem);
        // Called directly rather than through a click. Each call flips the modem state: it sends
        // 0x4F with 1, then with 0, and swaps the item's title.
        activity.onOptionsItemSelected(modem);
        assertArrayEquals(bytes(0x4F, 0x01, 0x0A, 0x0D), sent(4));
        assertEquals(activity.getString(R.string.modem_off), modem.getTitle().toString());
        activity.onOptionsItemSelected(modem);
        assertArrayEquals(bytes(0x4F, 0x00, 0x0A, 0x0D), sent(4));
    }

    @Test
    public void recordPauseNameAndSaveStoresSessionKmlAndTxt() throws Exception {
        // Mounted storage lets the session's KML and TXT files be written under
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start("MicroF");
        ImageView control = activity.findViewById(R.id.imControl_v2);
        control.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(control.getDrawable()).getCreatedFromResId());
        // recording carries on through a frame before the bird's first fix
        send(TestSupport.frame(1, "115959", 40.5, -3.7, 90).replace("4030.0000,N,00342.0000,W", ",N,,W"), R.id.tv4_v2, "90");
        // the pointer counts the four samples of each frame, one frame a second
        send(TestSupport.frame(5, "120000", 40.5, -3.7, 100), R.id.tv4_v2, "100");
        send(TestSupport.frame(9, "120001", 40.51, -3.71, 120), R.id.tv4_v2, "120");
        send(TestSupport.frame(13, "120002", 40.52, -3.72, 84), R.id.tv4_v2, "84"); // a 36 m/s stoop
        // The second click pauses recording. Frame 17 arrives after that, and the save dialog then
        // asks for a name.
        control.performClick();
        send(TestSupport.frame(17, "120003", 40.53, -3.73, 80), R.id.tv4_v2, "80");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etnombresesion)).setText("Peregrine");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> activity.getString(R.string.savedSession).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(R.drawable.ic_rec, shadowOf(control.getDrawable()).getCreatedFromResId());

        RealmResults<bdSession> stored = Realm.getDefaultInstance().where(bdSession.class).findAll();
        assertEquals(1, stored.size());
        bdSession s = stored.first();
        assertEquals("Peregrine", s.getNombre());
        // The id joins the 171226 field that also appears in the TXT line with 120002, the time of
        // the last frame sent before the pause.
        assertEquals(171226120002L, s.getId());
        // Three points: frames 5, 9 and 13. Frame 1 had no position and frame 17 came after the
        // pause.
        assertEquals(3, s.getPuntos().size());
        // Four stored frames, 1, 5, 9 and 13, because the frame without a position is still kept.
        assertEquals(4, s.getTramasBL().size());
        // 36 m/s × 3.6 = 129.6 km/h, shown as 130.
        assertEquals("as Grafica's chart: 36 m/s", 130, s.getMaxStoopSpeed());

        // the track over its first point, and the two placemarks on the points they mark
        File kml = new File(activity.getExternalFilesDir(null), s.getId() + ".kml");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
        List<String[]> coordinates = FlightsTest.coordinates(doc);
        // Heights are relative to the first point: 100 → 0, 120 → 20, 84 → -16.
        assertEquals("-3.7,40.5,0 -3.71,40.51,20 -3.72,40.52,-16", String.join(" ", coordinates.get(0)));
        assertArrayEquals(new String[] {"Max. altitude: 120 m", "Max. stoop: 130 km/h"}, FlightsTest.labels(doc));
        // The placemarks sit on the highest point (120 m) and on the point that ends the 36 m/s
        // stoop (84 m).
        assertArrayEquals(new String[] {"-3.71,40.51,20"}, coordinates.get(2));
        assertArrayEquals(new String[] {"-3.72,40.52,-16"}, coordinates.get(3));
        List<String> txt = Files.readAllLines(new File(activity.getExternalFilesDir(null), s.getId() + ".txt").toPath(), StandardCharsets.UTF_8);
        // Frame 9 at 40.51,-3.71 is written in degrees and minutes: 0.51° × 60 = 30.6', giving
        // 4030.6000, and 3.71° gives 00342.6000.
        assertTrue(txt.toString(), txt.contains("1001 9 171226,00:00,4030.6000,N,00342.6000,W,650m ,90,37,21.0,x"));
    }

    @Test
    public void falconerLocationCompassAndNavigationToTheBird() throws Exception {
        SensorManager sensors = TestSupport.context().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before start, so they are present when the activity sets up its
        // compass.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        start("MicroF");
        TestSupport.falconerAt(40.4, -3.8);
        assertEquals(new LatLng(40.4, -3.8), marker(R.drawable.cetrero).getPosition());

        // the bird north-east of the falconer: bearing 45; distance shown in km
        send(TestSupport.frame(1, "120000", 40.5, -3.7, 100), R.id.tv4_v2, "100");
        send(TestSupport.frame(2, "120001", 40.5, -3.7, 110), R.id.tv4_v2, "110");
        float[] d = new float[1];
        Location.distanceBetween(40.4, -3.8, 40.5, -3.7, d);
        // About 14 km from 40.4,-3.8 to 40.5,-3.7. Above 1 km the readout shows one decimal in
        // kilometres.
        assertEquals(String.format("%.1f", d[0] / 1000), text(R.id.tv6_v2));
        assertEquals("km", text(R.id.u6_v2));
        // the phone lies flat with its top to the east: the arrow turns 45 - 90 degrees
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-22, 0, -40}).build());
        // The arrow rotation is checked to within half a degree.
        assertEquals(-45f, activity.findViewById(R.id.imgDireccion_v2).getRotation(), 0.5f);

        activity.onOptionsItemSelected(item(R.id.btGoto));
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        // The navigation target is the bird's last position, taken from the frames.
        assertEquals("google.navigation:q=40.5,-3.7", navigate.getData().toString());
        assertEquals("com.google.android.apps.maps", navigate.getPackage());
    }

    // imperial units: the distance from 1760 yd on in miles; the speech engine ends with the screen
    @Test
    public void imperialDistanceInMilesAndSpeechEndsWithTheScreen() throws Exception {
        TestSupport.prefs().edit().putBoolean("metricSwitch", true).commit();
        start("MicroF");
        TestSupport.falconerAt(40.4, -3.8);
        // 100 m × 3.28084 = 328.08, shown as 328. The second frame's 110 m gives 360.9, shown as
        // 361.
        send(TestSupport.frame(1, "120000", 40.5, -3.7, 100), R.id.tv4_v2, "328");
        send(TestSupport.frame(2, "120001", 40.5, -3.7, 110), R.id.tv4_v2, "361");
        float[] d = new float[1];
        Location.distanceBetween(40.4, -3.8, 40.5, -3.7, d);
        // Metres × 1.0936133 give yards, and dividing by 1760 gives miles: about 8.7 for the
        // roughly 14 km here.
        assertEquals(String.format("%.1f", d[0] * 1.0936133f / 1760), text(R.id.tv6_v2));
        assertEquals("Mi", text(R.id.u6_v2));
        controller.pause().stop().destroy();
        // The controller is cleared so tearDown does not close the activity again. The shutdown
        // check needs the activity already destroyed.
        controller = null;
        assertTrue(shadowOf(activity.parlante).isShutdown());
    }

    // a common phone screen: on the default 320x470 dp one the readouts leave the map no height
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void mapTypeCameraStoopListAndSignalLoss() throws Exception {
        start("MicroF");
        GoogleMap map = map();
        // The map opens in satellite mode, and each MapType selection switches between satellite
        // and normal.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.onOptionsItemSelected(item(R.id.MapType));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        activity.onOptionsItemSelected(item(R.id.MapType));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // 200 m then 150 m one second later: a 50 m/s stoop
        send(TestSupport.frame(1, "120000", 40.5, -3.7, 200), R.id.tv4_v2, "200");
        send(TestSupport.frame(2, "120001", 40.51, -3.71, 150), R.id.tv4_v2, "150");
        activity.onOptionsItemSelected(item(R.id.mostrarpicados));
        String stoops = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_list_dialog_text)).getText().toString();
        // va:180km/h is the 50 m/s drop × 3.6.
        assertTrue(stoops, stoops.startsWith("120000, a:200, g:650 | 120001, a:150, g:650 | va:180km/h"));

        // modes: follow the bird (start), free, fit both, follow the falconer, follow the bird
        int[] icons = {R.drawable.menumap, R.drawable.boundary, R.drawable.menuyo, R.drawable.menutt};
        assertEquals(R.drawable.menutt, icon(R.id.Camera));
        // The camera is moved away to (1,1), so the free mode can be seen leaving it there.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 1), 10));
        for (int icon : icons) {
            activity.onOptionsItemSelected(item(R.id.Camera));
            TestSupport.idle(0);
            assertEquals(icon, icon(R.id.Camera));
            if (icon == R.drawable.menumap) assertEquals(new LatLng(1, 1), map.getCameraPosition().target);
        }
        // After a full cycle the mode is back to following the bird, and the camera sits on its
        // last position.
        assertEquals(new LatLng(40.51, -3.71), map.getCameraPosition().target);

        // no frame for more than 5 s when the periodic check runs
        activity.tiempoUltimaTrama -= 6000;
        activity.locationResult.run();
        TestSupport.idle(0);
        assertNull(marker(R.drawable.iconoblu));
        // The no-signal marker replaces the bird's marker at the last known position.
        assertEquals(new LatLng(40.51, -3.71), marker(R.drawable.icononosignal).getPosition());
        assertEquals("Sin señal", text(R.id.rdsi2_v2));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar1_v2)).getProgress());
    }
}
