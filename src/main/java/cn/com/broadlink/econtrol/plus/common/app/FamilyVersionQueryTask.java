/*
 * Checks in the background whether the cloud copy of a family has a different version from the
 * local one, then reacts on the main thread. doInBackground asks the family manager for the cloud
 * version of the first parameter's family and keeps that family. onPostExecute compares the two
 * versions. It either shows a confirm dialog wired to the setBLDialogOnClickListener listener, or
 * reports no update or a missing family through AsyncTaskListener. Both listeners take effect only
 * if set before the task runs.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.app.Activity;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyVersionResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;

public class FamilyVersionQueryTask extends AsyncTask<BLFamilyInfo, Void, FamilyVersionResult> {

    private BLFamilyInfo        familyInfo;
    private Activity            activity;
    private BLFamilyManager     blFamilyManager;
    private BLDialogOnClickListener mBLDialogOnClickListener;
    private AsyncTaskListener       mAsyncTaskListener;

    public FamilyVersionQueryTask(Activity activity, BLFamilyManager blFamilyManager){
        this.activity = activity;
        this.blFamilyManager = blFamilyManager;
    }


    public void setBLDialogOnClickListener(BLDialogOnClickListener mBLDialogOnClickListener) {
        this.mBLDialogOnClickListener = mBLDialogOnClickListener;
    }

    public void setAsyncTaskListener(AsyncTaskListener mAsyncTaskListener) {
        this.mAsyncTaskListener = mAsyncTaskListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mAsyncTaskListener!=null){
            mAsyncTaskListener.onPreExecute();
        }
    }

    @Override
    protected FamilyVersionResult doInBackground(BLFamilyInfo... params) {
        // The family is kept in a field so onPostExecute can compare its local version. A null
        // family gives a null result, which triggers no branch below.
        familyInfo = params[0];
        if(familyInfo != null) {
            return blFamilyManager.getCloudFamilyVersionSync(familyInfo.getFamilyId());
        }
        return null;
    }

    @Override
    protected void onPostExecute(FamilyVersionResult result) {
        super.onPostExecute(result);
        // Once the activity is finishing, nothing fires, not even the listener's onPostExecute.
        if(activity.isFinishing()){
            return;
        }
        if(mAsyncTaskListener!=null){
            mAsyncTaskListener.onPostExecute();
        }
        // Versions are compared as strings for equality, so any difference counts as new data. For
        // example, local "5" against cloud "4" still shows the prompt.
        if (result != null && result.getError() == 0
                && familyInfo != null && !result.getVersion().equals(familyInfo.getVersion())) {

            BLAlert.showDilog(activity, activity.getString(R.string.str_common_hint),
                    activity.getString(R.string.str_main_find_new_data_update_or_not),
                    activity.getString(R.string.str_common_sure), activity.getString(R.string.str_common_cancel), mBLDialogOnClickListener);
        }else if (result != null && result.getError() == 0
                && familyInfo != null){
            if(mAsyncTaskListener != null){
                mAsyncTaskListener.noUpdate();
            }
        }else if(result != null && result.getError() == -2008){
            if(mAsyncTaskListener != null){
                mAsyncTaskListener.familyNotExist();
            }
        }
    }

    // 异步任务监听
    public interface AsyncTaskListener {

        void onPreExecute();

        void onPostExecute();

        void noUpdate();

        void familyNotExist();
    }
}
