// Stand-in for Play services maps MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    float rotation;
    boolean flat;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions anchor(float u, float v) { return this; } // nothing is drawn
    public MarkerOptions rotation(float r) { rotation = r; return this; }
    public MarkerOptions flat(boolean f) { flat = f; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
}
