/*
 * Stand-in for the Facebook Android SDK (not the real one): the served facebook-login 4.38.1 needs an
 * app id and calls the Facebook servers when it starts, so the app signs in through this instead.
 * It never signs in for real: a login hands out a made-up Facebook user (see LoginManager).
 */
package com.facebook;

import android.content.Intent;

/** Takes the sign-in screen's activity result; here the sign-in answers at once, so it takes nothing. */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
