/*
 * Runs LiveMode under Robolectric against the stub server from TestSupport.useServer, once in
 * rtsmode "1" and once in rtsmode "2", plus a direct check of how UDP replies are parsed. Each
 * test opens the activity through start, which writes rtsmode and tag 1001 to the preferences and
 * enables the Bluetooth adapter before setup. Results arrive asynchronously, so the tests poll
 * views and the map with TestSupport.waitFor. The helpers marker and udpLine search the static
 * LiveMode.mapa, so they only find anything while an activity is set up. Each activity is paused,
 * stopped and destroyed in a finally block, whether the assertions pass or not.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LiveMode with the tracking server (mode 1, the server buttons) and in server mode (UDP, mode 2). */
@RunWith(RobolectricTestRunner.class)
public class LiveModeServerTest {

    /** The tag spinner fills, the tag's positions show, the four commands are acknowledged. */
    @Test
    public void trackingServerTagsPositionsAndCommands() throws Exception {
        // Called before start, which builds the activity. The returned server is kept because its
        // command log is compared at the end.
        StubServer server = TestSupport.useServer();
        ActivityController<LiveMode> c = start("1");
        LiveMode live = c.get();
        try {
            Spinner tags = live.findViewById(R.id.CmbOpciones);
            // The spinner is filled asynchronously. The test polls up to 5 s for it to hold
            // exactly the two tags the stub offers.
            assertTrue(TestSupport.waitFor(() -> tags.getCount() == 2, 5000));
            assertEquals("1001", tags.getItemAtPosition(0));
            assertEquals("1002", tags.getItemAtPosition(1));

            // The positions are requested by this click, not by start. Once they arrive, tv4_v2
            // reads 152, the newest position carries the iconoudp marker and all five points form
            // the orange UDP line.
            live.findViewById(R.id.imgDireccion_v2).performClick();
            TextView altura = live.findViewById(R.id.tv4_v2);
            assertTrue(TestSupport.waitFor(() -> "152".equals(altura.getText().toString()), 5000));
            assertNotNull(marker(R.drawable.iconoudp, new LatLng(40.4521, -3.9013)));
            assertEquals(5, udpLine().getPoints().size());

            // The final subList assertion relies on this list growing as commands reach the
            // server. Its size before the menu clicks marks where this test's commands begin, so
            // traffic sent during start is left out.
            List<String> sent = server.getComandos();
            int before = sent.size();
            shadowOf(live).clickMenuItem(R.id.cmdsleep);
            AlertDialog sleep = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) sleep.findViewById(R.id.custom_info_edtext_input)).setText("3");
            sleep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Each command is confirmed twice: by its response toast and by the mode name in the
            // tiempoGprs view.
            acknowledged(live, R.string.modoSleepResponse, "SLEEP");
            shadowOf(live).clickMenuItem(R.id.clearcmd);
            acknowledged(live, R.string.clearCMDResponse, "TGSM");
            shadowOf(live).clickMenuItem(R.id.cmdbatesafe);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            acknowledged(live, R.string.modoBatterySaveResponse, "SAVE");
            shadowOf(live).clickMenuItem(R.id.cmdtrack);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            acknowledged(live, R.string.modoTrackResponse, "TRACK");
            // Each command joins tag id, command number and value with '+'. Here that is sleep 1
            // with the typed 3, then clear 3, battery save 4 and track 5, each with 8.
            assertEquals(List.of("1001+1+3", "1001+3+8", "1001+4+8", "1001+5+8"), sent.subList(before, sent.size()));
        } finally {
            c.pause().stop().destroy();
        }
    }

    /** In server mode the positions the UDP server sends are drawn, and the last report's readouts shown. */
    @Test
    public void serverModeDrawsUdpPositions() throws Exception {
        TestSupport.useServer();
        TestSupport.prefs().edit().putString("usuario", "demo").commit(); // no "." : no password
        ActivityController<LiveMode> sinClave = start("2");
        // In mode 2 a user name with no password part stops the activity at start: it shows a
        // configurationError toast and hands over to MainActivity.
        assertTrue(ShadowToast.showedToast(sinClave.get().getString(R.string.configurationError)));
        assertEquals(MainActivity.class.getName(), shadowOf(sinClave.get()).getNextStartedActivity().getComponent().getClassName());
        sinClave.pause().stop().destroy();

        // The server is set up again for the real run. GPS is enabled before start because the
        // distance readout checked below is measured from the falconer's position.
        TestSupport.useServer();
        shadowOf(TestSupport.context().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<LiveMode> c = start("2");
        LiveMode live = c.get();
        try {
            TestSupport.falconerAt(40.45, -3.90);
            assertTrue(TestSupport.waitFor(() -> marker(R.drawable.iconoudp, new LatLng(40.4521, -3.9013)) != null, 9000));
            List<LatLng> line = udpLine().getPoints();
            // Mode 2 draws six points, one more than mode 1. The camera is centred on the line's
            // last point, 40.44,-3.91, while the report marker sits at 40.4521,-3.9013.
            assertEquals(6, line.size());
            assertEquals(new LatLng(40.44, -3.91), line.get(5));
            assertEquals(new LatLng(40.44, -3.91), LiveMode.mapa.getCameraPosition().target);
            // the newest report: 152 m, 42 (shown as showDatos shows it), battery 3.8 V, sent 1 min ago
            assertEquals("152", text(live, R.id.tv4_v2));
            assertEquals("76", text(live, R.id.tv1_v2));
            float[] d = new float[1];
            // Expected distance from the falconer at 40.45,-3.90 to the marker, about 258 m. It is
            // under 1 km, so the readout shows whole metres with %.0f.
            Location.distanceBetween(40.45, -3.90, 40.4521, -3.9013, d);
            assertEquals(String.format("%.0f", d[0]), text(live, R.id.tv6_v2));
            assertEquals(R.drawable.battery40b, shadowOf(((ImageView) live.findViewById(R.id.imBattery_v2)).getDrawable()).getCreatedFromResId());
            // Only the HH:mm shape is checked, because the shown time depends on when the test
            // runs.
            assertTrue(text(live, R.id.horaGprs_v2).matches("\\d\\d:\\d\\d"));
            assertEquals("1", live.getTiempoGprs().getText().toString());
        } finally {
            c.pause().stop().destroy();
            TestSupport.drain(); // sendUDP ends with a 5 s TimeoutOperation on the shared serial executor
        }
    }

    /** obtenerPuntosPB takes a reply only when its field count is field 3 + 11 and it ends in '#'. */
    @Test
    public void udpReplyAcceptanceRule() throws Exception {
        TestSupport.useServer();
        ActivityController<LiveMode> c = start("1");
        try {
            // sendUDP is an inner class, so it is created through the activity instance.
            LiveMode.sendUDP udp = c.get().new sendUDP();
            // Accepted reply: split on '.', it has 15 fields and field 3 is "4", and 4 + 11 = 15.
            // Each point field such as "40,5|-3,5" is latitude|longitude with a comma as decimal
            // mark, giving 40.5,-3.5.
            ArrayList<LatLng> prev = udp.obtenerPuntosPB("PB.1.0.4.1001.40,5|-3,5.40,6|-3,6$.1.2.10:00.38.270.42.152.#");
            assertEquals(List.of(new LatLng(40.5, -3.5), new LatLng(40.6, -3.6)), prev);
            // Storing this list as the current UDP points lets each rejected reply below be
            // recognised: the method hands back this same object.
            c.get().setLatLngUdp(prev);
            // Field 3 reads 5 here, which asks for 16 fields while the reply has 15.
            assertTrue(prev == udp.obtenerPuntosPB("PB.1.0.5.1001.40,5|-3,5.40,6|-3,6.1.2.10:00.38.270.42.152.#"));
            // The field count is right, but the reply ends in 'X' instead of '#'.
            assertTrue(prev == udp.obtenerPuntosPB("PB.1.0.4.1001.40,5|-3,5.40,6|-3,6.1.2.10:00.38.270.42.152.X"));
            // Count and ending are both right, but the longitude "x" is not a number, so the reply
            // is still rejected.
            assertTrue(prev == udp.obtenerPuntosPB("PB.1.0.4.1001.40,5|x.40,6|-3,6.1.2.10:00.38.270.42.152.#"));
        } finally {
            c.pause().stop().destroy();
        }
    }

    private static ActivityController<LiveMode> start(String rtsmode) {
        TestSupport.prefs().edit().putString("rtsmode", rtsmode).putString("rtsid", "1001").commit();
        // Bluetooth on, no tag bonded.
        shadowOf(TestSupport.context().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // setup takes the activity through create, start and resume, so menus and listeners exist
        // when this returns.
        return Robolectric.buildActivity(LiveMode.class).setup();
    }

    private static void acknowledged(LiveMode live, int respuesta, String modo) throws InterruptedException {
        String texto = live.getString(respuesta);
        // The expected text doubles as the failure message. The wait covers the server round trip.
        assertTrue(texto, TestSupport.waitFor(() -> texto.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(modo, live.getTiempoGprs().getText().toString());
    }

    private static String text(LiveMode live, int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    private static Marker marker(int icon, LatLng at) {
        for (Marker m : LiveMode.mapa.getMarkers())
            if (m.getIcon().getResourceId() == icon && at.equals(m.getPosition())) return m;
        return null;
    }

    private static Polyline udpLine() {
        for (Polyline p : LiveMode.mapa.getPolylines())
            if (p.getColor() == android.graphics.Color.argb(254, 254, 163, 0)) return p;
        // Failing here stops the test at once with a clear message, instead of leaving a null for
        // the caller to trip on.
        throw new AssertionError("no UDP line");
    }
}
