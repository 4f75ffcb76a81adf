/*
 * Prepares a lamp remote match: as soon as the screen opens, a background task fetches the brand's
 * list of infrared code download entries and downloads each code set into mList. The confirm
 * button then either shows a progress dialog while that download is still running, moves straight
 * on to RMLampMatchActivity when codes are ready, or starts the download again when none were
 * obtained. The mInDownload flag and the dialog's visibility link the button to the task: if the
 * dialog is showing when the task ends, the task dismisses it and moves on by itself.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandListCommonResp;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;

/**
 * RM开关匹配设备页面
 */
public class RMLampMatchReadyActivity extends TitleActivity {

    private Button              mReadlyButton;

    /**
     * Not cancelable; it is shown only when the button is pressed during a download, and its
     * visibility tells onPostExecute to continue automatically.
     */
    private BLProgressDialog    mProgressDialog;

    private BLRmBrandInfo       mBrandInfo;

    /**
     * Filled by the task on its worker thread; a new download only starts while this list is
     * empty, so a retry never adds duplicates.
     */
    private ArrayList<RmTvCodeInfoResult> mList = new ArrayList<RmTvCodeInfoResult>();

    private String              mIconPath;

    /**
     * True from onPreExecute until onPostExecute, so a press in between waits on the dialog
     * instead of starting a second task.
     */
    private boolean             mInDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_lamp_match_ready_layout);
        setTitle(R.string.str_devices_prepare);
        setBackWhiteVisible();

        // The brand info supplies the type and brand id for the query; the task uses it without a
        // null check, so this extra must be present.
        mBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");

        findView();
        setListener();
        initView();

        // Starting here lets codes finish downloading before the user presses the button.
        new QueryBrandCordListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private void findView() {
        mReadlyButton = (Button) findViewById(R.id.btn_sure);
    }

    private void setListener() {
        mReadlyButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // While the task runs, pressing only shows the dialog; onPostExecute will close it
                // and navigate.
                if (mInDownload) {
                    mProgressDialog.show();
                } else {
                    if (mList.size() > 0) {
                        toActivity(mList);
                    } else {
                        // Nothing was downloaded last time, so this is a retry.
                        new QueryBrandCordListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                }
            }
        });
    }

    private void initView() {
        mProgressDialog = BLProgressDialog.createDialog(RMLampMatchReadyActivity.this);
        mProgressDialog.setCancelable(false);
    }

    private class QueryBrandCordListTask extends AsyncTask<Void, Integer, RmBrandListCommonResp> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInDownload = true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.setMessage(getString(R.string.str_common_loading_format, values[0]));
            }
        }

        @Override
        protected RmBrandListCommonResp doInBackground(Void... params) {
            // Sets the dialog text to 0%; it is only visible if the button was already pressed.
            publishProgress(0);
            BLIRServicePresenter presenter = new BLIRServicePresenter(RMLampMatchReadyActivity.this);
            RmBrandListCommonResp rmBrandListCommonResp = presenter.queryTVIrCodeUrlList(mBrandInfo.getType(),
                    mBrandInfo.getBrandid());

            // Only a response with error 0 is walked; a null or failed response is returned
            // unchanged and leaves mList empty.
            if (rmBrandListCommonResp != null && rmBrandListCommonResp.getError() == 0) {

                for (int i = 0; i < rmBrandListCommonResp.getRespbody().getDownloadinfo().size(); i++) {

                    // Stops downloading once the activity is finishing; onPostExecute then returns
                    // early as well.
                    if (isFinishing()) {
                        return null;
                    }

                    RmTvCodeInfoResult irCodeFormatJson = presenter.downLoadIrCodeFormatJson(
                            rmBrandListCommonResp.getUrl(i), rmBrandListCommonResp.getIridByName(i),
                            rmBrandListCommonResp.getRandkey(i));

                    // A failed download is skipped and publishes no progress.
                    if (irCodeFormatJson != null) {
                        // The percentage uses the index of the entry just downloaded, so four
                        // entries report 0, 25, 50 and 75, and 100 is never shown.
                        mList.add(irCodeFormatJson);
                        // 更新进度
                        publishProgress(i
                                * 100
                                / rmBrandListCommonResp.getRespbody().getDownloadinfo()
                                        .size());
                    }
                }
            }
            return rmBrandListCommonResp;
        }

        @Override
        protected void onPostExecute(RmBrandListCommonResp result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            mInDownload = false;
            // The toast appears only when the query succeeded but every download failed; a failed
            // query shows nothing here.
            if (result != null && result.getError() == 0) {
                if (mList.size() == 0) {
                    BLCommonUtils.toastShow(RMLampMatchReadyActivity.this, R.string.str_download_ircode_fail);
                }
            }
            // A showing dialog means the user already pressed the button, so the result is acted
            // on now; with an empty list the dialog just closes.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                if (mList.size() > 0) {
                    toActivity(mList);
                }
            }
        }
    }

    /**
     * Passes on the brand, the downloaded codes and the icon path, and forwards name, room and
     * device straight from the incoming intent, then calls back().
     */
    private void toActivity(ArrayList<RmTvCodeInfoResult> list) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CAT", mBrandInfo);
        intent.putExtra("INTENT_ARRAY", list);
        intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
        intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
        intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
        intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
        intent.setClass(RMLampMatchReadyActivity.this, RMLampMatchActivity.class);
        startActivity(intent);
        back();
    }
}
