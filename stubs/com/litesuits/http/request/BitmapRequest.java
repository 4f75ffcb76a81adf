/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapRequest extends AbstractRequest<Bitmap> {

    public BitmapRequest(String url) {
        super(url);
    }

    @Override
    public Bitmap parse(byte[] data, String charSet) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
