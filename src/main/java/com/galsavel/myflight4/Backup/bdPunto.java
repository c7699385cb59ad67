/*
 * Realm-stored record of one point of a flight, which bdSession keeps in its puntos list. It only
 * holds two text fields, a time string, an integer altitude and a latitude and longitude, and
 * gives them back exactly as they were set, with no checks or conversion.
 */
package com.galsavel.myflight4.Backup;

import io.realm.RealmObject;

/**
 * One decoded point of a recorded flight.
 */
public class bdPunto extends RealmObject {

    private String mAlturas;
    private String mSensores;
    private String tiempo;
    private int altura;
    private double lat;
    private double lon;

    /**
     * Realm needs a public no-argument constructor so it can create instances; the fields are then
     * filled through the setters.
     */
    public bdPunto() {
    }

    public String getmAlturas() { return mAlturas; }

    public void setmAlturas(String mAlturas) { this.mAlturas = mAlturas; }

    public String getmSensores() { return mSensores; }

    public void setmSensores(String mSensores) { this.mSensores = mSensores; }

    public String getTiempo() { return tiempo; }

    public void setTiempo(String tiempo) { this.tiempo = tiempo; }

    public int getAltura() { return altura; }

    public void setAltura(int altura) { this.altura = altura; }

    public double getLat() { return lat; }

    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }

    public void setLon(double lon) { this.lon = lon; }
}
