/*
 * Sends POST requests through the inherited HttpAccessor.execute and then acts on failed results
 * before returning them. A BaseResult with a nonzero error, or a BLBaseResult whose succeed() is
 * false, may get a toast posted through mHandler. Session-related codes also log the user out,
 * clear HomePageActivity.mBlFamilyInfo and start AccountMainActivity. A null result, or an
 * exception reported to onException, is shown as a network-error toast. setToastError switches off
 * every toast here but not the logout handling.
 */
package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

public class BLHttpPostAccessor extends HttpAccessor {

    /**
     * Starts true and gates every toast in this class; logout and the redirect on session errors
     * run whatever its value.
     */
    private boolean mToastError = true;

    public BLHttpPostAccessor(Context context) {
        super(context, METHOD_POST);
    }

    @Override
    public <T> T execute(String serverAddress, Object headParam, Object params, final Class<T> resultType) {
        // Raw result from the parent accessor; a null here is reported as a network error further
        // down.
        Object resultDto = super.execute(serverAddress, headParam, params, resultType);
        if (resultDto != null) {
            if (resultDto instanceof BaseResult) {
                final BaseResult baseResult = (BaseResult) resultDto;
                // Only a nonzero error counts as failure; a result with error 0 falls through to
                // the shared return at the end.
                if (baseResult != null && baseResult.getError() != 0) {
                    // ERR_FAMILY_CHANGED gets no toast but is still returned to the caller; other
                    // codes are toasted through mHandler rather than inline.
                    if (mToastError && baseResult.getError() != BLHttpErrCode.ERR_FAMILY_CHANGED) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // EZBaseHttpResult replies with status -16103, or any status from
                                // -34003 to -34001 (for example -34002), show the server's own
                                // text as "desc[code]"; this check reads getStatus, not getError.
                                if (baseResult instanceof EZBaseHttpResult && (baseResult.getStatus() == -16103 || (baseResult.getStatus() >= -34003 && baseResult.getStatus() <= -34001))) {
                                    EZBaseHttpResult result = (EZBaseHttpResult) baseResult;
                                    Toast.makeText(mContext, String.format("%s[%s]", result.desc, result.code), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Status -14054 produces no toast; any other status is turned
                                    // into text by BLHttpErrCode.getErrorMsg.
                                    if (baseResult.getStatus() != -14054) {
                                        Toast.makeText(mContext, BLHttpErrCode.getErrorMsg(mContext, baseResult.getStatus()), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }

                    // ERR_SESSION_INVALID and the three codes in the else-if run the same steps:
                    // drop the stored login, clear the cached family, then open the account
                    // screen.
                    if (baseResult.getError() == BLHttpErrCode.ERR_SESSION_INVALID) {
                        AppContents.getUserInfo().loginOut();
                        HomePageActivity.mBlFamilyInfo = null;
                        Intent intent = new Intent(mContext, AccountMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // NEW_TASK lets startActivity work when mContext is not an Activity;
                        // CLEAR_TOP removes activities above an existing AccountMainActivity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    } else if (baseResult.getError() == BLHttpErrCode.ERR_LOGIN_ELSEWHERE || baseResult.getError() == BLHttpErrCode.ERR_SESSION_OTHER || baseResult.getError() == BLHttpErrCode.ERR_SESSION) {
                        AppContents.getUserInfo().loginOut();
                        HomePageActivity.mBlFamilyInfo = null;
                        Intent intent = new Intent(mContext, AccountMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    // Failed results are still returned, so callers can read the error code
                    // themselves.
                    return (T) resultDto;
                }
            } else if (resultDto instanceof BLBaseResult) {
                final BLBaseResult blBaseResult = (BLBaseResult) resultDto;
                // For this type failure is judged by succeed(), and the code comes from getStatus
                // rather than getError.
                if (blBaseResult != null && !blBaseResult.succeed()) {
                    if (mToastError && blBaseResult.getStatus() != BLHttpErrCode.ERR_FAMILY_CHANGED) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Every failed status except ERR_FAMILY_CHANGED is toasted here;
                                // there is no -14054 exemption as in the branch above.
                                Toast.makeText(mContext, BLHttpErrCode.getErrorMsg(mContext, blBaseResult.getStatus()), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    if (blBaseResult.getStatus() == BLHttpErrCode.ERR_SESSION_INVALID) {
                        AppContents.getUserInfo().loginOut();
                        HomePageActivity.mBlFamilyInfo = null;
                        Intent intent = new Intent(mContext, AccountMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    } else if (blBaseResult.getStatus() == BLHttpErrCode.ERR_LOGIN_ELSEWHERE || blBaseResult.getStatus() == BLHttpErrCode.ERR_SESSION_OTHER || blBaseResult.getStatus() == BLHttpErrCode.ERR_SESSION) {
                        AppContents.getUserInfo().loginOut();
                        HomePageActivity.mBlFamilyInfo = null;
                        Intent intent = new Intent(mContext, AccountMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    return (T) resultDto;
                }
            }
        }
        // Reached by successful results, by results of other types and by null; only null posts
        // the network-error toast.
        if (resultDto == null && mToastError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.str_err_network, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return (T) resultDto;
    }

    @Override
    protected void onException(Exception e) {
        // Parent handling runs first; the toast is skipped when toasts are off or mContext is
        // null.
        super.onException(e);
        if (!mToastError) {
            return;
        }
        if (mContext != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.str_err_network, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Affects only this accessor instance; logout on session errors still happens after toasts are
     * turned off.
     */
    public void setToastError(boolean toastError) {
        this.mToastError = toastError;
    }
}
