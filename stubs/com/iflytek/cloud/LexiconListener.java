/* Stand-in for the speech SDK's com.iflytek.cloud.LexiconListener (not served by any registry). */
package com.iflytek.cloud;

public interface LexiconListener {

    void onLexiconUpdated(String lexiconId, SpeechError error);
}
