/*
 * Stand-in for the maker's image loader class
 * com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener: a listener that does
 * nothing unless overridden. It is also a universal-image-loader listener, so it can be handed to
 * that loader as it is; a failure from that loader reaches onLoadingFailed with this package's
 * FailReason.
 */
package com.broadlink.lib.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.broadlink.lib.imageloader.core.assist.FailReason;

public class SimpleImageLoadingListener implements ImageLoadingListener,
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view,
            com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        onLoadingFailed(imageUri, view, failReason instanceof FailReason ? (FailReason) failReason
                : new FailReason(failReason.getType(), failReason.getCause()));
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
