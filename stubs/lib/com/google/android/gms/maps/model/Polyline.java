// Stand-in for Play services maps Polyline: keeps a copy of its points; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private List<LatLng> points;
    private int color;
    /**
     * Fixed at creation, with no setZIndex as Play services has.
     */
    private final float zIndex;
    private boolean visible = true;

    public Polyline(PolylineOptions o, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(o.points);
        color = o.color;
        zIndex = o.zIndex;
    }

    public void setPoints(List<LatLng> p) { points = new ArrayList<>(p); }
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setColor(int c) { color = c; }
    public int getColor() { return color; }
    public float getZIndex() { return zIndex; }
    public void setVisible(boolean v) { visible = v; }
    public boolean isVisible() { return visible; }
    public void remove() { map.remove(this); }
}
