/*
 * Background task that downloads one file over HTTP, saves it as app.apk, and then opens it with
 * the system package installer. doInBackground returns the saved file, or null when the response
 * code isn't 200 or an IOException occurs. onPostExecute runs only when a file was saved, and
 * turns it into a FileProvider content Uri. setContext must be called before execute, because both
 * steps use the context.
 */
package com.galsavel.myflight4.Class;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update APK from the given URL into the app's storage and hands it to the
 * package installer through the app's FileProvider.
 */
public class AutoUpdate extends AsyncTask<String, Void, File> {

    private Context context;

    public void setContext(Context contexto) {
        this.context = contexto;
    }

    @Override
    protected File doInBackground(String... urls) {
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any status other than 200, including redirects, gives up and returns null, and no
            // file is written.
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("AutoUpdate", "HTTP " + conexion.getResponseCode());
                return null;
            }
            File carpeta = context.getExternalFilesDir(null);
            // Falls back to internal storage when external storage isn't available.
            if (carpeta == null) carpeta = context.getFilesDir();
            // The name never changes, so each download overwrites the previous APK.
            File apk = new File(carpeta, "app.apk");
            InputStream in = conexion.getInputStream();
            FileOutputStream out = new FileOutputStream(apk);
            byte[] buffer = new byte[4096];
            int leidos;
            while ((leidos = in.read(buffer)) != -1) {
                out.write(buffer, 0, leidos);
            }
            out.close();
            in.close();
            conexion.disconnect();
            return apk;
        } catch (IOException e) {
            Log.w("AutoUpdate", "download: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(File apk) {
        // A null result means the download failed, so the installer isn't opened.
        if (apk == null) return;
        Uri uri = FileProvider.getUriForFile(context, "com.galsavel.myflight4.fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK allows the installer to start even when the context isn't an
        // Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
