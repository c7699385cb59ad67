/*
 * These tests exercise FirmwareActivity: downloading a tag's program from the stub server, then
 * running the update over a shadowed Bluetooth socket bonded to a device named "MicroF". The
 * nested Tag plays that device. It reads what the app writes, cuts it into frames at each LF CR
 * ending, records every frame and writes back the reply its function chooses, followed by CR. The
 * tests call tag.answer() inside waitFor so replies keep coming while they poll. One run checks
 * every hex record and the jump vector sent, then the buttons and the silence afterwards. The
 * low-battery run checks the dialog and the off frame, and the last test steps through each
 * download failure.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tag's program downloaded from the server, then the update protocol run against a tag that answers. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private static final byte[] RT_OFF = {0x4F, 0, 0x0F, 1};

    /** Plays the tag: reads the app's frames (each ended by LF CR) off the socket and answers as told. */
    private static final class Tag {
        final InputStream sink;
        final OutputStream feeder;
        /**
         * Holds the bytes of a frame not yet ended, across calls to answer.
         */
        final ByteArrayOutputStream parte = new ByteArrayOutputStream();
        final List<byte[]> frames = new ArrayList<>();
        final Function<byte[], String> replies;

        Tag(Function<byte[], String> replies) throws Exception {
            android.bluetooth.BluetoothSocket s = TestSupport.socket(TestSupport.bondTag("MicroF"));
            sink = shadowOf(s).getOutputStreamSink();
            feeder = shadowOf(s).getInputStreamFeeder();
            this.replies = replies;
        }

        /** Answers every whole frame sent so far; true, so it can run inside waitFor. */
        boolean answer() {
            try {
                // Bytes are read one at a time and the end is checked after each one. For example
                // 4F 01 0F 01 0A 0D yields the frame 4F 01 0F 01 on the sixth byte. A lone LF CR
                // with nothing before it (length 2) does not end a frame.
                while (sink.available() > 0) {
                    parte.write(sink.read());
                    byte[] p = parte.toByteArray();
                    if (p.length > 2 && p[p.length - 2] == 0x0A && p[p.length - 1] == 0x0D) {
                        byte[] f = Arrays.copyOf(p, p.length - 2);
                        parte.reset();
                        frames.add(f);
                        String r = replies.apply(f);
                        if (r != null) feeder.write((r + "\r").getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            } catch (IOException e) {
                // The IOException is rethrown unchecked because answer is called from lambdas
                // passed to waitFor.
                throw new UncheckedIOException(e);
            }
            return true;
        }

        /** Whether nothing more is sent for a while (no retry timer left). */
        boolean quiet() throws Exception {
            // Whatever is already pending is discarded; anything that arrives in the next 700 ms
            // would come from a timer still running.
            TestSupport.idle(100);
            sink.skip(sink.available());
            TestSupport.idle(700);
            return sink.available() == 0;
        }
    }

    private static String status(FirmwareActivity a) {
        return ((TextView) a.findViewById(R.id.tv_update_status)).getText().toString();
    }

    /** Opens the screen with tag 1001 set, loads its program from the stub server and waits for the tag's link. */
    private static ActivityController<FirmwareActivity> loaded() throws Exception {
        TestSupport.useServer();
        TestSupport.prefs().edit().putString("rtsid", "1001").commit();
        ActivityController<FirmwareActivity> c = Robolectric.buildActivity(FirmwareActivity.class).setup();
        FirmwareActivity a = c.get();
        // a download that broke off at a malformed line leaves nothing for the next one
        a.actualizarFirmware(new ArrayList<>(Arrays.asList(":0400100000112233FF", ":xx")));
        assertEquals("Fichero no compatible", ShadowToast.getTextOfLatestToast());
        // The load button downloads tag 1001's program from the stub. The button container becomes
        // visible, and Update is enabled only once the tag's link is up.
        a.findViewById(R.id.btn_load_file).performClick();
        assertTrue(TestSupport.waitFor(() -> status(a).equals("PROGRAMA CARGADO..."), 5000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttons_container).getVisibility());
        assertTrue(TestSupport.waitFor(() -> a.findViewById(R.id.btn_update).isEnabled(), 5000));
        return c;
    }

    @Test
    public void downloadsTheProgramAndUpdatesTheTagToTheEnd() throws Exception {
        // A one-element array, so the reply lambda can change it.
        boolean[] borrada = {false};
        Tag tag = new Tag(f -> {
            // The four-byte 'O' frame with second byte 1 is answered with "1001,1,K".
            if (f.length == 4 && f[0] == 'O' && f[1] == 1) return "1001,1,K";
            if (f.length < 5) return null;
            // Byte 4 is the command letter after a four-byte header. In the vector frame 03 E9 'F'
            // 's' 'F', it is 'F'.
            switch (f[4]) {
                case 'B': // bootloader: erasing, then erased
                    if (borrada[0]) return "K!";
                    borrada[0] = true;
                    // The first 'B' frame is answered "KP" and every later one "K!".
                    return "KP";
                case 'G': return "K\u0011";
                // Only the nine-byte 'F' frame, the jump vector, gets "KA".
                case 'F': return f.length == 9 ? "KA" : null;
                case 'R': return "OK";
                default: return null;
            }
        });
        ActivityController<FirmwareActivity> c = loaded();
        FirmwareActivity a = c.get();
        tag.feeder.write("1001,0,K\r".getBytes(StandardCharsets.ISO_8859_1)); // the socket's reader may take 1 s
        // Over 2 s, answer keeps collecting frames; none may arrive before Update is pressed.
        assertFalse("nothing is sent before Update", TestSupport.waitFor(() -> tag.answer() && !tag.frames.isEmpty(), 2000));
        a.findViewById(R.id.btn_update).performClick();
        // The whole protocol runs, with the tag answering each frame, until the OK status shows or
        // 10 s pass.
        assertTrue(TestSupport.waitFor(() -> tag.answer() && status(a).equals("{{ ACTUALIZACION }} [OK]"), 10000));

        // every record of 1001.hex but the end-of-file one went out as 'FsG' + its bytes; the jump vector (0100) apart
        List<String> hex = Files.readAllLines(Paths.get("stubs/server/data/files/1001.hex"));
        // Only data records are sent, so the end-of-file record is left out of the expected list.
        hex.remove(":00000001FF");
        List<String> enviadas = new ArrayList<>();
        byte[] vector = null;
        for (byte[] f : tag.frames) {
            // The record's bytes run from index 5 to 8 bytes before the end and are rebuilt as an
            // uppercase ":…" line. Resent records are counted once.
            if (f.length > 13 && f[4] == 'G') {
                StringBuilder sb = new StringBuilder(":");
                for (int i = 5; i < f.length - 8; i++) sb.append(String.format("%02X", f[i]));
                if (!enviadas.contains(sb.toString())) enviadas.add(sb.toString());
            }
            if (f.length == 9 && f[4] == 'F') vector = f;
        }
        assertEquals(hex, enviadas);
        // The header 03 E9 is 0x03E9 = 1001, the tag's number; bytes 5 and 6 carry the vector
        // address 0100.
        assertArrayEquals(new byte[]{3, (byte) 0xE9, 'F', 's', 'F', 0x01, 0x00, '?', '?'}, vector);
        assertTrue(a.findViewById(R.id.btn_update).isEnabled());
        assertFalse(a.findViewById(R.id.btn_stop).isEnabled());
        assertTrue(tag.quiet());
        c.pause().stop().destroy();
    }

    @Test
    public void lowBatteryReplyStopsTheUpdateAndWarns() throws Exception {
        boolean[] respondida = {false};
        Tag tag = new Tag(f -> {
            if (f.length == 4 && f[0] == 'O') return f[1] == 1 ? "1001,1,K" : "1001,0,K"; // confirms on and off
            // Only the first 35-byte frame is answered, with "K`"; every frame after it gets no
            // reply.
            if (f.length == 35 && !respondida[0]) {
                respondida[0] = true;
                return "K`";
            }
            return null;
        });
        ActivityController<FirmwareActivity> c = loaded();
        FirmwareActivity a = c.get();
        a.findViewById(R.id.btn_update).performClick();
        assertTrue(TestSupport.waitFor(() -> tag.answer() && ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        // Answering for another 200 ms collects the off frame sent after the warning.
        TestSupport.waitFor(tag::answer, 200);

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.bootloader_low_battery), shadowOf(d).getMessage().toString());
        assertTrue(tag.frames.stream().anyMatch(f -> Arrays.equals(RT_OFF, f)));
        assertTrue(a.findViewById(R.id.btn_update).isEnabled());
        assertFalse(a.findViewById(R.id.btn_stop).isEnabled());
        // After 2 s of idling, the last frame is still RT_OFF, so the "1001,0,K" reply started no
        // new step.
        TestSupport.idle(2000);
        tag.answer();
        assertArrayEquals("the tag's reply to Stop starts nothing", RT_OFF, tag.frames.get(tag.frames.size() - 1));
        c.pause().stop().destroy();
    }

    @Test
    public void loadShowsEachFailureOfTheDownload() throws Exception {
        int puerto;
        // An ephemeral port is taken and closed again, so the fourth case connects to a port with
        // nothing listening.
        try (ServerSocket cerrado = new ServerSocket(0)) {
            puerto = cerrado.getLocalPort();
        }
        String server = "http://127.0.0.1:" + TestSupport.useServer().getHttpPort();
        // The third case appends a page path to the URL, so the stub's answer is not in the format
        // the client expects.
        String[][] casos = { // usuario, rtsid, serverUrl, message shown
                {"demo.mala", "1001", server, "Usuario o contrase\u00f1a incorrectos."},
                {"demo.clave", "1002", server, "El firmware est\u00e1 actualizado."},
                {"demo.clave", "1001", server + "/usercheck.html?", "Error en el formato de la respuesta."},
                {"demo.clave", "1001", "http://127.0.0.1:" + puerto, "Error de conexi\u00f3n al servidor."}};
        for (String[] caso : casos) {
            TestSupport.prefs().edit().putString("usuario", caso[0]).putString("rtsid", caso[1])
                    .putString("serverUrl", caso[2]).commit();
            ActivityController<FirmwareActivity> c = Robolectric.buildActivity(FirmwareActivity.class).setup();
            c.get().findViewById(R.id.btn_load_file).performClick();
            assertTrue(caso[3], TestSupport.waitFor(() -> caso[3].equals(ShadowToast.getTextOfLatestToast()), 5000));
            // After every failure the update buttons stay hidden.
            assertEquals(View.GONE, c.get().findViewById(R.id.buttons_container).getVisibility());
            c.pause().stop().destroy();
        }
        // a tag id without digits reads as tag 0
        TestSupport.prefs().edit().putString("rtsid", "RTS").commit();
        ActivityController<FirmwareActivity> c = Robolectric.buildActivity(FirmwareActivity.class).setup();
        // The screen shows "0" as the tag id.
        assertEquals("0", ((TextView) c.get().findViewById(R.id.txt_test_id)).getText().toString());
        c.pause().stop().destroy();
    }
}
