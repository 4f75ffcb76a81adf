/*
 * Wraps the base POST accessor so that a reply carrying the family-changed error prompts the user
 * to reload that family's data. execute runs the request through the parent and returns nothing
 * when the hosting Activity is finishing. On that error it posts a confirm dialog. A positive
 * click starts a family-data update task for the given family id. The listener from
 * setOnLoadListener is read only when the user confirms, not when execute is called.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.app.Activity;
import android.content.Context;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;

public class FamilyHttpPostAccesser extends BLHttpPostAccessor {

    private FamilyDataUpdateSingleTask.OnLoadListener mOnLoadListener;

    public FamilyHttpPostAccesser(Context context) {
        super(context);
    }

    public <T> T execute(String url, final String familyId, Object postData, Object encodeContetBytes, Class<T> clazz) {

        T result = super.execute(url, postData, encodeContetBytes, clazz);
        // Returning null here means a caller whose Activity is finishing gets no result, and no
        // dialog is raised on a window that is closing.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return null;
        }
        // family data on the server has changed: offer to reload it
        if (result != null && result instanceof BaseResult && ((BaseResult)result).getError() == BLHttpErrCode.ERR_FAMILY_CHANGED) {
            // The dialog is posted to mHandler rather than shown on the calling thread. execute
            // returns the result at once without waiting for the user's choice.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.str_common_update_data, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // The cast requires mContext to be a BaseActivity and the application
                            // object to be EControlApplication. The update uses the app-wide
                            // family manager for familyId.
                            FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask((BaseActivity) mContext, ((EControlApplication) mContext.getApplicationContext()).mBLFamilyManager);
                            task.setOnLoadListener(mOnLoadListener);
                            task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, familyId);
                        }
                    });

                }
            });
        }
        return result;
    }

    public void setOnLoadListener(FamilyDataUpdateSingleTask.OnLoadListener onLoadListener) {
        mOnLoadListener = onLoadListener;
    }

}
