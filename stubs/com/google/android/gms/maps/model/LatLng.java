/*
 * Stand-in for Google Maps (play-services-maps, which no registry here serves): the members
 * FamilyMapAddressActivity calls. It draws no map; it keeps the camera it is given.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;

    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
