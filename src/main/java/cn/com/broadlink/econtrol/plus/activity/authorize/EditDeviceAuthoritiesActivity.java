/*
 * Lets the user pick which authorities, keyed by bizcode, are granted for one device, and saves
 * that choice to the server. onCreate reads the family id, the device module and an optional
 * preselected authority list from the intent, then starts a query task that loads every available
 * authority and, when no preselection was passed, the device's current authorities. The selection
 * lives in one bizcode-keyed map that is shared by the list rows, the item and select-all click
 * handlers, the select-all icon and the save task. Saving sends the map's keys with the device's
 * did and closes the screen on success. Both tasks fetch a timestamp and key first, then encrypt
 * and sign their requests the same way.
 */
package cn.com.broadlink.econtrol.plus.activity.authorize;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.AuthQueryAuthorityListResult;
import cn.com.broadlink.econtrol.plus.http.data.AuthQueryDevAuthListResult;
import cn.com.broadlink.econtrol.plus.http.data.AuthUpdateDevAuthListParam;
import cn.com.broadlink.econtrol.plus.http.data.AuthorityInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.MyListView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditDeviceAuthoritiesActivity extends TitleActivity {
    // Key mixed into the MD5 request signature
    private static final String           MESSAGE_KEY = "YOUR_MESSAGE_KEY";

    /**
     * Family id from the intent, sent as the familyid header on every request.
     */
    public String                         familyId;
    private BLModuleInfo               mBLModuleInfo;
    private LinearLayout                  mSelectAllLayout;
    private ImageView                     mSelectAllImageView;
    private MyListView                    mAuthListView;
    private AuthorityAdapter              mAuthorityAdapter;

    /**
     * Preselection passed by the caller. When it is non-null, its entries seed the map and the
     * device's current authority list is not fetched.
     */
    private List<AuthorityInfo>           mSelectAuthorityList;
    /**
     * Current selection keyed by bizcode, so toggles and lookups compare bizcodes rather than
     * objects. This map, not the list above, is what gets saved.
     */
    private HashMap<String, AuthorityInfo> mSelectAuthorityMap = new HashMap<String, AuthorityInfo>();
    /**
     * Every available authority. The adapter is built over this same list object, so it is
     * refilled in place rather than replaced.
     */
    private List<AuthorityInfo>           mAllAuthorityList = new ArrayList<AuthorityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_device_auth_list_layout);
        setBackWhiteVisible();
        familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        mSelectAuthorityList = (List<AuthorityInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mBLModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        // Seeding by bizcode means that if the passed list repeats a bizcode, the later entry
        // replaces the earlier one.
        if (mSelectAuthorityList != null) {
            for (AuthorityInfo info: mSelectAuthorityList) {
                mSelectAuthorityMap.put(info.getBizcode(), info);
            }
        }
        // mBLModuleInfo must be present in the intent. Its name titles the screen, and its did is
        // sent with both the device query and the save.
        setTitle(mBLModuleInfo.getName());
        findViews();
        setListener();
        mAuthorityAdapter = new AuthorityAdapter(this, mAllAuthorityList);
        mAuthListView.setAdapter(mAuthorityAdapter);
        // The list shows empty until this task's onPostExecute fills mAllAuthorityList.
        new QueryAuthorityListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

    }

    private void findViews() {
        mSelectAllLayout = (LinearLayout) findViewById(R.id.select_all_layout);
        mSelectAllImageView = (ImageView) findViewById(R.id.btn_all_select);
        mAuthListView = (MyListView) findViewById(R.id.auth_listview);
    }

    private void setListener() {
        mSelectAllLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selects everything unless the counts already match, in which case it clears.
                // With 5 authorities and 3 selected, 3 != 5, so all 5 are put in; a second click
                // sees 5 == 5 and empties the map.
                if (mSelectAuthorityMap.size() != mAllAuthorityList.size()) {
                    mSelectAuthorityMap.clear();
                    for (AuthorityInfo info: mAllAuthorityList) {
                        mSelectAuthorityMap.put(info.getBizcode(), info);
                    }
                } else {
                    mSelectAuthorityMap.clear();
                }
                // Both the icon and the rows are refreshed, because the adapter reads selection
                // from the map in getView.
                updateView();
                mAuthorityAdapter.notifyDataSetChanged();
            }
        });

        mAuthListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped row's bizcode in the map. Position indexes mAllAuthorityList,
                // which is the adapter's backing list.
                if (mSelectAuthorityMap.get(mAllAuthorityList.get(position).getBizcode()) != null) {
                    mSelectAuthorityMap.remove(mAllAuthorityList.get(position).getBizcode());
                } else {
                    mSelectAuthorityMap.put(mAllAuthorityList.get(position).getBizcode(), mAllAuthorityList.get(position));
                }
                updateView();
                mAuthorityAdapter.notifyDataSetChanged();
            }
        });
        
        
        // Save posts whatever keys the map holds at the moment of the click.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new UpdateDeviceAuthListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }

        });
        
    }

    public void updateView(){
        // The icon shows chosen only when the map is non-empty and its size equals the full list
        // size. When both are empty the size check alone would match, so the zero test keeps the
        // icon unchosen.
        if (mSelectAuthorityMap.size() == 0 || mSelectAuthorityMap.size() != mAllAuthorityList.size()) {
            mSelectAllImageView.setBackgroundResource(R.drawable.icon_unchose);
        } else {
            mSelectAllImageView.setBackgroundResource(R.drawable.icon_chosen);
        }
    }
    
    private class QueryAuthorityListTask extends AsyncTask<Void, Void, AuthQueryAuthorityListResult> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditDeviceAuthoritiesActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected AuthQueryAuthorityListResult doInBackground(Void... params) {
            AuthQueryAuthorityListResult result = null;
            // Fetches the timestamp and AES key that both requests below reuse. On a null result
            // or a non-zero error, no request is made and null is returned.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(EditDeviceAuthoritiesActivity.this);
            if (null != timestampResult && timestampResult.getError() == 0) {

                String bodyJson = "{}";
                // Each request body is AES-encrypted with the timestamp key. Its signature is the
                // MD5 of the plain JSON, MESSAGE_KEY, the timestamp and the user id, concatenated
                // in that order.
                byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), bodyJson);
                String md5Str = bodyJson + MESSAGE_KEY + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId();
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(md5Str));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(familyId);

                BLHttpPostAccessor accessor = new BLHttpPostAccessor(EditDeviceAuthoritiesActivity.this);
                result = accessor.execute(BLApiUrls.Family.AUTH_LIST(), userHeadParam, body, AuthQueryAuthorityListResult.class);
                if (result != null && result.succeed()) {
                    // The device's current authority set is fetched only when the caller passed no
                    // preselection, and only after the full-list query succeeds.
                    if (mSelectAuthorityList == null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("did", mBLModuleInfo.getDid());
                        // A new body, signature and header are built because the signature covers
                        // the body JSON, which now contains the device did.
                        body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonObject.toString());
                        md5Str = jsonObject.toString() + MESSAGE_KEY + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId();
                        userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(md5Str));
                        userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                        userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                        userHeadParam.setFamilyid(familyId);
                        AuthQueryDevAuthListResult devAuthListResult = accessor.execute(BLApiUrls.Family.GET_DEV_AUTH_LIST(), userHeadParam,
                                body,
                                AuthQueryDevAuthListResult.class);
                        if (devAuthListResult != null && devAuthListResult.succeed() && devAuthListResult.getResult() != null) {
                            for (AuthorityInfo info: devAuthListResult.getResult()) {
                                // These puts run before onPostExecute, so the rows already reflect
                                // them when the list is first drawn.
                                mSelectAuthorityMap.put(info.getBizcode(), info);
                            }
                        }
                    }
                }
            }
            // Only the full-list result is returned. A failed device query just leaves the map as
            // it was.
            return result;
        }

        @Override
        protected void onPostExecute(AuthQueryAuthorityListResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On a null or failed result the dialog still closes, but the list stays empty.
            if (null != result && result.succeed() && result.getResult() != null) {
                // Clear plus addAll keeps the same list object the adapter holds.
                mAllAuthorityList.clear();
                mAllAuthorityList.addAll(result.getResult());
                mAuthorityAdapter.notifyDataSetChanged();
                updateView();
            }
        }
    }

    private class AuthorityAdapter extends ArrayAdapter<AuthorityInfo> {
        private LayoutInflater mInflater;

        public AuthorityAdapter(Context context, List<AuthorityInfo> allAuthorityList) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, allAuthorityList);
            mInflater = LayoutInflater.from(context);
        }

        private class ViewHolder {
            TextView  authNameView;
            ImageView selectView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            // Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
            // reads that holder back.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.auth_select_item_layout, null);
                holder.authNameView = ((TextView) view.findViewById(R.id.authority_name_tv));
                holder.selectView = (ImageView) view.findViewById(R.id.icon_select_view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // An empty name sets null text, so a recycled row does not keep the previous item's
            // name.
            if (!TextUtils.isEmpty(getItem(position).getAuthname())) {
                holder.authNameView.setText(getItem(position).getAuthname());
            } else {
                holder.authNameView.setText(null);
            }
            // The check icon comes from a bizcode lookup in the shared map.
            if (mSelectAuthorityMap.get(getItem(position).getBizcode()) != null) {
                holder.selectView.setBackgroundResource(R.drawable.icon_chosen);
            } else {
                holder.selectView.setBackgroundResource(R.drawable.icon_unchose);
            }
            return view;
        }
    }
    
    
    private class UpdateDeviceAuthListTask extends AsyncTask<Void, Void, BLBaseResult> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditDeviceAuthoritiesActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            BLBaseResult result = null;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(EditDeviceAuthoritiesActivity.this);
            if (null != timestampResult && timestampResult.getError() == 0) {
                
                AuthUpdateDevAuthListParam param = new AuthUpdateDevAuthListParam();
                param.setDid(mBLModuleInfo.getDid());
                // The bizcode list is built from the map's keys, so it has no duplicates and its
                // order follows HashMap iteration. An empty selection adds nothing.
                for (String bizcode: mSelectAuthorityMap.keySet()) {
                    param.getBizcodelist().add(bizcode);
                }
                
                // Encryption and signing follow the same scheme as the query task, applied to this
                // serialized param.
                String bodyJson = JSON.toJSONString(param);
                byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), bodyJson);
                String md5Str = bodyJson + MESSAGE_KEY + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId();
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(md5Str));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(familyId);
                
                BLHttpPostAccessor accessor = new BLHttpPostAccessor(EditDeviceAuthoritiesActivity.this);
                result = accessor.execute(BLApiUrls.Family.UPDATE_DEV_AUTH_LIST(), userHeadParam, body, BLBaseResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only on success does the screen show a toast and finish. A failure just closes the
            // dialog and leaves the selection in place for another try.
            if (null != result && result.succeed()) {
                Toast.makeText(EditDeviceAuthoritiesActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


}
