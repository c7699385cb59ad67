// Stand-in for Play services maps BitmapDescriptor: keeps the drawable id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }

    // For tests: which drawable the marker shows.
    public int getResourceId() { return resourceId; }
}
