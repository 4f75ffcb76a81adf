/*
 * Runs the preparation step for matching a set-top box remote. It reads a city, provider and brand
 * from the launching intent and shows the brand name, or else the provider name, with a hint and a
 * picture. Pressing the button starts a background task. The task asks the IR service presenter
 * for a list of code downloads, fetches each code into the shared static list and shows the
 * percentage in a progress dialog. On success the launching intent is sent on to
 * RMNewStbMatchActivity and this screen closes; on failure a toast is shown.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandListCommonResp;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;

/**
 * 机顶盒码库匹配页面
 */
public class RMStbMatchReadyActivity extends TitleActivity {
    /**
     * Process-wide static list: each query clears it in onPreExecute and fills it in
     * doInBackground, and its contents remain after this activity finishes.
     */
    public static ArrayList<RmTvCodeInfoResult> list = new ArrayList<RmTvCodeInfoResult>();
    private RmStbProviderInfo   mStbProviderInfo;
    private BLRmBrandInfo        mStbBrandInfo;
    private CityInfo            mCityInfo;

    private TextView            mBrandNameView;
    private TextView            mReadyHintView;
    private Button              mReadlyButton;
    private ImageView           mGraphView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_match_ready_layout);
        setTitle(R.string.str_devices_prepare);
        setBackWhiteVisible();
        // A missing extra leaves its field null, and the null is passed as-is to the code list
        // query.
        mCityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");
        mStbProviderInfo = (RmStbProviderInfo) getIntent().getSerializableExtra("INTENT_PROVIDER");
        mStbBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        // The views must be found before the listener and initView touch them.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mBrandNameView = (TextView) findViewById(R.id.brand_name_view);
        mReadyHintView = (TextView) findViewById(R.id.hint_view);
        mReadlyButton = (Button) findViewById(R.id.btn_sure);
        mGraphView = (ImageView) findViewById(R.id.graph_view);
    }

    private void setListener() {
        mReadlyButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Each press starts a new query task on the application's shared executor.
                new QueryBrandCordListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }

        });
    }

    private void initView() {
        // The brand name takes priority over the provider name; if both are null the label keeps
        // its layout text.
        if (mStbBrandInfo != null) {
            mBrandNameView.setText(mStbBrandInfo.getName());
        } else if (mStbProviderInfo != null) {
            mBrandNameView.setText(mStbProviderInfo.getProvidername());
        }
        mReadyHintView.setText(R.string.str_devices_turn_off_tv_using_box_remote_controller);
        mReadlyButton.setText(R.string.str_devices_box_off);
        mGraphView.setImageResource(R.drawable.stb_graph);
    }

    /**
     * 查询机顶盒式代码数据列表
     */
    private class QueryBrandCordListTask extends AsyncTask<Void, Integer, RmBrandListCommonResp> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread before the background work begins, so codes from an earlier
            // run are not mixed into this one.
            list.clear();
            progressDialog = BLProgressDialog.createDialog(RMStbMatchReadyActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is a percentage that is formatted into the loading message.
            progressDialog.setMessage(getString(R.string.str_common_loading_format, values[0]));
        }

        @Override
        protected RmBrandListCommonResp doInBackground(Void... params) {
            // Shows 0% straight away, before the first network call.
            publishProgress(0);
            RmBrandListCommonResp result = null;
            try {
                BLIRServicePresenter irServicePresenter = new BLIRServicePresenter(RMStbMatchReadyActivity.this);
                result = irServicePresenter.queryStbIrCodeUrlList(mCityInfo, mStbProviderInfo, mStbBrandInfo);
                // An error code of 0 marks a successful response; any other value skips the
                // downloads.
                if (result != null && result.getError() == 0) {
                    if (result.getRespbody().getDownloadinfo() != null) {
                        for (int i = 0; i < result.getRespbody().getDownloadinfo().size(); i++) {
                            // Entries are downloaded one by one in order, using the url, IR id and
                            // key at the same index i.
                            RmTvCodeInfoResult tvCodeInfoResult = irServicePresenter.downLoadIrCodeFormatJson(
                                    result.getUrl(i), result.getIridByName(i), result.getRandkey(i));
                            // A failed download is skipped and publishes no progress.
                            if (tvCodeInfoResult != null) {
                                list.add(tvCodeInfoResult);
                                // Progress uses the index before counting the current item and
                                // integer division, so 4 entries publish 0, 25, 50 and 75.
                                publishProgress(i * 100 / result.getRespbody().getDownloadinfo().size());
                            }
                        }
                    }

                }

                // If nothing was downloaded, the result is forced to null so onPostExecute reports
                // failure even when the server answered with success.
                if (list.size() <= 0) {
                    result = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(RmBrandListCommonResp result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A null or error response closes the dialog and shows the download failure message.
            if (result == null || result.getError() != 0) {
                BLCommonUtils.toastShow(RMStbMatchReadyActivity.this, R.string.str_download_ircode_fail);
                return;
            }

            if (list.size() == 0) {
                BLCommonUtils.toastShow(RMStbMatchReadyActivity.this, R.string.str_download_ircode_fail);
            } else {
                // Reusing the launching intent forwards the city, provider and brand extras
                // unchanged to the next screen; back() then closes this one.
                Intent intent = getIntent();
                intent.setClass(RMStbMatchReadyActivity.this, RMNewStbMatchActivity.class);
                startActivity(intent);
                back();
            }
        }
    }
}
