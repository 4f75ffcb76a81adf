/*
 * Reads the device, module and requested services from the intent, shows one text row per service,
 * and on a tap of the agree button runs GrantAuthTask on the shared pool. The task posts the
 * device's did and pid with the service keys, sending the user's session and id and the current
 * family id as request headers. It then parses the answer. An answer counts as success only when
 * its error is 0 and it carries a ticket. Any other outcome, including a failed request or a reply
 * that is not JSON, shows a failure toast and keeps the screen open so the user can agree again.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Asks the user to authorize the services a device requests (INTENT_VALUE:
 * {"servicelist":{key:{"title":..,"desc":..}}}). On agreement the cloud grants them for the device
 * (INTENT_DEVICE) in the current family and hands a ticket, returned as INTENT_VALUE with
 * RESULT_OK. Backing out returns nothing.
 */
public class DeviceAuthActivity extends TitleActivity {

    private BLDeviceInfo mDeviceInfo;

    private BLModuleInfo mModuleInfo;

    private JSONObject mServiceList;

    private TextView mHintView;

    private LinearLayout mServiceListLayout;

    private Button mAgreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_auth_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_device_auth_title);

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // A parse error or a missing "servicelist" key leaves mServiceList null, and the check
        // below swaps in an empty object. For example, INTENT_VALUE "{}" gives no service rows and
        // an empty services array in the request, rather than a null later.
        String appInfo = getIntent().getStringExtra("INTENT_VALUE");
        try {
            mServiceList = appInfo == null ? null : JSON.parseObject(appInfo).getJSONObject("servicelist");
        } catch (Exception e) {
            mServiceList = null;
        }
        if (mServiceList == null) {
            mServiceList = new JSONObject();
        }

        // findView has to run first, because initView and setListener use the views it looks up.
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mHintView = (TextView) findViewById(R.id.auth_hint_view);
        mServiceListLayout = (LinearLayout) findViewById(R.id.auth_service_list);
        mAgreeButton = (Button) findViewById(R.id.btn_agree);
    }

    private void initView() {
        // The module's name takes precedence over the device's name in the hint.
        String name = mModuleInfo != null ? mModuleInfo.getName() : mDeviceInfo.getName();
        mHintView.setText(getString(R.string.str_device_auth_hint, name));
        // Each key of the service object becomes one row: a key whose value is null shows just the
        // key, and any other shows its title and desc on two lines.
        for (String key : mServiceList.keySet()) {
            JSONObject service = mServiceList.getJSONObject(key);
            TextView serviceView = new TextView(this);
            serviceView.setText(service == null ? key : service.getString("title") + "\n" + service.getString("desc"));
            mServiceListLayout.addView(serviceView);
        }
    }

    private void setListener() {
        mAgreeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Runs on the application's cached pool instead of AsyncTask's serial default, so
                // it does not wait behind other screens' tasks.
                new GrantAuthTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    private class GrantAuthTask extends AsyncTask<Void, Void, JSONObject> {

        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(DeviceAuthActivity.this, R.string.str_common_saving);
            mProgressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject body = new JSONObject();
            body.put("did", mDeviceInfo.getDid());
            body.put("pid", mDeviceInfo.getPid());
            // The services array holds the same keys that were shown as rows, in keySet order.
            body.put("services", new JSONArray(new java.util.ArrayList<Object>(mServiceList.keySet())));
            UserHeadParam headParam = new UserHeadParam();
            headParam.setLoginsession(AppContents.getUserInfo().getSession());
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            // The family id comes from the static HomePageActivity.mBlFamilyInfo, so the home page
            // must have set it before this screen opens.
            headParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            String answer = new BLHttpPostAccessor(DeviceAuthActivity.this).execute(BLApiUrls.DEVICE_AUTH_GRANT(), headParam,
                    body.toJSONString(), String.class);
            // A null answer, or one that is not JSON, becomes null, which onPostExecute treats as
            // failure.
            try {
                return answer == null ? null : JSON.parseObject(answer);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            // fastjson's getIntValue gives 0 for a missing key, so {"ticket":"t"} also counts as
            // success, while {"error":0} without a ticket shows the failure toast.
            if (result != null && result.getIntValue("error") == 0 && result.getString("ticket") != null) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_VALUE", result.getString("ticket"));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                BLCommonUtils.toastShow(DeviceAuthActivity.this, R.string.str_device_auth_fail);
            }
        }
    }
}
