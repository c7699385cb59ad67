/*
 * Records the screen to an mp4 file, and a projection must be set before starting. startRecording
 * configures the platform recorder, then mirrors the display into the recorder's input surface
 * through that projection. releaseEncoders undoes both pieces. The projection's stop callback and
 * a failed start both run it, so recording can start again later with the same projection.
 */
package com.galsavel.myflight4.Class;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

import com.galsavel.myflight4.R;
import com.galsavel.myflight4.SimulationMode;

import java.io.File;

/**
 * Screen recorder of SimulationMode: a MediaProjection virtual display feeding
 * android.media.MediaRecorder into an mp4 in the app's external files folder.
 */
public class MediaRecorder {

    private final SimulationMode activity;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private android.media.MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Tells whether the current projection already carries the stop callback, so that repeated
     * starts register it only once.
     */
    private boolean callbackRegistrado;

    public MediaRecorder(SimulationMode activity) {
        this.activity = activity;
    }

    public MediaProjectionManager getmMediaProjectionManager() { return mMediaProjectionManager; }

    public void setmMediaProjectionManager(MediaProjectionManager mMediaProjectionManager) {
        this.mMediaProjectionManager = mMediaProjectionManager;
    }

    public MediaProjection getmMediaProjection() { return mMediaProjection; }

    public void setmMediaProjection(MediaProjection mMediaProjection) {
        this.mMediaProjection = mMediaProjection;
        // A newly set projection has no callback yet.
        callbackRegistrado = false;
    }

    /**
     * Throws RuntimeException with a message shown to the user when recording cannot start.
     */
    public void startRecording() {
        if (mMediaProjection == null)
            throw new RuntimeException(activity.getString(R.string.recorder_error) + " (no projection)");
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Encoders want even sizes.
        int ancho = metrics.widthPixels & ~1;
        // Clearing the low bit rounds odd sizes down: 1081 becomes 1080, and even values stay as
        // they are.
        int alto = metrics.heightPixels & ~1;
        // The millisecond timestamp gives each recording its own file name.
        File video = new File(activity.getExternalFilesDir(null), "simulation_" + System.currentTimeMillis() + ".mp4");
        try {
            recorder = new android.media.MediaRecorder();
            recorder.setVideoSource(android.media.MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(android.media.MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(ancho, alto);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(5000000);
            recorder.setOutputFile(video.getAbsolutePath());
            // prepare must follow every setter and come before getSurface, which has no surface to
            // hand out until then.
            recorder.prepare();
            if (!callbackRegistrado) {
                // Needed before createVirtualDisplay on current Android.
                mMediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        releaseEncoders();
                    }
                }, null);
                callbackRegistrado = true;
            }
            // The virtual display has the screen's size and density and draws straight into the
            // recorder's surface.
            virtualDisplay = mMediaProjection.createVirtualDisplay("SimulationMode", ancho, alto, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
        } catch (Exception e) {
            // Releases whatever was created before the failure, then rethrows with the localised
            // message so the caller can show it.
            releaseEncoders();
            throw new RuntimeException(activity.getString(R.string.recorder_error) + " " + e.getMessage(), e);
        }
    }

    /**
     * Each piece is released once and then nulled, so a second call, or a call after a failed
     * start, does nothing more; the projection itself is left running.
     */
    public void releaseEncoders() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded yet.
            }
            // reset and then release free the native recorder, and clearing the field makes the
            // next start build a fresh one.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }
}
