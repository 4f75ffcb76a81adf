/*
 * Sends multipart POST requests through HttpAccessor and checks replies of type BaseResult. A
 * nonzero error toasts the server's message, logs out and opens AccountMainActivity on
 * ERR_SESSION_INVALID, and makes execute return null, so a server error and a network failure look
 * the same to the caller. A null result toasts the network-error string. Other result types pass
 * through unchanged.
 */
package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

public class BLHttpPostFileAccessor extends HttpAccessor {

	private boolean mToastError = true;

	public BLHttpPostFileAccessor(Context context) {
		super(context, METHOD_POST_MULTIPART);
	}

	@Override
	public <T> T execute(String serverAddress, Object headParam, Object params, final Class<T> resultType) {
		Object resultDto = super.execute(serverAddress, headParam, params, resultType);
		if(resultDto != null && resultDto instanceof BaseResult) {
		    final BaseResult baseResult = (BaseResult) resultDto;
            if (baseResult != null && baseResult.getError() != 0) {
                if(mToastError) {
	            	mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Shows the reply's own getMsg text, not a message mapped by
							// BLHttpErrCode.
							Toast.makeText(mContext, baseResult.getMsg(), Toast.LENGTH_SHORT).show();
						}
					});
                }
                if (baseResult.getError() == BLHttpErrCode.ERR_SESSION_INVALID) {
                	AppContents.getUserInfo().loginOut();
                	Intent intent = new Intent(mContext, AccountMainActivity.class);
                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	// Only CLEAR_TOP is set here, and the cached family info is left as it is.
                	mContext.startActivity(intent);
                }
                // Returning here skips the null check below, so a server error never also gets the
                // network-error toast.
                return null;
            }
	    }
		if(resultDto == null && mToastError) {
	        mHandler.post(new Runnable() {
				@Override
				public void run() {
	                Toast.makeText(mContext, R.string.str_err_network, Toast.LENGTH_SHORT).show();
				}
			});
		}
	    return (T)resultDto;
	}

	public void setToastError(boolean toastError) {
		this.mToastError = toastError;
	}
}
