/*
 * Stand-in for the maker's image loader class
 * com.broadlink.lib.imageloader.core.display.FadeInBitmapDisplayer: universal-image-loader's
 * fade-in displayer (and its static animate(view, millis)).
 */
package com.broadlink.lib.imageloader.core.display;

public class FadeInBitmapDisplayer extends com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer {

    public FadeInBitmapDisplayer(int durationMillis) {
        super(durationMillis);
    }
}
