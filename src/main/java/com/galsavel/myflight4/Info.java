/*
 * Shows the app name and the installed versionName, formatted through the info_version string, on
 * a drawer screen.
 */
package com.galsavel.myflight4;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class Info extends DrawerActivity {

    public Info() {
        // Its own entry, drawer_info, only closes the drawer here.
        super(R.id.drawer_info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setupDrawer();

        // Stays blank if the package lookup fails, so the text then shows no version number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.infoText)).setText(getResources().getString(R.string.info_version, getResources().getString(R.string.app_name), version));
    }
}
