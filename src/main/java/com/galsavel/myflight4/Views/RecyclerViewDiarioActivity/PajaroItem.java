package com.galsavel.myflight4.Views.RecyclerViewDiarioActivity;

import android.graphics.Bitmap;

/**
 * A bird of the diary: its name and picture (may be null).
 */
public class PajaroItem {

    private String nombre;
    private Bitmap imagen;

    public PajaroItem(String nombre, Bitmap imagen) {
        this.nombre = nombre;
        this.imagen = imagen;
    }

    public String getNombre() { return nombre; }

    public Bitmap getImagen() { return imagen; }
}
