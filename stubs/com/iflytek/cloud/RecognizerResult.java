/* Stand-in for the speech SDK's com.iflytek.cloud.RecognizerResult (not served by any registry): the JSON text of one result. */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
