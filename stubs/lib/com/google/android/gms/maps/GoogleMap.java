// Stand-in for Play services GoogleMap: draws nothing, keeps map type, camera, markers, polylines and UI settings.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;

    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }

    private final SupportMapFragment fragment;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocation;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new com.google.android.gms.maps.model.LatLng(0, 0), 2);

    GoogleMap(SupportMapFragment fragment) { this.fragment = fragment; }

    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }
    public boolean isMyLocationEnabled() { return myLocation; }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }

    /**
     * Posts the callback at once because nothing is rendered, where Play services calls it only
     * once the map has finished rendering.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) main.post(callback::onMapLoaded);
    }

    public void moveCamera(CameraUpdate update) { camera = apply(update); }

    /**
     * Jumps at once and ignores durationMs; onFinish is posted and onCancel is never called,
     * whereas Play services animates over the duration and calls onCancel if the animation is
     * interrupted.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        camera = apply(update);
        if (callback != null) main.post(callback::onFinish);
    }

    // Bounds: centre them, at the largest zoom that fits them (Web Mercator, 256 px world at zoom 0).
    private CameraPosition apply(CameraUpdate u) {
        if (u.bounds == null) return CameraPosition.fromLatLngZoom(u.target, u.zoom);
        int w = u.width, h = u.height;
        if (w == 0 && h == 0) {
            View v = fragment.getView();
            if (v == null || v.getWidth() == 0 || v.getHeight() == 0)
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            w = v.getWidth();
            h = v.getHeight();
        }
        LatLngBounds b = u.bounds;
        double dx = (b.northeast.longitude - b.southwest.longitude + 360) % 360 / 360;
        double dy = (merc(b.northeast.latitude) - merc(b.southwest.latitude)) / (2 * Math.PI);
        double z = Math.min(log2(Math.max(1, w - 2 * u.padding) / 256.0 / dx), log2(Math.max(1, h - 2 * u.padding) / 256.0 / dy));
        return CameraPosition.fromLatLngZoom(b.getCenter(), (float) Math.max(2, Math.min(21, z)));
    }

    private static double merc(double lat) { return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)); }
    private static double log2(double x) { return Math.log(x) / Math.log(2); }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines);
        polylines.add(p);
        return p;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    // For tests: what is on the map now.
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
}
