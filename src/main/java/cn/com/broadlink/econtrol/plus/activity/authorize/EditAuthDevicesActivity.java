/*
 * Lets the user pick which family devices belong to one named authorization and saves that choice
 * to the server. onCreate reads the family id, bizcode and display name from the intent, then
 * starts QueryDeviceTask, which makes two signed, encrypted requests and looks up the returned
 * device ids in the local database. The results fill mDeviceList, and devices already granted go
 * into mSelectDeviceList; DeviceAdpater draws rows from both lists. The list rows and the
 * select-all row toggle mSelectDeviceList. The Save button starts UpdateAuthDeviceListTask, which
 * posts the selected ids and closes the screen on success.
 */
package cn.com.broadlink.econtrol.plus.activity.authorize;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.AuthQueryAuthorizedDevListResult;
import cn.com.broadlink.econtrol.plus.http.data.AuthQueryDevListByAuthResult;
import cn.com.broadlink.econtrol.plus.http.data.AuthUpdateAuthDevListParam;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.MyListView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the intent extras INTENT_FAMILY_ID, INTENT_ACTION and INTENT_NAME; if an extra is missing,
 * the matching field stays null and is used as is.
 */
public class EditAuthDevicesActivity extends TitleActivity {

    // Salt mixed into the request signature
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    private TextView mAuthorityHintView;
    private LinearLayout mSelectAllLayout;
    private ImageView mSelectAllImageView;
    private MyListView mDeviceListView;
    private DeviceAdpater mDeviceAdpater;
    /**
     * Sent as the familyid header on every request this screen makes.
     */
    public String familyId;
    /**
     * Sent as the bizcode field in both the device query and the update request.
     */
    private String mBizcode;
    /**
     * Backing list handed to the adapter. It is refilled in place with clear and addAll, so the
     * adapter keeps the same reference.
     */
    private List<BLDeviceInfo> mDeviceList = new ArrayList<BLDeviceInfo>();
    /**
     * Subset of mDeviceList. Both lists are filled with the same BLDeviceInfo instances, so
     * contains and remove match rows by the equals of BLDeviceInfo.
     */
    private List<BLDeviceInfo> mSelectDeviceList = new ArrayList<BLDeviceInfo>();

    private String mAuthName;
    private LinearLayout mContentLayout;

