/*
 * Turns a numeric result code from the cloud into a localized message through one switch over the
 * constants below. BLHttpGetAccessor toasts the text this returns for a failed result.
 */
package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.R;

/**
 * The texts of the error codes that the cloud answers and the screens show.
 */
public class BLHttpErrCode {

    /**
     * ERR_LOGIN_ELSEWHERE is the one positive code here. ERR_NETWORK shares its text,
     * str_err_network, with the toast BLHttpGetAccessor shows when no result came back at all.
     */
    public static final int ERR_PARAM = -1001;
    public static final int ERR_ACCOUNT_EXISTS = -1005;
    public static final int ERR_WRONG_PASSWORD = -1006;
    public static final int ERR_NO_ACCOUNT = -1008;
    public static final int ERR_SESSION = -1009;
    public static final int ERR_SESSION_OTHER = -1012;
    public static final int ERR_SESSION_INVALID = -1000;
    public static final int ERR_LOGIN_ELSEWHERE = 10011;
    public static final int ERR_VCODE = -1013;
    public static final int ERR_FAMILY_CHANGED = -2014;
    public static final int ERR_NETWORK = -4000;

    /** The text of a code; a code without its own text gets the general data error text (callers toast it). */
    public static String getErrorMsg(Context context, int code) {
        int res;
        switch (code) {
            case ERR_PARAM:
                res = R.string.str_http_err_param;
                break;
            case ERR_ACCOUNT_EXISTS:
                res = R.string.str_http_err_account_exists;
                break;
            case ERR_WRONG_PASSWORD:
                res = R.string.str_http_err_wrong_password;
                break;
            case ERR_NO_ACCOUNT:
                res = R.string.str_http_err_no_account;
                break;
            // These four codes share a single session text, so the message alone does not tell
            // them apart; compare the code when that matters.
            case ERR_SESSION:
            case ERR_SESSION_OTHER:
            case ERR_SESSION_INVALID:
            case ERR_LOGIN_ELSEWHERE:
                res = R.string.str_http_err_session;
                break;
            case ERR_VCODE:
                res = R.string.str_http_err_vcode;
                break;
            case ERR_FAMILY_CHANGED:
                res = R.string.str_http_err_family_changed;
                break;
            case ERR_NETWORK:
                res = R.string.str_err_network;
                break;
            // Any code not listed, 0 included, gets the general data error text; for example,
            // -9999 shows R.string.data_error.
            default:
                res = R.string.data_error;
                break;
        }
        // The text is looked up through the Context passed in, so it follows that context's
        // locale, and a null context throws here.
        return context.getString(res);
    }
}
