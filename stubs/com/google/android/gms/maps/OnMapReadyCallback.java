/*
 * Stand-in for Google Maps (play-services-maps, which no registry here serves): the members
 * FamilyMapAddressActivity calls. It draws no map; it keeps the camera it is given.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
