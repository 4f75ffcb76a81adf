/* Stand-in for the camera SDK's com.videogo.util.LocalInfo (not served by any registry): the screen sizes and sound setting the player screens keep. */
package com.videogo.util;

public class LocalInfo {

    private static LocalInfo sInstance;

    private int mScreenWidth;

    private int mScreenHeight;

    private int mNavigationBarHeight;

    private boolean mSoundOpen = true;

    public static synchronized LocalInfo getInstance() {
        if (sInstance == null) {
            sInstance = new LocalInfo();
        }
        return sInstance;
    }

    public void setScreenWidthHeight(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public void setNavigationBarHeight(int height) {
        mNavigationBarHeight = height;
    }

    public int getNavigationBarHeight() {
        return mNavigationBarHeight;
    }

    public boolean isSoundOpen() {
        return mSoundOpen;
    }

    public void setSoundOpen(boolean open) {
        mSoundOpen = open;
    }
}
