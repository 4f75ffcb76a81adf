/*
 * Stand-in for Google Maps (play-services-maps, which no registry here serves): the members
 * FamilyMapAddressActivity calls. It draws no map; it keeps the camera it is given.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private final GoogleMap mMap;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        CameraPosition camera = options == null ? null : options.getCamera();
        mMap = new GoogleMap(camera != null ? camera : new CameraPosition(new LatLng(0, 0), 15f, 0f, 0f));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Hands the map over at once: there is nothing to load. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(mMap);
    }
}