    private TextView mNoAuthDevTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_auth_device_list_layout);
        setBackWhiteVisible();
        familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        mBizcode = getIntent().getStringExtra("INTENT_ACTION");
        mAuthName = getIntent().getStringExtra("INTENT_NAME");
        setTitle(mAuthName);

        findViews();
        setListener();
        initView();
        // Created after findViews because the adapter's notifyDataSetChanged writes to
        // mSelectAllImageView. The adapter starts empty and is filled when QueryDeviceTask
        // finishes.
        mDeviceAdpater = new DeviceAdpater(this, mDeviceList);
        mDeviceListView.setAdapter(mDeviceAdpater);
        // Loads in the background; the Save button is added only after this task finds at least
        // one device.
        new QueryDeviceTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private void findViews() {
        mAuthorityHintView = (TextView) findViewById(R.id.open_authority_hint_tv);
        mSelectAllLayout =(LinearLayout) findViewById(R.id.select_all_layout);
        mSelectAllImageView = (ImageView) findViewById(R.id.btn_all_select);
        mDeviceListView = (MyListView) findViewById(R.id.device_listview);
        mContentLayout = (LinearLayout)findViewById(R.id.main_content_layout);
        mNoAuthDevTv = (TextView)findViewById(R.id.no_auth_dev_tv);
    }

    private void initView(){
        // The string resource is a format pattern that takes the authorization name as its
        // argument.
        mAuthorityHintView.setText(String.format(getString(R.string.str_open_authority_hint),mAuthName));
    }

    private void setListener() {
        mSelectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any partial selection becomes a full selection, and only a full selection is
                // cleared. With 3 devices and 1 selected, all 3 become selected; with 3 of 3
                // selected, none remain. With 0 devices, both sizes are 0, so the list is simply
                // cleared.
                if(mSelectDeviceList.size() != mDeviceList.size()){
                    mSelectDeviceList.clear();
                    mSelectDeviceList.addAll(mDeviceList);
                }else{
                    mSelectDeviceList.clear();
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        });

        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // Toggles the clicked row, then redraws so both the row icon and the select-all
                // icon update.
                if (mSelectDeviceList.contains(mDeviceList.get(position))) {
                    mSelectDeviceList.remove(mDeviceList.get(position));
                } else {
                    mSelectDeviceList.add(mDeviceList.get(position));
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        });
    }

    /**
     * Called only from QueryDeviceTask.onPostExecute when the loaded list is not empty.
     */
    private void showRightButton() {
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // This checks the loaded list, not the selection, so an empty selection is still
                // submitted with an empty didlist.
                if(!mDeviceList.isEmpty()) {
                    new UpdateAuthDeviceListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }else{
                    Toast.makeText(EditAuthDevicesActivity.this,R.string.str_no_auth_dev,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Renders each device with its module name and icon. The resource ids passed to super are 0
     * because getView inflates its own layout.
     */
    private class DeviceAdpater extends ArrayAdapter<BLDeviceInfo> {

        private Map<String, BLModuleInfo> mModuleMap = new HashMap<>();
        private BLModuleInfoDao mModuleInfoDao;
        private BLImageLoaderUtils mBlImageLoaderUtils;

        public DeviceAdpater(Context context, List<BLDeviceInfo> objects) {
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
            try {
                // On SQLException the error is only printed and mModuleInfoDao stays null.
                mModuleInfoDao = new BLModuleInfoDao(getHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Every refresh goes through here. The select-all icon shows as chosen only when at least
         * one device exists and all are selected.
         */
        @Override
        public void notifyDataSetChanged() {
            if (mSelectDeviceList.size() != 0 &&
                    mSelectDeviceList.size() == mDeviceList.size()) {
                mSelectAllImageView.setBackgroundResource(R.drawable.icon_chosen);
            } else {
                mSelectAllImageView.setBackgroundResource(R.drawable.icon_unchose);
            }
            // Must run before super.notifyDataSetChanged so that getView finds module info for the
            // current items.
            queryModuleList();
            super.notifyDataSetChanged();
        }

        /**
         * Rebuilds the map from device id to module info, with one database lookup per distinct
         * id. A lookup that returns null is stored as null, so get returns null again and a
         * repeated id with no module is queried again.
         */
        private void queryModuleList() {
            mModuleMap.clear();
            try {
                for (int i = 0; i < getCount(); i++) {
                    BLModuleInfo info = mModuleMap.get(getItem(i).getDid());
                    if (info == null) {
                        info = mModuleInfoDao.queryModuleInfoByDeviceId(getItem(i).getDid(), null);
                        mModuleMap.put(getItem(i).getDid(), info);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates the row once and caches its child views in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_select_item_layout,null);
                viewHolder.deivceIconView = (ImageView) convertView.findViewById(R.id.device_icon_view);
                viewHolder.selectView = (ImageView) convertView.findViewById(R.id.icon_select_view);
                viewHolder.deivceNameView = (TextView) convertView.findViewById(R.id.device_name_tv);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            BLDeviceInfo deviceInfo = getItem(position);
            if (deviceInfo != null) {
                BLModuleInfo blModuleInfo = mModuleMap.get(deviceInfo.getDid());
                // Rows with no module info set neither the name nor the icon.
                if (blModuleInfo != null) {
                    // RM-type modules show the device's own name; every other type shows the
                    // module name.
                    if(BLModuleType.isRmModule(blModuleInfo.getType())){
                        viewHolder.deivceNameView.setText(deviceInfo.getName());
                    }else{
                        viewHolder.deivceNameView.setText(blModuleInfo.getName());
                    }
                    // The last argument to displayImage is null.
                    mBlImageLoaderUtils.displayImage(blModuleInfo.getIconPath(), viewHolder.deivceIconView, null);
                }
            }

            // The selection icon is set on every call, whatever the module info, so a recycled row
            // always reflects the current selection.
            if (mSelectDeviceList.contains(getItem(position))) {
                viewHolder.selectView.setBackgroundResource(R.drawable.icon_chosen);
            } else {
                viewHolder.selectView.setBackgroundResource(R.drawable.icon_unchose);
            }
            return convertView;
        }

        private class ViewHolder{
            ImageView deivceIconView, selectView;
            TextView deivceNameView;
        }
    }

    /**
     * Shows a progress dialog while fetching the two server lists, then hands the matching local
     * devices to onPostExecute.
     */
    private class QueryDeviceTask extends AsyncTask<Void, Void, List<BLDeviceInfo>> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditAuthDevicesActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected List<BLDeviceInfo> doInBackground(Void... params) {
            List<BLDeviceInfo> result = new ArrayList<>();
            // The timestamp result supplies the AES key and the timestamp used for signing. If it
            // is null or reports a non-zero error, an empty list is returned.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(EditAuthDevicesActivity.this);
            if (timestampResult != null && timestampResult.getError()==0) {
                JSONObject paramObject = new JSONObject();
                paramObject.put("bizcode", mBizcode);
                // The body is the JSON {"bizcode": mBizcode}, AES-encrypted with the per-request
                // key.
                byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), paramObject.toString());

                // The signature is the MD5 of the same plaintext JSON, followed by the salt, the
                // timestamp and the user id, so it covers exactly what was encrypted.
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(paramObject.toString() + SIGN_SALT + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(familyId);

                BLHttpPostAccessor blHttpPostAccessor = new BLHttpPostAccessor(EditAuthDevicesActivity.this);
                // First request: the device ids tied to this bizcode. The second request is made
                // only if this one succeeds.
                AuthQueryDevListByAuthResult queryDevListByAuthResult = blHttpPostAccessor.execute(BLApiUrls.Family.GET_DEV_LIST_BY_AUTH(), userHeadParam, body, AuthQueryDevListByAuthResult.class);
                if(queryDevListByAuthResult != null && queryDevListByAuthResult.succeed()) {
                    // Second request: the family's authorized device list, with an empty JSON
                    // object as the body, signed the same way.
                    byte[] body2 = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),"{}");
                    UserHeadParam userHeadParam2 = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String("{}" + SIGN_SALT + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                    userHeadParam2.setLoginsession(AppContents.getUserInfo().getSession());
                    userHeadParam2.setUserid(AppContents.getUserInfo().getUserId());
                    userHeadParam2.setFamilyid(familyId);
                    AuthQueryAuthorizedDevListResult queryAuthorizedDevListResult = blHttpPostAccessor.execute(BLApiUrls.Family.GET_AUTHORIZED_DEV_LIST(), userHeadParam2, body2, AuthQueryAuthorizedDevListResult.class);
                    if(queryAuthorizedDevListResult != null && queryAuthorizedDevListResult.succeed()&&queryAuthorizedDevListResult.getResult()!=null) {
                        // Devices already granted to this authorization are preselected
                        List<String> didList = new ArrayList<>();
                        // Intersects the two id lists with a nested loop. Example: authorized [a,
                        // b, c] and by-auth [b, d] give didList [b].
                        for(String did:queryAuthorizedDevListResult.getResult()){
                            for(String auth:queryDevListByAuthResult.getResult()){
                                if(did.equals(auth)){
                                    didList.add(did);
                                }
                            }
                        }
                        try {
                            // Cleared before refilling, so the preselection always matches the
                            // latest response.
                            mSelectDeviceList.clear();
                            BLDeviceInfoDao deviceInfoDao = new BLDeviceInfoDao(getHelper());
                            // Order follows the authorized list. Ids not found in the local device
                            // table are left out of both the displayed list and the selection.
                            for (String did : queryAuthorizedDevListResult.getResult()) {
                                BLDeviceInfo deviceInfo = deviceInfoDao.queryForId(did);
                                if (deviceInfo != null) {
                                    result.add(deviceInfo);
                                    if(didList.contains(did)){
                                        mSelectDeviceList.add(deviceInfo);
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<BLDeviceInfo> result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the lists are updated.
            progressDialog.dismiss();
            mDeviceList.clear();
            mDeviceList.addAll(result);
            // Redraws with the new list and preselection, which also updates the select-all icon.
            mDeviceAdpater.notifyDataSetChanged();
            // An empty result hides the content and shows the no-devices text instead. In that
            // case the Save button is never added.
            if(mDeviceList.isEmpty()) {
                mContentLayout.setVisibility(View.GONE);
                mNoAuthDevTv.setVisibility(View.VISIBLE);
            }else{
                mContentLayout.setVisibility(View.VISIBLE);
                mNoAuthDevTv.setVisibility(View.GONE);
                showRightButton();
            }
        }
    }

    /**
     * Posts the current selection for this bizcode and closes the screen when the server reports
     * success.
     */
    private class UpdateAuthDeviceListTask extends AsyncTask<Void, Void, BLBaseResult>{

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditAuthDevicesActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            BLBaseResult result = null;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(EditAuthDevicesActivity.this);
            if(timestampResult != null && timestampResult.getError()==0) {
                AuthUpdateAuthDevListParam updateAuthDevListParam = new AuthUpdateAuthDevListParam();
                updateAuthDevListParam.setBizcode(mBizcode);
                // The id list is built from mSelectDeviceList when the task runs, so later taps do
                // not change this request.
                for(BLDeviceInfo deviceInfo:mSelectDeviceList){
                    updateAuthDevListParam.getDidlist().add(deviceInfo.getDid());
                }

                // Serializes the parameter object; it is serialized again for the signature, and
                // the two must produce identical text for the signature to match the body.
                byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), JSON.toJSONString(updateAuthDevListParam));

                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(JSON.toJSONString(updateAuthDevListParam) + SIGN_SALT + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(familyId);

                BLHttpPostAccessor blHttpPostAccessor = new BLHttpPostAccessor(EditAuthDevicesActivity.this);
                // result stays null when the timestamp step fails, and onPostExecute treats that
                // as a failed save.
                result = blHttpPostAccessor.execute(BLApiUrls.Family.UPDATE_DEV_LIST_BY_AUTH(), userHeadParam, body, BLBaseResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On null or failure, the dialog closes with no message and the screen stays open, so
            // the user can tap Save again.
            if(result!=null&&result.succeed()){
                Toast.makeText(EditAuthDevicesActivity.this,R.string.save_success,Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
