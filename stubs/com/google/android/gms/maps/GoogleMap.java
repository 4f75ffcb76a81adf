/*
 * Stand-in for Google Maps (play-services-maps, which no registry here serves): the members
 * FamilyMapAddressActivity calls. It draws no map; it keeps the camera it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private CameraPosition       mCameraPosition;

    private OnCameraMoveListener mOnCameraMoveListener;

    GoogleMap(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }
}
