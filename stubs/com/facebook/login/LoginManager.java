/*
 * Stand-in for the Facebook Android SDK (not the real one): the served facebook-login 4.38.1 needs an
 * app id and calls the Facebook servers when it starts, so the app signs in through this instead.
 * It never signs in for real: a login hands out a made-up Facebook user (see LoginManager).
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Signs in at once, with no sign-in screen: each login is a new made-up Facebook user, reported to
 * the registered callback and then made the current profile, as the real SDK reports a login.
 */
public class LoginManager {

    private static LoginManager sInstance;
    private static final AtomicInteger USERS = new AtomicInteger();

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        int n = USERS.incrementAndGet();
        String userId = "fb" + (100000 + n);
        AccessToken token = new AccessToken("fbtoken" + userId, userId);
        if (mCallback != null) {
            mCallback.onSuccess(new LoginResult(token));
        }
        Profile.setCurrentProfile(new Profile(userId, "Facebook user " + n));
    }
}
