// Stand-in for Play services maps UiSettings: keeps the flags it is given.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true, myLocationButton = true, compass = true;
    private boolean scroll = true, tilt = true, rotate = true, zoom = true;

    /**
     * The flag is only stored: the zoom buttons in SupportMapFragment's view stay whatever it is
     * set to, where Play services hides them.
     */
    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
    public void setCompassEnabled(boolean b) { compass = b; }
    public void setScrollGesturesEnabled(boolean b) { scroll = b; }
    public void setTiltGesturesEnabled(boolean b) { tilt = b; }
    public void setRotateGesturesEnabled(boolean b) { rotate = b; }
    public void setZoomGesturesEnabled(boolean b) { zoom = b; }

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public boolean isZoomGesturesEnabled() { return zoom; }
}
