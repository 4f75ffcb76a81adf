/*
 * Stand-in for the maker's image loader class com.broadlink.lib.imageloader.core.assist.FailReason,
 * which hands on to universal-image-loader 1.9.5: why an image failed to load.
 */
package com.broadlink.lib.imageloader.core.assist;

public class FailReason extends com.nostra13.universalimageloader.core.assist.FailReason {

    public FailReason(FailType type, Throwable cause) {
        super(type, cause);
    }
}
