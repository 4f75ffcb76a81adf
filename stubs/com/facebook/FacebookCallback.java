/*
 * Stand-in for the Facebook Android SDK (not the real one): the served facebook-login 4.38.1 needs an
 * app id and calls the Facebook servers when it starts, so the app signs in through this instead.
 * It never signs in for real: a login hands out a made-up Facebook user (see LoginManager).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
