// Stand-in for Play services maps PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float zIndex;
    int color = 0xff000000;

    public PolylineOptions add(LatLng... p) { Collections.addAll(points, p); return this; }
    public PolylineOptions addAll(Iterable<LatLng> p) { for (LatLng l : p) points.add(l); return this; }
    public PolylineOptions width(float w) { return this; } // nothing is drawn
    public PolylineOptions zIndex(float z) { zIndex = z; return this; }
    public PolylineOptions color(int c) { color = c; return this; }
}
