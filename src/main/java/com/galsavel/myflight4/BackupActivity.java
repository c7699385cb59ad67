/*
 * Backup screen that starts CopiaSeguridad operations 0 to 5 as background tasks. Buttons 0 to 3
 * start their operation at once with no Uri. Buttons 4 and 5 first open the system document
 * picker, and onActivityResult then passes the request code as the operation number together with
 * the chosen Uri. Each run disables every button until the task's onPostExecute turns them back
 * on. The progress views are made public through getters, and showPopup offers to share a file
 * through the app's FileProvider.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsavel.myflight4.Backup.CopiaSeguridad;

import java.io.File;

/**
 * Backup screen: one button per CopiaSeguridad operation, and the progress views it drives.
 */
public class BackupActivity extends DrawerActivity {

    /**
     * These request codes are also operation numbers, because onActivityResult passes requestCode
     * straight to ejecutar. Changing them would change which operation runs.
     */
    private static final int CREAR_FICHERO = 4;
    private static final int ABRIR_FICHERO = 5;

    ProgressBar progressBarBackup;
    TextView progressText;
    Button[] botones;

    public BackupActivity() {
        super(R.id.drawer_backup);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        // Locks this screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setupDrawer();

        progressBarBackup = findViewById(R.id.progressBarBackup);
        progressText = findViewById(R.id.progressTextBackup);

        // Button order matches the operation numbers 0 to 5 of CopiaSeguridad.
        botones = new Button[]{findViewById(R.id.btnRestore), findViewById(R.id.btnBackup),
                findViewById(R.id.btnRegenerar), findViewById(R.id.btnShare),
                findViewById(R.id.btnBackupFile), findViewById(R.id.btnRestoreFile)};
        // Only buttons 0 to 3 are wired here; buttons 4 and 5 get their own listeners below,
        // because they need a document chosen first.
        for (int i = 0; i < 4; i++) {
            // The loop variable is copied to a final local so that each anonymous listener keeps
            // its own operation number.
            final int operacion = i;
            botones[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ejecutar(operacion, null);
                }
            });
        }
        botones[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the system to create a new document under the suggested name. The chosen
                // Uri comes back through onActivityResult with request code CREAR_FICHERO.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_TITLE, "myFlightV2Backup.realm");
                startActivityForResult(intent, CREAR_FICHERO);
            }
        });
        botones[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Accepts any MIME type, so a backup file is offered in the picker whatever type
                // its provider reports.
                intent.setType("*/*");
                startActivityForResult(intent, ABRIR_FICHERO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result with no Uri, starts nothing, and the buttons stay
        // enabled because setEstadoCarga was never called.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            ejecutar(requestCode, data.getData());
        }
    }

    /**
     * Runs one operation with the buttons off; they come back on when it ends.
     */
    private void ejecutar(int operacion, Uri uri) {
        // The buttons are disabled before the task starts, so a second operation can't be started
        // while this one runs.
        setEstadoCarga(true);
        // AsyncTask calls onPostExecute on the main thread after the background work ends, so the
        // buttons can be re-enabled there.
        new CopiaSeguridad(this, operacion, uri) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setEstadoCarga(false);
            }
        }.execute();
    }

    public ProgressBar getProgressBarBackup() {
        return progressBarBackup;
    }

    public TextView getProgressText() {
        return progressText;
    }

    /**
     * True while an operation runs: buttons off, progress shown.
     */
    public void setEstadoCarga(boolean cargando) {
        for (Button boton : botones) {
            boton.setEnabled(!cargando);
        }
        // Ending a run only re-enables the buttons. The progress bar and text stay visible with
        // their last values until the next run resets them to zero and empty.
        if (cargando) {
            progressBarBackup.setProgress(0);
            progressBarBackup.setVisibility(View.VISIBLE);
            progressText.setText("");
            progressText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the message and offers to send the file through the app's FileProvider.
     */
    public void showPopup(final File file, String mensaje) {
        new AlertDialog.Builder(this)
                .setMessage(mensaje)
                .setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The authority must match a FileProvider declared by the app, and the
                        // file must lie in a path that provider shares; otherwise getUriForFile
                        // throws IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(BackupActivity.this, "com.galsavel.myflight4.fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/octet-stream");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Lets the receiving app read the content Uri for as long as it handles
                        // this intent.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.send)));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.daidalos_ok), null)
                .show();
    }
}
