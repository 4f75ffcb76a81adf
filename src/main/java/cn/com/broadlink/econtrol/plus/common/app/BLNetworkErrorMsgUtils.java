/*
 * Turns a numeric error code from network or device calls into a user-facing message taken from
 * the app's string resources.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.R;

public class BLNetworkErrorMsgUtils {
    /**
     * Several codes share one message. The control-failed, system-call-failed,
     * authentication-failed and data-error strings receive errorCode as a format argument, so the
     * number can appear in the text; the other strings are fetched without it. Any unlisted code
     * falls back to unlocalized text: -9 gives "Error Code : -9". context is dereferenced for
     * every listed code, but the fallback does not touch it.
     */
    public static String codeMessage(Context context, int errorCode) {
        // Every branch, including default, assigns msg, so this null is never returned.
        String msg = null;
        switch (errorCode) {
            case -4000:
                msg = context.getString(R.string.str_common_time_out);
                break;
            case -3:
                msg = context.getString(R.string.str_devices_off_line);
                break;
            case -2013:
                msg = context.getString(
                        R.string.str_common_failed_account_verification);
                break;
            case -4012:
            case -4022:
            case -4028:
            case -4029:
                msg = context
                        .getString(R.string.str_common_control_failed, errorCode);
                break;
            case -4035:
                msg = context.getString(
                        R.string.str_common_server_init);
                break;
            case -4013:
                msg = context.getString(R.string.str_common_failed_dns);
                break;
            case -4018:
            case -4033:
            case -4003:
                msg = context.getString(
                        R.string.str_common_system_call_failed, errorCode);
                break;
            case -7:
                msg = context.getString(
                        R.string.str_common_authentication_failed_and_device_reset);
                break;
            case -2002:
            case -4014:
            case -4023:
            case -4034:
            case -4036:
                msg = context.getString(
                        R.string.str_common_authentication_failed, errorCode);
                break;

            case -4024:
                msg = context.getString(R.string.str_common_too_frequent_operation);
                break;
            case -4007:
            case -4011:
            case -4015:
            case -4017:
            case -4026:
                msg = context.getString(R.string.str_common_data_error, errorCode);
                break;
            case -4001:
                msg = context.getString(R.string.str_common_device_out_of_lan);
                break;
            case -4025:
                msg = context
                        .getString(R.string.str_common_not_support_remote_operations);
                break;

            case -4002:
                msg = context.getString(R.string.str_common_cancel_configuration);
                break;
            case -4020:
            case -4030:
            case -4032:
                msg = context.getString(R.string.str_common_error_script);
                break;
            // The positive codes 16 and 14 share this switch with the negative ones and map to
            // script messages.
            case 16:
                msg = context.getString(R.string.str_common_error_execution_script);
                break;
            case 14:
                msg = context.getString(R.string.str_common_error_script_validation);
                break;
            default:
                msg = "Error Code : " + errorCode;
                break;

        }

        return msg;
    }
}
