/*
 * File-picking dialog that starts at the root of external storage. It lists a "/.." entry when the
 * folder has a parent, then the subfolders, then the files. Choosing a folder saves it in carpeta
 * and shows the dialog again for that folder. Choosing a file passes it to the listener, if one is
 * set. Two parallel lists built in the same order link each row of the dialog to its File.
 */
package com.galsavel.myflight4.Class;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog that walks the storage's folders ("/.." goes up) and hands the chosen file to its
 * listener.
 */
public class FileChooser {

    /**
     * Label of the row that leads to the parent folder.
     */
    private static final String ARRIBA = "/..";

    private final Activity activity;
    /**
     * Current folder. It persists between calls, so calling showDialog again opens where the user
     * last was.
     */
    private File carpeta;
    private FileSelectedListener fileListener;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileChooser(Activity activity) {
        this.activity = activity;
        this.carpeta = Environment.getExternalStorageDirectory();
    }

    public void setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
    }

    public void showDialog() {
        final ArrayList<File> ficheros = new ArrayList<>();
        final ArrayList<String> nombres = new ArrayList<>();
        // The storage root has no parent, so it gets no "/.." row.
        if (carpeta.getParentFile() != null) {
            ficheros.add(carpeta.getParentFile());
            nombres.add(ARRIBA);
        }
        // listFiles returns null when the folder can't be read; the dialog then shows only the
        // "/.." row.
        File[] contenido = carpeta.listFiles();
        if (contenido != null) {
            // File.compareTo orders by path name, and both loops below keep that order.
            Arrays.sort(contenido);
            // Folders first, then files.
            for (File f : contenido) {
                if (f.isDirectory()) {
                    ficheros.add(f);
                    nombres.add(f.getName() + "/");
                }
            }
            for (File f : contenido) {
                if (!f.isDirectory()) {
                    ficheros.add(f);
                    nombres.add(f.getName());
                }
            }
        }

        new AlertDialog.Builder(activity)
                .setTitle(carpeta.getPath())
                .setItems(nombres.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ficheros and nombres are built in the same order, so the row index that
                        // was clicked picks the matching File.
                        File elegido = ficheros.get(which);
                        if (elegido.isDirectory()) {
                            // AlertDialog closes after an item is clicked, so opening the dialog
                            // again shows the new folder in its place.
                            carpeta = elegido;
                            showDialog();
                        } else if (fileListener != null) {
                            fileListener.fileSelected(elegido);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
