/* Stand-in for the camera SDK's com.videogo.openapi.EZOpenSDKListener (not served by any registry). */
package com.videogo.openapi;

public class EZOpenSDKListener {

    /** Told of each step of a camera's Wi-Fi setup. */
    public interface EZStartConfigWifiCallback {
        void onStartConfigWifiCallback(String deviceSerial, EZConstants.EZWifiConfigStatus status);
    }
}
