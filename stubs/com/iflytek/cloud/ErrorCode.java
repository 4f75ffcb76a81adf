/* Stand-in for the speech SDK's com.iflytek.cloud.ErrorCode (not served by any registry): the codes the app reads. */
package com.iflytek.cloud;

public class ErrorCode {

    public static final int SUCCESS = 0;

    /** No speech was heard before the leading-silence limit. */
    public static final int MSP_ERROR_NO_DATA = 10118;
}
