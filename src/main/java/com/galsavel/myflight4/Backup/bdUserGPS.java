/*
 * Realm-stored latitude and longitude in degrees. bdSession.setUserGPS builds one of these from
 * each LatLng, copying latitude into lat and longitude into lng.
 */
package com.galsavel.myflight4.Backup;

import io.realm.RealmObject;

/**
 * The falconer's position stored with each frame.
 */
public class bdUserGPS extends RealmObject {

    private double lat;
    private double lng;

    public bdUserGPS() {
    }

    public double getLat() { return lat; }

    public void setLat(double lat) { this.lat = lat; }

    public double getLng() { return lng; }

    public void setLng(double lng) { this.lng = lng; }
}
