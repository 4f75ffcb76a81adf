/*
 * Captures one air-conditioner IR code through the device and uses it to find matching cloud AC
 * code sets, then hands the chosen set on to RMNewCloudAcMatchActivity. matchCloudAc shows the
 * in-progress layout and starts a 30-second Timer together with IR learning. A learned code goes
 * to QueryCloudAcInfoTask, and a chosen result goes to DownLoadCloudAcTask before the hand-off.
 * mTimer doubles as the "match running" flag: whichever of timeout, learned code or learning
 * failure finds it non-null first ends the match and clears it, so the others do nothing.
 * Separately, the no-remote button runs DownLoadCloudAcListTask over the hot code ids from index 3
 * onward.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandListACResp;
import cn.com.broadlink.econtrol.plus.http.data.RmCloudAcRecognizeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmCloudAcRecognizeResponse;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RmCloudAcMatchActivity extends TitleActivity {

    /**
     * Request code for the fail page opened after a timeout or learning failure; a RESULT_OK back
     * from it restarts matching.
     */
    private static final int       REQUEST_REFRESH       = 1001;
    private BLDeviceInfo           mDeviceInfo;

    private BLRmBrandInfo          mBrandInfo;

    private String mIconPath;

    /**
     * Parallel lists of code URLs and IR ids from the intent, kept index-aligned;
     * DownLoadCloudAcListTask appends to both and forwards the entries from index 3 onward.
     */
    private ArrayList<String>      mAcUrlList;
    private ArrayList<String>      mAcIrIdList;
    /**
     * Its hot ircode id list decides whether the no-remote button shows and which ids the list
     * task downloads.
     */
    private RmIrTreeResult         mResult;

    private RmStudyUtils           mRmStudyUtils;

    /**
     * Recognize entry picked by the user or the single result; it must be set before
     * DownLoadCloudAcTask starts, because that task reads its url.
     */
    private RmCloudAcRecognizeInfo mCloudAcData;

    /**
     * XML
     */
    private TextView               mBtnNoRemoteController;
    private LinearLayout           mLLBefore, mLLIn, mLLAfter;
    private Button                 mBtnStartMatch;
    private TextView               mTVCountdown, mTVBeforeHint, mTVInHint;

    /**
     * Non-null only while a match is running; every path that ends a match cancels it and sets it
     * and mTimerTask to null.
     */
    private Timer                  mTimer;
    private TimerTask              mTimerTask;
    /**
     * Seconds left on the countdown; matchCloudAc resets it to 30 at each start.
     */
    private int                    mCountdownTotal      = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_cloud_ac_match_layout);

        mRmStudyUtils = RmStudyUtils.getInstance(this);

        // The same extra keys are used again when forwarding to RMNewCloudAcMatchActivity.
        mAcUrlList = getIntent().getStringArrayListExtra("INTENT_ARRAY");
        mAcIrIdList = getIntent().getStringArrayListExtra("INTENT_ARRAY_REF");
        mResult = (RmIrTreeResult) getIntent().getSerializableExtra("INTENT_DATA");
        mBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");

        // findView must run first, since initView and setListener use the views it looks up.
        findView();
        initView();
        setListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fail page's RESULT_OK starts a new match; any other result leaves the screen as
        // it was.
        if (requestCode == REQUEST_REFRESH && resultCode == Activity.RESULT_OK) {
            matchCloudAc();
        }
    }

    @Override
    public void onBackPressed() {
        // Back press asks for confirmation instead of closing the screen.
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick posts UI work after destruction; a later learning
        // callback then finds mTimer null and does nothing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mTimerTask = null;
        }
    }

    /**
     * 弹出退出对话框
     */
    private void showExitDialog() {
        // Only the positive choice has a handler here; choosing no keeps the user on this screen.
        BLAlert.showDilog(this, null, getString(R.string.str_rm_code_match_give_up_hint),
                getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Goes back to the open brand list (single task), closing the screens above it.
                        Intent intent = new Intent(RmCloudAcMatchActivity.this, RMAcTvBrandListActivity.class);
                        startActivity(intent);
                    }
                });
    }

    private void findView() {
        mBtnNoRemoteController = (TextView) findViewById(R.id.tv_no_remote_controller);

        mLLBefore = (LinearLayout) findViewById(R.id.ll_before_match);
        mLLIn = (LinearLayout) findViewById(R.id.ll_in_match);
        mLLAfter = (LinearLayout) findViewById(R.id.ll_after_match);
        mBtnStartMatch = (Button) findViewById(R.id.btn_start_match);
        mTVCountdown = (TextView) findViewById(R.id.tv_in_match_countdown);
        mTVBeforeHint = (TextView) findViewById(R.id.tv_before_match_hint);
        mTVInHint = (TextView) findViewById(R.id.tv_in_match_hint);

    }

    private void initView() {
        setTitle(getString(R.string.str_rm_ac_one_code_match_title));

        // Shows the full 30 seconds before the first tick, which only comes one second later.
        mTVCountdown.setText(getString(R.string.str_rm_ac_one_code_in_countdown, mCountdownTotal));

        // Passes the hint text, the power word and an orange colour, so the power word stands out
        // inside the hint.
        mTVBeforeHint.setText(BLCommonUtils.setTextColor(getString(R.string.str_rm_ac_one_code_before_hint),
                getString(R.string.str_rm_ac_one_code_power),
                Color.parseColor("#FFAA00")));

        mTVInHint.setText(BLCommonUtils.setTextColor(getString(R.string.str_rm_ac_one_code_in_hint),
                getString(R.string.str_rm_ac_one_code_power),
                Color.parseColor("#FFAA00")));
        // With fewer than four hot ids, the list task's loop, which starts at index 3, has nothing
        // or almost nothing to fetch; for example, size 3 gives no iterations. INVISIBLE keeps the
        // button's space in the layout.
        if (mResult.getRespbody().getHotircode().getIrcodeid().size() < 4) {
            mBtnNoRemoteController.setVisibility(View.INVISIBLE);
        }

    }

    private void setListener() {
        setLeftButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0,
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        showExitDialog();
                    }
                });

        mBtnNoRemoteController.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new DownLoadCloudAcListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });

        mBtnStartMatch.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                matchCloudAc();
            }
        });

    }

    /***********************************************************************************************************************
     * showLayout
     ***********************************************************************************************************************
     */
    private void showInLayout() {
        mLLBefore.setVisibility(View.GONE);
        mLLIn.setVisibility(View.VISIBLE);
        mLLAfter.setVisibility(View.GONE);
    }

    private void showAfterLayout() {
        mLLBefore.setVisibility(View.GONE);
        mLLIn.setVisibility(View.GONE);
        mLLAfter.setVisibility(View.VISIBLE);
    }

    /**
     * 查询云端空调码
     */
    private void matchCloudAc() {
        showInLayout();
        // A restart from onActivityResult needs the counter reset, because the previous run left
        // it at 1 or lower.
        mCountdownTotal = 30;
        mTVCountdown.setText(getString(R.string.str_rm_ac_one_code_in_countdown, mCountdownTotal));

        // A fresh Timer is needed each time, since the previous one has already been cancelled and
        // a cancelled Timer cannot schedule again.
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so text changes go through runOnUiThread. Starting at
                // 30, 29 ticks bring the counter to 1, and the 30th tick, about 30 seconds in,
                // takes the timeout branch.
                if (mCountdownTotal > 1) {
                    mCountdownTotal--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTVCountdown.setText(getString(R.string.str_rm_ac_one_code_in_countdown, mCountdownTotal));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The timeout branch can post more than once before the UI thread
                            // runs, and learning may have finished first; this null check lets
                            // only one ending open the fail page.
                            if (mTimer == null) {
                                return;
                            }
                            mTimer.cancel();
                            mTimer = null;
                            mTimerTask = null;
                            toFailActivity(true);
                        }
                    });
                }
            }
        };
        // First tick after one second, then one tick every second.
        mTimer.schedule(mTimerTask, 1000, 1000);

        // Learning runs alongside the countdown; both callbacks check mTimer, so a result that
        // arrives after the timeout is ignored.
        mRmStudyUtils.irStudyUnShowProgress(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
            @Override
            public void end(String ircode) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                    mTimerTask = null;
                    showAfterLayout();
                    // Hands the learned code string to the recognize query; the after-match layout
                    // stays up while it runs.
                    new QueryCloudAcInfoTask().execute(ircode);
                }
            }

            @Override
            public void fail() {
                // A learning failure opens the fail page only while the timer is still running.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                    mTimerTask = null;
                    toFailActivity(true);
                }
            }
        });

    }

    /**
     * Packs the single chosen url and IR id into one-item lists under the same keys this screen
     * reads, with INTENT_TYPE 1. It then finishes, so back does not return here.
     */
    private void toMatchActivity(RmCloudAcRecognizeInfo data) {

        Intent intent = new Intent();
        intent.putExtra("INTENT_TYPE", 1);
        intent.putExtra("INTENT_CAT", mBrandInfo);
        ArrayList<String> list = new ArrayList<>();
        list.add(data.getUrl());
        ArrayList<String> listid = new ArrayList<String>();
        listid.add(data.getIrid());
        intent.putStringArrayListExtra("INTENT_ARRAY", list);
        intent.putStringArrayListExtra("INTENT_ARRAY_REF", listid);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
        intent.setClass(this, RMNewCloudAcMatchActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * true (timeout or learning failure) opens the fail page with type 0 and waits for a result so
     * a retry can restart here. false (no usable recognize result) opens it with type 1 and the
     * device and icon, without waiting for a result.
     */
    private void toFailActivity(boolean isFromMatch) {
        Intent intent = new Intent(this, RMCloudAcMatchFailActivity.class);
        if (isFromMatch) {
            intent.putExtra("INTENT_TYPE", 0);
            intent.putExtra("INTENT_TITLE", getString(R.string.str_rm_button_match_fail_title));
            startActivityForResult(intent, REQUEST_REFRESH);
        } else {
            intent.putExtra("INTENT_TYPE", 1);
            intent.putExtra("INTENT_TITLE", getString(R.string.str_rm_ac_one_code_match_title));
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_ICON", mIconPath);
            startActivity(intent);
        }
    }

    /**
     * 下载云端红外码AsyncTask类
     */
    private class DownLoadCloudAcTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so it covers the whole download.
         */
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmCloudAcMatchActivity.this);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BLCloudAcPrensenter presenter = BLCloudAcPrensenter.init(RmCloudAcMatchActivity.this, null);
            // This downloads from the entry's url, the same one toMatchActivity passes on.
            presenter.setmCodeUrl(mCloudAcData.getUrl());
            return presenter.downLoadIrCodeSyn();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Skips all UI work when the activity is already finishing.
            if (RmCloudAcMatchActivity.this.isFinishing()) {
                return;
            }
            progressDialog.dismiss();

            if (result) {
                toMatchActivity(mCloudAcData);
            } else {
                BLAlert.showDilog(RmCloudAcMatchActivity.this, null, getString(R.string.str_rm_code_download_fail_hint),
                        getString(R.string.str_common_try_again), getString(R.string.str_common_cancel),
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // Retry builds a new task, because an AsyncTask instance can run
                                // only once.
                                new DownLoadCloudAcTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        });
            }
        }

    }

    /**
     * 下载云端空调码列表码AsyncTask类
     */
    private class DownLoadCloudAcListTask extends AsyncTask<Void, Integer, Boolean> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmCloudAcMatchActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog
                    .setMessage(RmCloudAcMatchActivity.this.getString(R.string.str_common_loading_format, values[0]));
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Puts 0 into the loading message before the first download starts.
            publishProgress(0);

            BLCloudAcPrensenter presenter = BLCloudAcPrensenter.init(RmCloudAcMatchActivity.this, null);
            // Remembers the list sizes so a failed run can remove exactly what it appended.
            int urlStart = mAcUrlList.size();
            int idStart = mAcIrIdList.size();

            // Downloads ids one by one from index 3 and stops at the first failure.
            for (int i = 3; i < mResult.getRespbody().getHotircode().getIrcodeid().size(); i++) {
                int irid = Integer.parseInt(mResult.getRespbody().getHotircode().getIrcodeid().get(i));
                // The URL carries the id and fixedid = id*id + 7; for example, id 12 gives fixedid
                // 151.
                String codeurl = BLApiUrls.IrdaAPI.CLOUD_GET_AC_IR_BY_IRID() + irid + "&fixedid="
                        + (irid * irid + 7);
                presenter.setmCodeUrl(codeurl);

                if (presenter.downLoadIrCodeSyn()) {
                    mAcUrlList.add(codeurl);
                    mAcIrIdList.add(mResult.getRespbody().getHotircode().getIrcodeid().get(i));
                    // Percent of the ids from index 3 that are done. With 7 ids the divisor is 4,
                    // so i = 3, 4, 5, 6 report 0, 25, 50, 75.
                    publishProgress((i - 3) * 100 / (mResult.getRespbody().getHotircode().getIrcodeid().size() - 3));
                } else {
                    // Rolls both lists back to their sizes before the run, so a retry does not
                    // leave duplicates or misaligned url/id pairs.
                    mAcUrlList.subList(urlStart, mAcUrlList.size()).clear();
                    mAcIrIdList.subList(idStart, mAcIrIdList.size()).clear();
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (RmCloudAcMatchActivity.this.isFinishing()) {
                return;
            }
            progressDialog.dismiss();

            if (result) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_TYPE", 2);
                intent.putExtra("INTENT_CAT", mBrandInfo);
                ArrayList<String> list = new ArrayList<String>();
                // Forwards every entry from index 3 onward. For example, 3 intent entries plus 4
                // downloads give a list of 4, and any intent entries past index 2 are included
                // too.
                for (int i = 3; i < mAcUrlList.size(); i++) {
                    list.add(mAcUrlList.get(i));
                }
                ArrayList<String> listid = new ArrayList<String>();
                for (int i = 3; i < mAcIrIdList.size(); i++) {
                    listid.add(mAcIrIdList.get(i));
                }
                intent.putStringArrayListExtra("INTENT_ARRAY", list);
                intent.putStringArrayListExtra("INTENT_ARRAY_REF", listid);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
                intent.setClass(RmCloudAcMatchActivity.this, RMNewCloudAcMatchActivity.class);
                startActivity(intent);
                // Finishes so that back from the next screen does not return to this one.
                finish();
            } else {
                BLAlert.showDilog(RmCloudAcMatchActivity.this, null, getString(R.string.str_rm_code_download_fail_hint),
                        getString(R.string.str_common_try_again), getString(R.string.str_common_cancel),
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                new DownLoadCloudAcListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        });
            }
        }

    }

    private class QueryCloudAcInfoTask extends AsyncTask<String, Void, RmCloudAcRecognizeResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected RmCloudAcRecognizeResponse doInBackground(String... irdCode) {

            // 初始化参数
            UserHeadParam param = new UserHeadParam();
            // Builds the request header from the user session, user id, language, SDK license id
            // and a timestamp in seconds.
            param.setLoginsession(AppContents.getUserInfo().getSession());
            param.setUserid(AppContents.getUserInfo().getUserId());
            param.setLanguage(BLCommonUtils.getLanguage());
            param.setLicenseid(BLLet.getLicenseId());
            param.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            // The sign is computed over the URL with its query removed: the regex drops "?" and
            // everything after it, so a/b?c=d becomes a/b.
            param.setSign(BLApiUrls.IrdaAPI.CLOUD_AC_RECOGNIZE_LIST().replaceAll("\\?.+", ""), null);

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(RmCloudAcMatchActivity.this);

            // The request body is the learned code converted from a hex string to raw bytes.
            RmBrandListACResp bean_resp = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_AC_RECOGNIZE_LIST(), param,
                    BLCommonUtils.hexStringToByte(irdCode[0]), RmBrandListACResp.class);

            if (bean_resp == null) {
                // A null result makes onPostExecute open the fail page with type 1.
                return null;
            }

            RmCloudAcRecognizeResponse response = new RmCloudAcRecognizeResponse();
            response.setError(bean_resp.getError());
            response.setMsg(bean_resp.getMsg());

            if (bean_resp.getRespbody() != null && bean_resp.getRespbody().getDownloadinfo() != null) {
                RmCloudAcRecognizeResponse.RespbodyBean bodyBean = new RmCloudAcRecognizeResponse.RespbodyBean();
                // Builds one entry per downloadinfo item, reading url, fixkey and name by the same
                // index. The url is then rewritten with that key before the entry is stored.
                for (int i = 0; i < bean_resp.getRespbody().getDownloadinfo().size(); i++) {
                    RmCloudAcRecognizeInfo info = new RmCloudAcRecognizeInfo();
                    info.setUrl(bean_resp.getUrl(i));
                    info.setRandkey(bean_resp.getFixkey(i));
                    info.setName(bean_resp.getName(i));

                    info.setUrl(BLFileUtils.getNewUrlByUrlKey(info.getUrl(), info.getRandkey()));
                    bodyBean.getDownloadinfo().add(info);
                }
                response.setRespbody(bodyBean);
            }
            return response;
        }

        @Override
        protected void onPostExecute(final RmCloudAcRecognizeResponse result) {
            super.onPostExecute(result);
            if (RmCloudAcMatchActivity.this.isFinishing()) {
                return;
            }

            // Error 0 counts as success. Several results let the user pick one from a name list, a
            // single result downloads straight away, and none opens the fail page.
            if (result != null && result.getError() == 0) {
                if (result.getData().size() > 1) {
                    String[] nameArray = new String[result.getData().size()];
                    for (int i = 0; i < result.getData().size(); i++) {
                        nameArray[i] = result.getData().get(i).getName();
                    }
                    BLListAlert.showAlert(RmCloudAcMatchActivity.this, null, nameArray, new BLListAlert.OnItemClickLister() {
                        @Override
                        public void onClick(int position) {
                            mCloudAcData = result.getData().get(position);
                            new DownLoadCloudAcTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        }
                    });
                } else if (result.getData().size() == 1) {
                    mCloudAcData = result.getData().get(0);
                    new DownLoadCloudAcTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    toFailActivity(false);
                }
            } else {
                // A failed request or a non-zero error code opens the fail page with type 1, with
                // no retry offered here.
                toFailActivity(false);
            }
        }
    }

}
