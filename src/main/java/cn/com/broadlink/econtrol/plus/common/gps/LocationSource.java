package cn.com.broadlink.econtrol.plus.common.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The system location service behind LocationProvider: the last known fix, the enabled
 * providers, and one update request at a time.
 */
class LocationSource {

    private LocationManager mLocationManager;

    private UpdateRequest   mUpdateRequest;

    void createLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    void createUpdateRequest(LocationListener listener) {
        mUpdateRequest = new UpdateRequest(listener);
    }

    UpdateRequest getUpdateRequest() {
        return mUpdateRequest;
    }

    /**
     * True once the running request was released (or none ever ran).
     */
    boolean updateRequestIsRemoved() {
        return mUpdateRequest == null || mUpdateRequest.mRemoved;
    }

    Location getLastKnownLocation(String provider) {
        try {
            return mLocationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }

    boolean isProviderEnabled(String provider) {
        try {
            return mLocationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A fix counts when it is no older than maxAge milliseconds and at least as accurate as
     * minAccuracy metres.
     */
    boolean isLocationSufficient(Location location, long maxAge, float minAccuracy) {
        if (location == null) {
            return false;
        }
        long age = System.currentTimeMillis() - location.getTime();
        return age <= maxAge && location.getAccuracy() <= minAccuracy;
    }

    /**
     * Location updates from one provider to the listener, until released.
     */
    class UpdateRequest {

        private final LocationListener mListener;

        private boolean                mRemoved = true;

        UpdateRequest(LocationListener listener) {
            mListener = listener;
        }

        void run(String provider, long minTime, float minDistance) {
            try {
                mLocationManager.requestLocationUpdates(provider, minTime, minDistance, mListener);
                mRemoved = false;
            } catch (SecurityException e) {
                mRemoved = true;
            }
        }

        void release() {
            mLocationManager.removeUpdates(mListener);
            mRemoved = true;
        }
    }
}
