/*
 * Realm-stored record of one flight, holding its name, duration, unit format, record values with
 * the places where they happened, and three lists: decoded points, raw device frames and the
 * falconer's positions. The constructor stamps the date and starts all three lists empty. The two
 * list setters that take plain Java lists wrap each element in its own Realm object (bdString or
 * bdUserGPS), so callers can hand over ArrayLists straight from recording. The caller sets the id;
 * nothing here assigns it.
 */
package com.galsavel.myflight4.Backup;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One recorded flight as stored in Realm. fecha is the moment the object was made (the save).
 */
public class bdSession extends RealmObject {

    private long id;
    private String nombre;
    /**
     * There is no setter, so this class can't change the date after the constructor sets it.
     */
    private Date fecha;
    private String duration;
    private int formato;
    private int maxAltura;
    private int maxClimbingRate;
    private int maxSpeed;
    private int maxStoopSpeed;
    private int idRTS;
    private int offsetGPS;
    private int offsetAltura;
    /**
     * Each pair is the latitude and longitude where the matching maximum was reached, so a map
     * marker can be placed there.
     */
    private double latMaxAltura, lonMaxAltura;
    private double latMaxClimb, lonMaxClimb;
    private double latMaxSpeed, lonMaxSpeed;
    private double latMaxStoop, lonMaxStoop;
    /**
     * Altitude at the place of the fastest stoop, used with latMaxStoop and lonMaxStoop to place
     * that point in three dimensions.
     */
    private int alturaMaxStoop;
    private RealmList<bdPunto> puntos;
    private RealmList<bdString> tramasBL;
    private RealmList<bdUserGPS> userGPS;

    /**
     * The lists start empty rather than null, so callers can add to them or loop over them
     * straight away on a new session.
     */
    public bdSession() {
        // Takes the current time whenever this constructor runs.
        fecha = new Date();
        puntos = new RealmList<>();
        tramasBL = new RealmList<>();
        userGPS = new RealmList<>();
    }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getNombre() { return nombre; }

    public void setNombre(String nombre) { this.nombre = nombre; }

    public Date getFecha() { return fecha; }

    public String getDuration() { return duration; }

    public void setDuration(String duration) { this.duration = duration; }

    public int getFormato() { return formato; }

    public void setFormato(int formato) { this.formato = formato; }

    public int getMaxAltura() { return maxAltura; }

    public void setMaxAltura(int maxAltura) { this.maxAltura = maxAltura; }

    public void setMaxClimbingRate(int maxClimbingRate) { this.maxClimbingRate = maxClimbingRate; }

    public void setMaxSpeed(int maxSpeed) { this.maxSpeed = maxSpeed; }

    public int getMaxStoopSpeed() { return maxStoopSpeed; }

    public void setMaxStoopSpeed(int maxStoopSpeed) { this.maxStoopSpeed = maxStoopSpeed; }

    public int getIdRTS() { return idRTS; }

    public void setIdRTS(int idRTS) { this.idRTS = idRTS; }

    public void setOffsetGPS(int offsetGPS) { this.offsetGPS = offsetGPS; }

    public int getOffsetAltura() { return offsetAltura; }

    public void setOffsetAltura(int offsetAltura) { this.offsetAltura = offsetAltura; }

    public double getLatMaxAltura() { return latMaxAltura; }

    public void setLatMaxAltura(double latMaxAltura) { this.latMaxAltura = latMaxAltura; }

    public double getLonMaxAltura() { return lonMaxAltura; }

    public void setLonMaxAltura(double lonMaxAltura) { this.lonMaxAltura = lonMaxAltura; }

    public void setLatMaxClimb(double latMaxClimb) { this.latMaxClimb = latMaxClimb; }

    public void setLonMaxClimb(double lonMaxClimb) { this.lonMaxClimb = lonMaxClimb; }

    public void setLatMaxSpeed(double latMaxSpeed) { this.latMaxSpeed = latMaxSpeed; }

    public void setLonMaxSpeed(double lonMaxSpeed) { this.lonMaxSpeed = lonMaxSpeed; }

    public double getLatMaxStoop() { return latMaxStoop; }

    public void setLatMaxStoop(double latMaxStoop) { this.latMaxStoop = latMaxStoop; }

    public double getLonMaxStoop() { return lonMaxStoop; }

    public void setLonMaxStoop(double lonMaxStoop) { this.lonMaxStoop = lonMaxStoop; }

    public int getAlturaMaxStoop() { return alturaMaxStoop; }

    public void setAlturaMaxStoop(int alturaMaxStoop) { this.alturaMaxStoop = alturaMaxStoop; }

    public RealmList<bdPunto> getPuntos() { return puntos; }

    public void setPuntos(RealmList<bdPunto> puntos) { this.puntos = puntos; }

    public RealmList<bdString> getTramasBL() { return tramasBL; }

    /**
     * Keeps each raw frame as a bdString.
     */
    public void setTramasBL(ArrayList<String> tramas) {
        // Replaces the whole list instead of adding to it, so frames from an earlier call are
        // dropped. Order is kept: for example, ["a","b"] becomes two bdString objects with names
        // "a" then "b". An empty list gives an empty RealmList, and a null list throws
        // NullPointerException in the loop.
        tramasBL = new RealmList<>();
        for (String trama : tramas) {
            bdString s = new bdString();
            s.setName(trama);
            tramasBL.add(s);
        }
    }

    public RealmList<bdUserGPS> getUserGPS() { return userGPS; }

    /**
     * Keeps each falconer position as a bdUserGPS.
     */
    public void setUserGPS(ArrayList<LatLng> posiciones) {
        // Replaces any earlier positions with a new list in the same order. Each LatLng is copied
        // field by field, latitude into lat and longitude into lng, because Realm cannot store
        // LatLng itself. An empty list leaves userGPS empty.
        userGPS = new RealmList<>();
        for (LatLng pos : posiciones) {
            bdUserGPS u = new bdUserGPS();
            u.setLat(pos.latitude);
            u.setLng(pos.longitude);
            userGPS.add(u);
        }
    }
}
