package com.galsavel.myflight4;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a splash screen to the user
 */
public class SplashScreenActivity extends Activity {
    /**
     * Delay in milliseconds before MainActivity is launched.
     */
    private static final long SPLASH_SCREEN_DELAY = 1500;
    private Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before setContentView, because window features can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        /* Timer task that starts the main activity
         * and closes this splash screen after a delay.*/

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                /* Create an Intent that will start the main activity. */

                Intent mainIntent = new Intent().setClass(SplashScreenActivity.this, MainActivity.class);

                // Flags MainActivity that it was started from the splash screen.
                Bundle b = new Bundle();b.putBoolean("inicio", true);
                mainIntent.putExtras(b);

                startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so back from MainActivity does
                // not return to it.
                finish();
            }
        };

        timer = new Timer();
        timer.schedule(task, SPLASH_SCREEN_DELAY);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the delay ends opens nothing.
        timer.cancel();
    }
}
