package com.galsavel.myflight4.Backup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A File that hands back its own bytes, so a backup written to it can be copied to a Uri.
 */
public class CustomFile extends File {

    public CustomFile(File parent, String name) {
        super(parent, name);
    }

    public byte[] getSerialData() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(this);
        try {
            byte[] buffer = new byte[4096];
            int leidos;
            while ((leidos = in.read(buffer)) != -1) {
                out.write(buffer, 0, leidos);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
