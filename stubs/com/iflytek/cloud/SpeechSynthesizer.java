/*
 * Stand-in for the speech SDK's com.iflytek.cloud.SpeechSynthesizer (not served by any registry).
 * It plays no sound: what it would say is kept, the last phrase in lastSpoken().
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private static String sLastSpoken;

    private final Map<String, String> mParams = new HashMap<String, String>();

    private boolean mSpeaking;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return synthesizer;
    }

    public static String lastSpoken() {
        return sLastSpoken;
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    /** listener: the SDK's synthesizer listener; the app passes none. */
    public int startSpeaking(String text, Object listener) {
        sLastSpoken = text;
        mSpeaking = false;
        return ErrorCode.SUCCESS;
    }

    public boolean isSpeaking() {
        return mSpeaking;
    }

    public void stopSpeaking() {
        mSpeaking = false;
    }

    public boolean destroy() {
        mSpeaking = false;
        return true;
    }
}
