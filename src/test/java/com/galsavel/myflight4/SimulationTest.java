package com.galsavel.myflight4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import static com.galsavel.myflight4.TestSupport.frame;
import static com.galsavel.myflight4.TestSupport.idle;
import static com.galsavel.myflight4.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SimulationMode replays a stored session (readouts, map, play, pause, step, speeds, sound, recording). */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
    private ActivityController<SimulationMode> controller;
    private SimulationMode sim;
    private TextView tv4;

    @Before
    public void replay() {
        TestSupport.prefs().edit().putString("intervalTTS", "1").commit();
        // Barometric altitude 650..1000 m: tv4 shows it above the first frame (0, 50, 130, 250, 350).
        long id = TestSupport.storeSession("sim", frame(1, "120000", 40.45, -3.70, 650),
                frame(2, "120001", 40.451, -3.701, 700), frame(3, "120002", 40.452, -3.702, 780),
                frame(4, "120003", 40.453, -3.703, 900), frame(5, "120004", 40.454, -3.704, 1000));
        controller = Robolectric.buildActivity(SimulationMode.class,
                new Intent(TestSupport.context(), SimulationMode.class).putExtra("id", id)).setup();
        sim = controller.get();
        tv4 = sim.findViewById(R.id.tv4);
    }

    @After
    public void leave() {
        sim.onBackPressed(); // the app's own way out: stops the timer
        controller.pause().stop().destroy();
    }

    private boolean shows(String altura, long ms) throws InterruptedException {
        return waitFor(() -> altura.contentEquals(tv4.getText()), ms);
    }

    private void click(int id) {
        sim.findViewById(id).performClick();
    }

    @Test
    public void playPauseAndSpeedsReplayTheFlightOnTheMap() throws Exception {
        final GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) sim.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
        idle(50);
        // Preview of the whole flight: falconer and bird, bird track and falconer track.
        assertEquals(2, mapa[0].getMarkers().size());
        assertEquals(2, mapa[0].getPolylines().size());

        click(R.id.imageView2);
        assertEquals("2x", ((TextView) sim.findViewById(R.id.desc2)).getText().toString());
        click(R.id.imgDireccion);
        assertTrue(shows("50", 2500));
        click(R.id.imgDireccion); // pause
        idle(900);
        assertEquals("50", tv4.getText().toString());
        assertEquals("00:01", ((TextView) sim.findViewById(R.id.chronometer)).getText().toString());

        click(R.id.imageView2);
        click(R.id.imageView2);
        assertEquals("10x", ((TextView) sim.findViewById(R.id.desc2)).getText().toString());
        click(R.id.imgDireccion);
        assertTrue("three frames within 1 s (at 2x they take 1.5 s)", shows("350", 1000));
        assertEquals("00:04", ((TextView) sim.findViewById(R.id.chronometer)).getText().toString());
        boolean birdAtLastFix = false;
        for (Marker m : mapa[0].getMarkers()) {
            LatLng p = m.getPosition();
            birdAtLastFix |= Math.abs(p.latitude - 40.454) < 1e-4 && Math.abs(p.longitude + 3.704) < 1e-4;
        }
        assertTrue(birdAtLastFix);
        click(R.id.imageView3);
        assertEquals("5x", ((TextView) sim.findViewById(R.id.desc2)).getText().toString());
    }

    @Test
    public void stepBeepsAndSpeaksAsToggled() throws Exception {
        int tonos = ShadowToneGenerator.getPlayedTones().size();
        sim.findViewById(R.id.imgDireccion).performLongClick(); // one frame
        assertTrue(waitFor(() -> "12:00:00".contentEquals(((TextView) sim.findViewById(R.id.horaBlue)).getText()), 200));
        assertEquals("0", tv4.getText().toString());
        assertEquals("the maximum speed takes in the frame's", "37", ((TextView) sim.findViewById(R.id.tv3)).getText().toString());
        assertEquals("beep for the frame", tonos + 1, ShadowToneGenerator.getPlayedTones().size());

        click(R.id.imgAltavoz); // beep off (the click itself beeps)
        tonos = ShadowToneGenerator.getPlayedTones().size();
        sim.findViewById(R.id.imgDireccion).performLongClick();
        assertTrue(shows("50", 200));
        assertEquals(tonos, ShadowToneGenerator.getPlayedTones().size());

        sim.findViewById(R.id.imgAltavoz).performLongClick(); // voice on, every frame (intervalTTS 1)
        ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        sim.findViewById(R.id.imgDireccion).performLongClick();
        assertTrue(shows("130", 200));
        assertNull(voz.getLastSpokenText());
        sim.findViewById(R.id.imgDireccion).performLongClick();
        assertTrue(shows("250", 200));
        assertEquals("250", voz.getLastSpokenText());

        sim.findViewById(R.id.imgAltavoz).performLongClick(); // voice off
        voz.clearLastSpokenText();
        sim.findViewById(R.id.imgDireccion).performLongClick();
        assertTrue(shows("350", 200));
        assertNull(voz.getLastSpokenText());
    }

    @Test
    public void recordingAsksForCaptureShowsTheRecorderErrorAndStops() throws Exception {
        Intent captura = sim.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        ShadowActivity shadow = shadowOf(sim);
        click(R.id.imgRec);
        Intent pedido = shadow.getNextStartedActivity();
        assertEquals(captura.getComponent(), pedido.getComponent());

        // The host grants no MediaProjection: the recorder's RuntimeException message is shown.
        shadow.receiveResult(pedido, Activity.RESULT_OK, new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String mensaje = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(mensaje, mensaje.startsWith(sim.getString(R.string.recorder_error)));

        click(R.id.imgRec); // stop
        assertNull(shadow.getNextStartedActivity());
        click(R.id.imgRec); // a new recording asks again
        assertEquals(captura.getComponent(), shadow.getNextStartedActivity().getComponent());
        // The end of the replay stops the recording too.
        click(R.id.imageView2);
        click(R.id.imageView2);
        click(R.id.imageView2);
        click(R.id.imgDireccion);
        assertTrue(shows("350", 1000));
        idle(250);
        click(R.id.imgRec);
        assertEquals(captura.getComponent(), shadow.getNextStartedActivity().getComponent());
    }
}
