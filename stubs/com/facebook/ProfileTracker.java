/*
 * Stand-in for the Facebook Android SDK (not the real one): the served facebook-login 4.38.1 needs an
 * app id and calls the Facebook servers when it starts, so the app signs in through this instead.
 * It never signs in for real: a login hands out a made-up Facebook user (see LoginManager).
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Hears of each change of the current profile while tracking. */
public abstract class ProfileTracker {

    private static final List<ProfileTracker> TRACKERS = new ArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!TRACKERS.contains(this)) {
            TRACKERS.add(this);
        }
    }

    public void stopTracking() {
        TRACKERS.remove(this);
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : new ArrayList<ProfileTracker>(TRACKERS)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
