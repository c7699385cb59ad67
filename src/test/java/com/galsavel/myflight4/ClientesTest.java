/*
 * These Robolectric tests drive LiveMode and MainActivity against the stub server from
 * TestSupport. They check that each error answer of the ID, position and event clients ends in
 * exactly one toast with its matching string, and that an unreachable server leaves the tag
 * spinner, the map markers and the event list empty. Each test calls TestSupport.useServer()
 * before it writes preferences. Each one ends its activity through pause, stop and destroy in a
 * finally block, so a failed assertion still tears it down.
 */
package com.galsavel.myflight4;

import android.bluetooth.BluetoothManager;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsavel.myflight4.Rest.ClienteID;
import com.galsavel.myflight4.Rest.ClienteRest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How the web clients handle the server's error answers and an unreachable server. */
@RunWith(RobolectricTestRunner.class)
public class ClientesTest {
    /** A wrong password: the ID list and the positions each end in "wrong login". */
    @Test
    public void wrongLoginIsReported() throws Exception {
        TestSupport.useServer();
        // The user is committed before startLive so the activity reads it during setup; the stub
        // answers this user as a wrong login.
        TestSupport.prefs().edit().putString("usuario", "demo.mala").commit();
        ActivityController<LiveMode> c = startLive();
        LiveMode live = c.get();
        try {
            String noLogin = live.getString(R.string.noLogin);
            // The wrong-login toast comes from the ID list request started at setup; waitFor polls
            // for up to 5000 ms.
            assertTrue(TestSupport.waitFor(() -> noLogin.equals(ShadowToast.getTextOfLatestToast()), 5000));
            Spinner tags = live.findViewById(R.id.CmbOpciones);
            assertEquals(1, tags.getCount()); // only the tag of the settings, 1001

            TextView altura = live.findViewById(R.id.tv4_v2);
            String antes = altura.getText().toString();
            // Counting toasts before the click proves the position request adds exactly one more,
            // with the same text, and leaves the height label as it was.
            int toasts = ShadowToast.shownToastCount();
            live.findViewById(R.id.imgDireccion_v2).performClick();
            assertTrue(TestSupport.drain());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(noLogin, ShadowToast.getTextOfLatestToast());
            assertEquals(antes, altura.getText().toString());

        } finally {
            c.pause().stop().destroy();
        }
    }

    /** The other error codes of ClienteID (-14, -2, -100) and ClienteRest (-2, -14, -100) each show their message. */
    @Test
    public void errorCodesShowTheirMessages() throws Exception {
        TestSupport.useServer();
        ActivityController<LiveMode> c = startLive();
        LiveMode live = c.get();
        try {
            // The startup requests are drained first, so their toasts cannot be counted by the
            // first expect.
            assertTrue(TestSupport.drain());
            expect(live, R.string.noIDList, new ClienteID(true, "sintags", ".", "clave", live));
            expect(live, R.string.noID, rest(live, "2000"));
            expect(live, R.string.noCoordenadas, rest(live, "1002")); // its reports are 3 days old, diasGPRS is 2
            TestSupport.answerWith("{\"error\":\"-2\"}");
            expect(live, R.string.noID, new ClienteID(true, "demo", ".", "clave", live));
            TestSupport.answerWith("{\"error\":\"-100\"}");
            expect(live, R.string.noBBDD, new ClienteID(true, "demo", ".", "clave", live));
            expect(live, R.string.noBBDD, rest(live, "1001"));
            // After every error the GPRS time label still holds "TGSM" and no marker was put on
            // the map.
            assertEquals("TGSM", live.getTiempoGprs().getText().toString());
            assertTrue(LiveMode.mapa.getMarkers().isEmpty());
        } finally {
            c.pause().stop().destroy();
        }
    }

    /** No server: no tags, no positions, no command acknowledged, and no crash. */
    @Test
    public void unreachableServer() throws Exception {
        TestSupport.useServer();
        // Nothing listens on port 9 of the loopback address, so every request fails to connect.
        TestSupport.prefs().edit().putString("serverUrl", "http://127.0.0.1:9").commit();
        ActivityController<LiveMode> c = startLive();
        LiveMode live = c.get();
        try {
            assertTrue(TestSupport.drain());
            // Only the tag from the settings is listed.
            assertEquals(1, ((Spinner) live.findViewById(R.id.CmbOpciones)).getCount());
            live.findViewById(R.id.imgDireccion_v2).performClick();
            shadowOf(live).clickMenuItem(R.id.clearcmd);
            assertTrue(TestSupport.drain());
            // A second drain lets any work queued while the first ran finish before the toast is
            // read.
            assertTrue(TestSupport.drain());
            assertEquals(live.getString(R.string.clearCMD), ShadowToast.getTextOfLatestToast());
            assertTrue(LiveMode.mapa.getMarkers().isEmpty());
        } finally {
            c.pause().stop().destroy();
        }
    }

    /** ClienteEventos: an error answer, then no server at all, list no events. */
    @Test
    public void eventsErrorAnswerOrNoServerListNothing() throws Exception {
        TestSupport.useServer();
        TestSupport.answerWith("{\"error\":\"-100\"}");
        for (int i = 0; i < 2; i++) {
            ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                assertTrue(TestSupport.drain());
                assertEquals(0, ((ListView) m.get().findViewById(R.id.listViewEvento)).getAdapter().getCount());
            } finally {
                m.pause().stop().destroy();
            }
            TestSupport.prefs().edit().putString("serverUrl", "http://127.0.0.1:9").commit();
        }
    }

    private static ActivityController<LiveMode> startLive() {
        TestSupport.prefs().edit().putString("rtsmode", "1").putString("rtsid", "1001").commit();
        // The shadowed Bluetooth adapter is set to enabled before the activity is built.
        shadowOf(TestSupport.context().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        return Robolectric.buildActivity(LiveMode.class).setup();
    }

    private static ClienteRest rest(LiveMode live, String tag) {
        return new ClienteRest(true, "demo", ".", "clave", tag, "100", "2", null, null, live);
    }

    /**
     * Records the toast count, runs the task and waits up to 5 s for FINISHED. AsyncTask only
     * reaches FINISHED after onPostExecute, so a toast shown there is already counted. Exactly one
     * new toast must appear, with the given string.
     */
    private static void expect(LiveMode live, int mensaje, AsyncTask<Void, Void, Void> cliente) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        cliente.execute();
        assertTrue(TestSupport.waitFor(() -> cliente.getStatus() == AsyncTask.Status.FINISHED, 5000));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(live.getString(mensaje), ShadowToast.getTextOfLatestToast());
    }
}
