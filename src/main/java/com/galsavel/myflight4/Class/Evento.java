package com.galsavel.myflight4.Class;

/**
 * An event of the main screen's list. urlInfo is "" when the event has no link.
 */
public class Evento {

    private int id;
    private String nombre;
    private String fecha;
    private String urlInfo = "";
    private String urlImg;

    public Evento() {
    }

    public void setId(int id) { this.id = id; }

    public String getNombre() { return nombre; }

    public void setNombre(String nombre) { this.nombre = nombre; }

    public void setFecha(String fecha) { this.fecha = fecha; }

    public String getUrlInfo() { return urlInfo; }

    public void setUrlInfo(String urlInfo) { this.urlInfo = urlInfo; }

    public void setUrlImg(String urlImg) { this.urlImg = urlImg; }
}
