/*
 * Scans a QR code that names a family, asks the server about that family, and opens the join
 * screen when the lookup succeeds. OnDealQR is the scan callback, and any non-empty text starts
 * QueryFamilyQrTask. That task shows a progress dialog and fetches a timestamp and key. It then
 * signs and AES-encrypts a JSON body holding the user id and the lowercased code, and posts it. On
 * success it hands the code and result to FamilyInfoJoinActivity and finishes; otherwise it calls
 * scanQrCodeFailed after 1.5 seconds. Two buttons open the invite-by-QR and nearby-family screens
 * instead.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyQrInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.QueryQrFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.scans.activity.CaptureBaseAcytivity;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyAddScanQrActivity extends CaptureBaseAcytivity {

    private RelativeLayout        mNearByBtn;

    @Override
    public void OnDealQR(String qr) {
        // Empty or null scan text is dropped here, so no dialog is shown and no request is made.
        if (!TextUtils.isEmpty(qr)) {
            new QueryFamilyQrTask().execute(qr);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_add_scan_qr_layout);
        setHintText(getString(R.string.str_scan_family_qrcode));
        setTitle(R.string.str_join_family);
        setBackWhiteVisible();
        // Looked up after setContentView, because setListener on the next line attaches its click
        // handler and would fail on a null view.
        mNearByBtn = (RelativeLayout) findViewById(R.id.btn_nearby_family_list);
        setListener();
    }

    private void setListener() {

        setRightWhitTextBtnOnClickListener(getString(R.string.str_family_invite_to_join), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FamilyAddScanQrActivity.this, FamilyAddByQrActivity.class);
                startActivity(intent);
            }
        });
        mNearByBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FamilyAddScanQrActivity.this, LocalFamilyListActivity.class);
                startActivity(intent);
            }
        });
    }

    private class QueryFamilyQrTask extends AsyncTask<String, Void, QueryQrFamilyResult> {

        private BLProgressDialog blProgressDialog;
        /**
         * Written on the worker thread in doInBackground and read in onPostExecute, which
         * AsyncTask runs only after doInBackground has returned.
         */
        private String            mQrInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyAddScanQrActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected QueryQrFamilyResult doInBackground(String... params) {
            // Lowercased once, so the request and the INTENT_ID extra carry the same form; for
            // example a scan of "AbC" is sent and forwarded as "abc".
            mQrInfo = params[0].toLowerCase();
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(FamilyAddScanQrActivity.this);
            // A null timestamp result or a non-zero error skips the request and returns null,
            // which onPostExecute treats like a failed lookup.
            if (timestampResult != null && timestampResult.getError() == 0) {
                FamilyQrInfoParam infoParam = new FamilyQrInfoParam();
                infoParam.setUserid(AppContents.getUserInfo().getUserId());
                infoParam.setQrcode(mQrInfo);
                String param = JSON.toJSONString(infoParam);
                // The MD5 signature covers the exact JSON text that is encrypted below, followed
                // by the constant string, the timestamp and the user id, so the body must not
                // change after this line.
                UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(param + "YOUR_SIGN_KEY" + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());

                // The per-request key comes back as a string from the timestamp call and is turned
                // into bytes before the body is encrypted with it.
                byte[] data = BLEncryptUtils.aesNoPadding(
                        BLCommonUtils.parseStringToByte(timestampResult.getKey()), param);
                return new BLHttpPostAccessor(FamilyAddScanQrActivity.this)
                        .execute(BLApiUrls.Family.REQUEST_QRCODE_FAMILY_INFO(), headParam, data, QueryQrFamilyResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QueryQrFamilyResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Only an error code of 0 counts as success; a null result, from a failed timestamp or
            // request, falls to the retry path.
            if (result != null && result.getError() == 0) {

                Intent intent = new Intent();
                intent.setClass(FamilyAddScanQrActivity.this, FamilyInfoJoinActivity.class);
                intent.putExtra("INTENT_ID", mQrInfo);
                intent.putExtra("INTENT_FAMILY", result);
                startActivity(intent);
                // Finishing means that pressing back on the join screen does not return to this
                // scanner.
                finish();
            } else {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The activity may close during the 1500 ms delay, so the failure is
                        // reported only while it is still running.
                        if (!isFinishing()) {
                            scanQrCodeFailed();
                        }
                    }
                }, 1500);
            }
        }
    }

}
