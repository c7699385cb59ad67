// Stand-in for Play services maps Marker: keeps its state; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private float rotation;
    private final boolean flat;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(MarkerOptions o, List<Marker> map) {
        this.map = map;
        position = o.position;
        rotation = o.rotation;
        flat = o.flat;
        icon = o.icon;
    }

    public void setPosition(LatLng p) { position = p; }
    public LatLng getPosition() { return position; }
    public void setRotation(float r) { rotation = r; }
    public float getRotation() { return rotation; }
    public boolean isFlat() { return flat; }
    public void setIcon(BitmapDescriptor i) { icon = i; }
    // For tests (the real Marker has no getter).
    public BitmapDescriptor getIcon() { return icon; }
    public void setVisible(boolean v) { visible = v; }
    public boolean isVisible() { return visible; }
    public void remove() { map.remove(this); }
}
