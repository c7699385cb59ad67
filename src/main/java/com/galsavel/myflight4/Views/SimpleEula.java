/*
 * Shows the licence dialog unless the current version's key is already true. Only its two buttons
 * can dismiss it. Accepting records the key. Declining finishes the activity and leaves the key
 * unset, so the dialog returns on the next show.
 */
package com.galsavel.myflight4.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.galsavel.myflight4.R;

/**
 * Licence agreement shown once per app version. Accepting stores "eula_" + versionCode = true
 * in the default preferences; declining closes the activity.
 */
public class SimpleEula {

    private static final String EULA_PREFIX = "eula_";
    private final Activity mActivity;

    public SimpleEula(Activity context) {
        mActivity = context;
    }

    public void show() {
        // Stays 0 if the lookup fails, which gives the key "eula_0".
        int versionCode = 0;
        try {
            versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A new versionCode gives a new key, so each update asks again; for example, version 12
        // checks "eula_12".
        final String eulaKey = EULA_PREFIX + versionCode;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (prefs.getBoolean(eulaKey, false)) return;

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes to disk asynchronously, but the in-memory value is set at
                        // once.
                        prefs.edit().putBoolean(eulaKey, true).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                })
                .show();
    }
}
