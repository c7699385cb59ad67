/*
 * Plain record of one flight-diary entry, filled once through its constructor and then only read.
 * The constructor turns the optional picture into text, so the entry can go through JSON.
 * getImageBitmap reverses that step on each call. Every other value is stored and returned exactly
 * as it was given.
 */
package com.galsavel.myflight4.Class;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * One diary entry, written by Gson. The picture is kept as a Base64 PNG in imagen (null if none).
 */
public class DiaVuelo {

    private String nombre;
    /**
     * PNG bytes as Base64 text; it stays null when the constructor got no bitmap.
     */
    private String imagen;
    private String alimentacion;
    private String presa;
    private String lance;
    private String clima;
    private String direccionViento;
    private int velocidadViento;
    private int velocidadPicado;
    private int velocidadHorizontal;
    private int temperatura;
    private int barometro;
    private int altura;
    private int id;
    private int tiempoVuelo;
    private int pesoInicial;
    private int pesoFinal;
    private long fecha;
    private double latitud;
    private double longitud;

    public DiaVuelo(String nombre, Bitmap bitmap, String alimentacion, String presa, String lance, String clima, String direccionViento, int velocidadViento, int velocidadPicado, int velocidadHorizontal, int temperatura, int barometro, int altura, int id, int tiempoVuelo, int pesoInicial, int pesoFinal, long fecha, double latitud, double longitud) {
        this.nombre = nombre;
        // A null bitmap leaves imagen null, which getImageBitmap later reports as no picture.
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect, and the picture decoded
            // later keeps its pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the Base64 text on one line, and getImageBitmap decodes it with the
            // same flag.
            this.imagen = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        this.alimentacion = alimentacion;
        this.presa = presa;
        this.lance = lance;
        this.clima = clima;
        this.direccionViento = direccionViento;
        this.velocidadViento = velocidadViento;
        this.velocidadPicado = velocidadPicado;
        this.velocidadHorizontal = velocidadHorizontal;
        this.temperatura = temperatura;
        this.barometro = barometro;
        this.altura = altura;
        this.id = id;
        this.tiempoVuelo = tiempoVuelo;
        this.pesoInicial = pesoInicial;
        this.pesoFinal = pesoFinal;
        this.fecha = fecha;
        this.latitud = latitud;
        this.longitud = longitud;
    }

    public String getNombre() { return nombre; }

    /**
     * Decodes the stored text each time, so every call builds a new Bitmap. It returns null when
     * there is no picture, and BitmapFactory also returns null when the bytes can't be decoded.
     */
    public Bitmap getImageBitmap() {
        if (imagen == null) return null;
        byte[] bytes = Base64.decode(imagen, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public String getAlimentacion() { return alimentacion; }

    public String getPresa() { return presa; }

    public String getLance() { return lance; }

    public String getClima() { return clima; }

    public String getDireccionViento() { return direccionViento; }

    public int getVelocidadViento() { return velocidadViento; }

    public int getVelocidadPicado() { return velocidadPicado; }

    public int getVelocidadHorizontal() { return velocidadHorizontal; }

    public int getTemperatura() { return temperatura; }

    public int getBarometro() { return barometro; }

    public int getAltura() { return altura; }

    public int getId() { return id; }

    public int getTiempoVuelo() { return tiempoVuelo; }

    public int getPesoInicial() { return pesoInicial; }

    public int getPesoFinal() { return pesoFinal; }

    public long getFecha() { return fecha; }

    public double getLatitud() { return latitud; }

    public double getLongitud() { return longitud; }
}
