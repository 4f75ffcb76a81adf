/*
 * Stand-in for the speech SDK's com.iflytek.cloud.SpeechRecognizer (not served by any registry).
 * There is no microphone here: what the recognizer "hears" is given with hear(text). A phrase heard
 * while a recognizer listens goes to it at once; otherwise it waits for the next startListening.
 * A silent room gives no callback, as a listening recognizer waits for speech.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SpeechRecognizer {

    private static final LinkedList<String> sHeard = new LinkedList<String>();

    private static SpeechRecognizer sListening;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Map<String, String> mParams = new HashMap<String, String>();

    private RecognizerListener mListener;

    private int mSn;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Always reports SUCCESS, on the main thread; the SDK can report a failure
                    // code here.
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return recognizer;
    }

    /** What the microphone picks up next. */
    public static synchronized void hear(String text) {
        if (sListening != null) {
            SpeechRecognizer recognizer = sListening;
            sListening = null;
            recognizer.deliver(text);
        } else {
            sHeard.add(text);
        }
    }

    /** Forgets phrases heard but not yet recognised. */
    public static synchronized void reset() {
        sHeard.clear();
        sListening = null;
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return mParams.get(key);
    }

    /**
     * Always returns SUCCESS and never calls onVolumeChanged, where the SDK records sound and
     * reports its volume while listening.
     */
    public int startListening(RecognizerListener listener) {
        synchronized (SpeechRecognizer.class) {
            mListener = listener;
            if (sHeard.isEmpty()) {
                sListening = this;
                return ErrorCode.SUCCESS;
            }
            deliver(sHeard.removeFirst());
        }
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        synchronized (SpeechRecognizer.class) {
            return sListening == this;
        }
    }

    /**
     * This is the same as cancel here: the waiting session ends with no result, whereas the SDK's
     * stopListening stops recording and still delivers what was said.
     */
    public void stopListening() {
        cancel();
    }

    public void cancel() {
        synchronized (SpeechRecognizer.class) {
            if (sListening == this) {
                sListening = null;
            }
        }
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    public int updateLexicon(final String lexiconName, String content, final LexiconListener listener) {
        if (listener != null) {
            final SpeechError error = content == null ? new SpeechError(20009, "empty lexicon") : null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLexiconUpdated(lexiconName, error);
                }
            });
        }
        return ErrorCode.SUCCESS;
    }

    private void deliver(String text) {
        final RecognizerListener listener = mListener;
        if (listener == null) {
            return;
        }
        final String json = toResultJson(++mSn, text);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
                listener.onEndOfSpeech();
                // Each phrase comes as one final result; the SDK can split a phrase over several
                // results before isLast is true.
                listener.onResult(new RecognizerResult(json), true);
            }
        });
    }

    /** One result in the engine's JSON form: words under "ws", each with candidates under "cw". */
    private static String toResultJson(int sn, String text) {
        try {
            JSONObject word = new JSONObject().put("w", text).put("sc", 0);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", sn).put("ls", true).put("bg", 0).put("ed", 0)
                    .put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
