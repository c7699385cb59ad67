/*
 * Holds the falconer's last known position twice, as a map LatLng and as the raw Location; each
 * setter replaces only its own field, and nothing here keeps the two in step.
 */
package com.galsavel.myflight4.Class;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * The falconer's position. (0,0) until the first fix.
 */
public class Persona {

    private LatLng latLng;
    private Location myLocation;

    public Persona() {
        // Getters never see null before the first setLatLng call.
        latLng = new LatLng(0, 0);
    }

    public double getLat() { return latLng.latitude; }

    public double getLon() { return latLng.longitude; }

    public LatLng getLatLng() { return latLng; }

    public void setLatLng(LatLng latLng) { this.latLng = latLng; }

    public Location getMyLocation() { return myLocation; }

    public void setMyLocation(Location myLocation) { this.myLocation = myLocation; }
}
