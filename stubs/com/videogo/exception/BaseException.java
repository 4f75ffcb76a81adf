/* Stand-in for the camera SDK's com.videogo.exception.BaseException (not served by any registry): a failed SDK call and its error code. */
package com.videogo.exception;

public class BaseException extends Exception {

    private final int mErrorCode;

    public BaseException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
