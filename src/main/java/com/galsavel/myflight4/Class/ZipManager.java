/*
 * Copies each existing file into one zip archive in 4 KB chunks, skipping paths that are missing,
 * and logs an I/O error instead of throwing it.
 */
package com.galsavel.myflight4.Class;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files that exist into zipPath, each under its own name.
 */
public class ZipManager {

    public ZipManager() {
    }

    public void zip(String[] files, String zipPath) {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
            byte[] buffer = new byte[4096];
            for (String fichero : files) {
                File f = new File(fichero);
                if (!f.exists()) continue;
                // Only the bare file name is stored, so two paths ending in the same name make
                // putNextEntry throw ZipException, an IOException, which ends the whole zip at the
                // catch below.
                out.putNextEntry(new ZipEntry(f.getName()));
                FileInputStream in = new FileInputStream(f);
                int leidos;
                while ((leidos = in.read(buffer)) != -1) {
                    out.write(buffer, 0, leidos);
                }
                in.close();
                out.closeEntry();
            }
            out.close();
        } catch (IOException e) {
            Log.w("ZipManager", "zip: " + e.getMessage());
        }
    }
}
