/*
 * Stand-in for Google Maps (play-services-maps, which no registry here serves): the members
 * FamilyMapAddressActivity calls. It draws no map; it keeps the camera it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {

    private CameraPosition mCamera;

    public GoogleMapOptions camera(CameraPosition camera) {
        mCamera = camera;
        return this;
    }

    public CameraPosition getCamera() {
        return mCamera;
    }
}
