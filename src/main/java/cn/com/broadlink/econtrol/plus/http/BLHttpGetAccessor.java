package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

/**
 * GET accessor that toasts what went wrong: the text of a failed result's code (or its msg when
 * the code has no text), and a network error when nothing came back.
 */
public class BLHttpGetAccessor extends HttpAccessor {

    private boolean mToastError = true;

    public BLHttpGetAccessor(Context context) {
        super(context, METHOD_GET);
    }

    @Override
    public <T> T execute(String url, Object headParam, Object params, Class<T> resultType) {
        T result = super.execute(url, headParam, params, resultType);
        if (!mToastError || mContext == null) {
            return result;
        }
        if (result == null) {
            toast(mContext.getString(R.string.str_err_network));
        } else if (result instanceof BaseResult && ((BaseResult) result).getError() != 0) {
            toastError(((BaseResult) result).getError(), ((BaseResult) result).getMsg());
        } else if (result instanceof BLBaseResult && !((BLBaseResult) result).succeed()) {
            toastError(((BLBaseResult) result).getStatus(), ((BLBaseResult) result).getMsg());
        }
        return result;
    }

    private void toastError(int code, String msg) {
        String text = BLHttpErrCode.getErrorMsg(mContext, code);
        toast(text != null ? text : msg);
    }

    private void toast(final String text) {
        if (text == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** False turns off the toasts. */
    public void setToastError(boolean toastError) {
        mToastError = toastError;
    }
}
