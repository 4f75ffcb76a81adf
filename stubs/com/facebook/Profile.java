/*
 * Stand-in for the Facebook Android SDK (not the real one): the served facebook-login 4.38.1 needs an
 * app id and calls the Facebook servers when it starts, so the app signs in through this instead.
 * It never signs in for real: a login hands out a made-up Facebook user (see LoginManager).
 */
package com.facebook;

import android.net.Uri;

public class Profile {

    private static Profile sCurrentProfile;

    private final String mId;
    private final String mName;

    public Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    /** Makes this the current profile and tells the trackers when it changed. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrentProfile;
        sCurrentProfile = profile;
        if (old != profile) {
            ProfileTracker.notifyChanged(old, profile);
        }
    }

    public String getName() {
        return mName;
    }

    /** The picture address of the profile, at the asked size (on the local cloud stand-in, which has none). */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("http://127.0.0.1:" + System.getProperty("cloud.port", "0") + "/facebook/picture/" + mId
                + "?width=" + width + "&height=" + height);
    }
}
