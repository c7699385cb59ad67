// Stand-in for Play services SupportMapFragment: an android.support Fragment with a plain view and a GoogleMap that keeps state.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    // Like the real map view: a RelativeLayout holding the zoom buttons (tags LiveMode looks up).
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        RelativeLayout root = new RelativeLayout(c);
        LinearLayout zoom = new LinearLayout(c);
        zoom.setOrientation(LinearLayout.VERTICAL);
        View in = new View(c), out = new View(c);
        in.setTag("GoogleMapZoomInButton");
        out.setTag("GoogleMapZoomOutButton");
        zoom.addView(in);
        zoom.addView(out);
        root.addView(zoom);
        return root;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
