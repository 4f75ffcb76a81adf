/*
 * Obtains a location fix and reports it, or a failure, to one OnLocationListener. initialize must
 * run first, because it builds the location manager, the update request and the Handler that the
 * timeout depends on; request then starts the lookup. A cached fix is used when the source accepts
 * it against the configured age and accuracy limits; otherwise live updates are requested from
 * GPS, falling back to the network provider when the GPS wait times out. Apart from the case where
 * both providers are off when request is called, outcomes pass through onLocationReceived, which
 * releases the update request and cancels the pending timeout before calling back.
 */
package cn.com.broadlink.econtrol.plus.common.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

public class LocationProvider implements LocationListener {

    private OnLocationListener  mOnLocationListener;

    private LocationSource      mLocationSource;

    private Handler             mLocationHander;

    /**
     * Records the provider of the current attempt, so the timeout knows whether a network fallback
     * is still possible. It is not reset between requests, so a later request reads the cached fix
     * of whichever provider was used last.
     */
    private String              mProvider       = LocationManager.GPS_PROVIDER;

    /**
     * Runs when a provider has not answered within WAIT_TIMEOUT. After a GPS wait it tries the
     * network provider once, if network is enabled; after a network wait, or with network
     * disabled, it reports failure.
     */
    private Runnable            mWaitTimeoutRunner = new Runnable() {

                                                       @Override
                                                       public void run() {
                                                           getSourceProvider().getUpdateRequest().release();
                                                           if (mProvider.equals(LocationManager.GPS_PROVIDER) && isNetworkProviderEnabled()) {
                                                               askNetworkProvider();
                                                           } else {
                                                               onLocationReceived(null);
                                                           }
                                                       }
                                                   };

    public void initialize(Context context, OnLocationListener onLocationListener) {
        this.mOnLocationListener = onLocationListener;
        getSourceProvider().createLocationManager(context);
        getSourceProvider().createUpdateRequest(this);
        mLocationHander = new Handler();
    }

    /**
     * Fails at once, without looking at any cached fix, when neither GPS nor network is enabled.
     */
    public void request() {
        if (isGPSProviderEnabled() || isNetworkProviderEnabled()) {
            requestlocation();
        } else {
            // gps and network provider is turned off
            mOnLocationListener.onLocationFailed();
        }
    }

    private void requestlocation() {
        Location lastKnownLocation = getSourceProvider().getLastKnownLocation(mProvider);
        // An accepted cached fix is delivered immediately, with no live request and no timeout
        // started.
        if (getSourceProvider().isLocationSufficient(lastKnownLocation, DefaultConfig.TIME_PERIOD, DefaultConfig.MIN_ACCURACY)) {
            onLocationReceived(lastKnownLocation);
        } else {
            if (isGPSProviderEnabled()) {
                askGPSProvider();
            } else if (isNetworkProviderEnabled()) {
                askNetworkProvider();
            } else {
                onLocationReceived(null);
            }
        }
    }

    private void askGPSProvider() {
        postHander();
        requestUpdateLocation(LocationManager.GPS_PROVIDER);
    }

    private void askNetworkProvider() {
        postHander();
        requestUpdateLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * mProvider is set before updates start so the timeout can tell which provider it was waiting
     * on. Any earlier request is released first.
     */
    private void requestUpdateLocation(String provider) {
        mProvider = provider;
        getSourceProvider().getUpdateRequest().release();
        getSourceProvider().getUpdateRequest().run(mProvider, 0, 0);
    }

    /**
     * Created lazily and then reused, so every call shares the location manager and update request
     * set up by initialize.
     */
    private LocationSource getSourceProvider() {
        if (mLocationSource == null) {
            mLocationSource = new LocationSource();
        }
        return mLocationSource;
    }

    private boolean isNetworkProviderEnabled() {
        return getSourceProvider().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isGPSProviderEnabled() {
        return getSourceProvider().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Drops updates that arrive once the source reports the request removed, so a late fix
        // cannot produce a second callback.
        if (getSourceProvider().updateRequestIsRemoved()) {
            return;
        }
        onLocationReceived(location);
    }

    private void onLocationReceived(Location location) {
        getSourceProvider().getUpdateRequest().release();
        // Cancelling here keeps a delayed fallback or failure from firing after a result has
        // already been delivered.
        mLocationHander.removeCallbacks(mWaitTimeoutRunner);
        if (mOnLocationListener != null) {
            if (location == null) {
                mOnLocationListener.onLocationFailed();
            } else {
                mOnLocationListener.onLocationChanged(location);
            }
        }
    }

    /**
     * Removing first keeps at most one timeout pending and restarts the full wait for each
     * provider tried.
     */
    private void postHander() {
        mLocationHander.removeCallbacks(mWaitTimeoutRunner);
        mLocationHander.postDelayed(mWaitTimeoutRunner, DefaultConfig.WAIT_TIMEOUT);
    }

    /**
     * Receives either a fix or a failure, which is reported when no provider is enabled or no
     * acceptable fix arrives in time.
     */
    public interface OnLocationListener {
        void onLocationChanged(Location location);

        void onLocationFailed();
    }

}
