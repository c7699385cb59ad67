// Stand-in for Play services FusedLocationProviderApi: hands on to LocationManager's GPS provider on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    // One platform listener per app listener, so a repeated request replaces the earlier one.
    private final Map<LocationListener, android.location.LocationListener> activos = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    // Updates reach the listener only while the client is connected.
    public synchronized void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = manager(client);
        android.location.LocationListener w = activos.remove(listener);
        if (w != null) lm.removeUpdates(w);
        w = location -> { if (client.isConnected()) listener.onLocationChanged(location); };
        activos.put(listener, w);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, w, Looper.getMainLooper());
    }
}
