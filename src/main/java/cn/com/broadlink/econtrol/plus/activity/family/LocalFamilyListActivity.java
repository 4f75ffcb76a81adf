/*
 * Scans for nearby Wi-Fi devices, asks the cloud which families those devices belong to, lists the
 * ones the user has not yet joined, and lets the user join one. onCreate wires the views and
 * starts queryLocalFamilyList, which runs the scan animation, clears the scan button's tag and
 * launches QueryFamilyListTask. That task polls local devices, sends a signed, AES-encrypted
 * request, and fetches the creators' user info; its onPostExecute drops families already held by
 * the family manager, refreshes the adapter, and calls stopAnim. Tapping an eligible row runs
 * JoinFamilyInfoTask, which joins the family, stores its cloud data locally and opens the home
 * page. The scan button's tag serves as the shared busy flag between these steps.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.account.result.BLGetUserInfoResult.UserInfo;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.EditFamilyIconParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryDeviceFamilyListParam;
import cn.com.broadlink.econtrol.plus.http.data.QueryDeviceFamilyListResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryDeviceFamilyListResult.FamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.display.FadeInBitmapDisplayer;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LocalFamilyListActivity extends TitleActivity{
    private ListView                      mFamilyListView;
    private FamilyAdapter                 mFamilyAdapter;
    private ImageButton                   mScanBtn;
    private ImageView                     mAnimView1;
    private ImageView                     mAnimView2;
    private ImageView                     mAnimView3;
    private ImageView                     mScanAnimView;
    private TextView                      mHintView;
    private RelativeLayout                mAnimBodyLayout;
    /**
     * Backing list shared with mFamilyAdapter, so clearing and refilling it and then calling
     * notifyDataSetChanged is how the rows get replaced.
     */
    private List<FamilyInfo>              mFamilyList     = new ArrayList<FamilyInfo>();
    /**
     * Creator user info keyed by user id; getView looks up each family's userid here to show the
     * creator's nickname.
     */
    private HashMap<String, UserInfo>     mUserInfoList   = new HashMap<String, UserInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_local_list_layout);
        setTitle(R.string.str_settings_search_nearby_places);
        setBackWhiteVisible();
        findView();
        setListener();
        // The adapter wraps mFamilyList itself rather than a copy, which the refresh in
        // QueryFamilyListTask.onPostExecute relies on.
        mFamilyAdapter = new FamilyAdapter(mFamilyList);
        mFamilyListView.setAdapter(mFamilyAdapter);
        queryLocalFamilyList();
    }

    /**
     * Starts three ripple views staggered at 0, 400 and 800 ms, plus a rotation of the scan view.
     * At 1500 ms per turn and 100000 repeats, the rotation would last about 41 hours, so in
     * practice it runs until stopAnim clears it. A scan always takes at least 12 s, so all delayed
     * ripples have started before stopAnim can run.
     */
    private void initAnmin() {
        playViewAnim(mAnimView1);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                playViewAnim(mAnimView2);
            }
        }, 400);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                playViewAnim(mAnimView3);
            }
        }, 800);
        RotateAnimation rn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rn.setInterpolator(new LinearInterpolator());
        rn.setRepeatCount(100000);
        rn.setFillAfter(true);
        rn.setDuration(1500);
        mScanAnimView.startAnimation(rn);

    }

    /**
     * Each view is visible only while its ripple animation plays and is hidden again when the
     * animation ends.
     */
    private void playViewAnim(final View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.family_scan_anim);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Setting the tag to a non-null value re-enables the scan button (see setListener). With no
     * results, the animation area stays visible together with the timeout hint; otherwise the list
     * replaces it.
     */
    private void stopAnim() {
        mScanBtn.setTag(true);
        mAnimView1.clearAnimation();
        mAnimView1.setVisibility(View.INVISIBLE);
        mAnimView2.clearAnimation();
        mAnimView2.setVisibility(View.INVISIBLE);
        mAnimView3.clearAnimation();
        mAnimView3.setVisibility(View.INVISIBLE);
        mScanAnimView.clearAnimation();
        if (mFamilyList.isEmpty()) {
            mHintView.setVisibility(View.VISIBLE);
            mAnimBodyLayout.setVisibility(View.VISIBLE);
            mFamilyListView.setVisibility(View.GONE);
        } else {
            mAnimBodyLayout.setVisibility(View.GONE);
            mFamilyListView.setVisibility(View.VISIBLE);
        }
    }

    private void findView() {
        mFamilyListView = (ListView) findViewById(R.id.listview);
        mScanBtn = (ImageButton) findViewById(R.id.btn_scan);
        mAnimView1 = (ImageView) findViewById(R.id.anim_view_1);
        mAnimView2 = (ImageView) findViewById(R.id.anim_view_2);
        mAnimView3 = (ImageView) findViewById(R.id.anim_view_3);
        mScanAnimView = (ImageView) findViewById(R.id.scan_anim_view);
        mHintView = (TextView) findViewById(R.id.timeout_hint_view);
        mAnimBodyLayout = (RelativeLayout) findViewById(R.id.anim_body_layout);
    }

    private void setListener() {
        mFamilyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mFamilyList directly, matching the adapter's data.
                addFamily(mFamilyList.get(position));
            }
        });
        mScanBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is null from queryLocalFamilyList until stopAnim sets it, so taps during
                // a running scan are ignored and scans cannot overlap.
                if (mScanBtn.getTag() != null) {
                    queryLocalFamilyList();
                }
            }
        });
    }

    private void addFamily(QueryDeviceFamilyListResult.FamilyInfo familyInfo) {
        // Only families whose familylimit is 0 can be joined; tapping any other row does nothing.
        if (familyInfo.getFamilylimit() == 0) {
            new JoinFamilyInfoTask().execute(familyInfo);
        }
    }

    private void queryLocalFamilyList() {
        // Hides any earlier "nothing found" hint before the new scan starts.
        mHintView.setVisibility(View.GONE);
        initAnmin();
        mScanBtn.setTag(null);
        new QueryFamilyListTask().execute();
    }

    /**
     * Linear search of the locally known families by id; returns true when the cloud family is
     * already present, so it is hidden from the list.
     */
    private boolean isAddFamily(QueryDeviceFamilyListResult.FamilyInfo familyInfo) {
        List<BLFamilyInfo> familyList = mApplication.mBLFamilyManager.getFamilyList();
        for (int i = 0; i < familyList.size(); i++) {
            BLFamilyInfo blFamilyInfo = familyList.get(i);
            if (blFamilyInfo.getFamilyId().equals(familyInfo.getFamilyid())) {
                return true;
            }
        }
        return false;
    }

    private class FamilyAdapter extends ArrayAdapter<QueryDeviceFamilyListResult.FamilyInfo> {
        private BLImageLoaderUtils     imageLoaderUtils     = BLImageLoaderUtils.getInstence(LocalFamilyListActivity.this);
        private ImageLoadingListener   animateFirstListener = new AnimateFirstDisplayListener();

        public FamilyAdapter(List<QueryDeviceFamilyListResult.FamilyInfo> datas) {
            super(LocalFamilyListActivity.this, 0, 0, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard view-holder reuse: a new row is inflated only when there is no recycled
            // view, and the holder is kept in the view's tag.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LocalFamilyListActivity.this.getLayoutInflater().inflate(
                        R.layout.device_family_list_item_layout, null);
                viewHolder.familyIconView = (ImageView) convertView.findViewById(R.id.fiamily_icon_view);
                viewHolder.familyNameView = (TextView) convertView.findViewById(R.id.fiamily_name_view);
                viewHolder.familyAdminNickName = (TextView) convertView.findViewById(R.id.fiamily_admin_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            UserInfo userInfo = mUserInfoList.get(getItem(position).getUserid());
            if (userInfo != null) {
                viewHolder.familyAdminNickName.setText(getString(R.string.str_settings_place_creator,
                        userInfo.getNickname()));
            } else {
                // Recycled rows must be cleared explicitly, otherwise a previous family's creator
                // text would remain when no user info is known.
                viewHolder.familyAdminNickName.setText(null);
            }
            viewHolder.familyNameView.setText(getItem(position).getName());
            // An empty icon URL falls back to the default family drawable instead of starting a
            // load.
            if (!TextUtils.isEmpty(getItem(position).getIcon())) {
                imageLoaderUtils.displayImage(getItem(position).getIcon(), viewHolder.familyIconView,
                        animateFirstListener);
            } else {
                viewHolder.familyIconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.default_family_bg));
            }
            return convertView;
        }

        private class ViewHolder {
            TextView familyNameView;
            TextView familyAdminNickName;
            ImageView familyIconView;
        }

        /**
         * One listener is shared by all rows, so the fade-in happens once per image URI for the
         * adapter's lifetime. A later load of the same URI is shown without animation.
         */
        private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

            /**
             * Synchronized list because the loader callbacks and getView may touch it from
             * different threads.
             */
            final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    boolean firstDisplay = !displayedImages.contains(imageUri);
                    if (firstDisplay) {
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                    }
                }
            }
        }
    }

    private class QueryFamilyListTask extends AsyncTask<Void, Void, QueryDeviceFamilyListResult> {
        /**
         * Filled in the background and read in onPostExecute. It stays null when the user-info
         * lookup fails or is skipped, and then the existing creator map is kept.
         */
        private HashMap<String, UserInfo> mQueriedUserInfos;

        @Override
        protected QueryDeviceFamilyListResult doInBackground(Void... params) {
            List<String> dids = new ArrayList<String>();
            // Poll the local device list four times, 3 s apart; the last poll is kept
            for (int i = 0; i < 4; i++) {
                // Only the last of the four polls counts, because the list is cleared each round;
                // duplicate dids within a poll are skipped. The loop takes about 12 s in total.
                dids.clear();
                List<BLDNADevice> list = mApplication.mBLDeviceManager.getLoaclWifiDeviceList();
                for (int j = 0; j < list.size(); j++) {
                    if (!dids.contains(list.get(j).getDid())) {
                        dids.add(list.get(j).getDid());
                    }
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // With no devices nearby, null skips the list update, and stopAnim then shows the hint
            // only if the list was already empty.
            if (dids.isEmpty()) {
                return null;
            }
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(LocalFamilyListActivity.this);
            // The timestamp result supplies both the signing timestamp and the AES key, so the
            // request cannot be built without it.
            if (timestampResult == null || timestampResult.getError() != 0) {
                return null;
            }
            QueryDeviceFamilyListParam param = new QueryDeviceFamilyListParam();
            param.setDids(dids);
            String jsonStr = JSON.toJSONString(param);
            // The request signature is the MD5 of the JSON body, a fixed salt, the timestamp and
            // the user id. The header also carries the user id and login session.
            UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils
                    .MD5String(jsonStr + "<SIGN_SALT>" + timestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            // The JSON body is AES-encrypted with the key from the timestamp result, after
            // converting that key from its string form to bytes.
            byte[] jsonByte = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()),
                    jsonStr);
            BLHttpPostAccessor accessor = new BLHttpPostAccessor(LocalFamilyListActivity.this);
            QueryDeviceFamilyListResult queryResult = accessor.execute(BLApiUrls.Family.GET_DEVICE_FAMILY(),
                    userHeadParam, jsonByte, QueryDeviceFamilyListResult.class);
            // Failed or empty results are returned as they are. onPostExecute checks the error
            // code itself, and an empty list needs no creator lookup.
            if (queryResult == null || queryResult.getError() != 0 || queryResult.getFamilylist().isEmpty()) {
                return queryResult;
            }
            // One user id per family; repeated creators may appear more than once, and the map
            // built below collapses them.
            List<String> uids = new ArrayList<String>();
            for (QueryDeviceFamilyListResult.FamilyInfo familyInfo : queryResult.getFamilylist()) {
                uids.add(familyInfo.getUserid());
            }
            BLGetUserInfoResult userInfoResult = BLAccount.getUserInfo(uids);
            // A failed user-info lookup does not discard the families; they are still shown, only
            // without creator names.
            if (userInfoResult == null || userInfoResult.getError() != 0 || userInfoResult.getInfo() == null) {
                return queryResult;
            }

            HashMap<String, UserInfo> userInfos = new HashMap<String, UserInfo>();
            for (UserInfo userInfo : userInfoResult.getInfo()) {
                userInfos.put(userInfo.getUserid(), userInfo);
            }
            mQueriedUserInfos = userInfos;
            return queryResult;
        }

        @Override
        protected void onPostExecute(QueryDeviceFamilyListResult queryResult) {
            super.onPostExecute(queryResult);
            if (mQueriedUserInfos != null) {
                // The map is replaced rather than merged, so it always reflects the latest
                // successful lookup.
                mUserInfoList.clear();
                mUserInfoList.putAll(mQueriedUserInfos);
            }
            if (queryResult != null && queryResult.getError() == 0) {
                List<QueryDeviceFamilyListResult.FamilyInfo> list = new ArrayList<QueryDeviceFamilyListResult.FamilyInfo>();
                for (QueryDeviceFamilyListResult.FamilyInfo familyInfo : queryResult.getFamilylist()) {
                    // Families the user already has locally are left out, so only joinable or new
                    // places appear.
                    if (!isAddFamily(familyInfo)) {
                        list.add(familyInfo);
                    }
                }
                mFamilyList.clear();
                mFamilyList.addAll(list);
                mFamilyAdapter.notifyDataSetChanged();
            }
            // Runs on every outcome, including null and error results, so the scan button is
            // always re-enabled.
            stopAnim();
        }
    }

    /**
     * Shows a progress dialog, joins the first family passed in, stores that family's cloud data,
     * and on success opens the home page once the toast dialog is dismissed.
     */
    class JoinFamilyInfoTask extends AsyncTask<FamilyInfo, Void, BaseResult> {
        private BLProgressDialog blProgressDialog;
        /**
         * Saved in the background so the dismiss listener in onPostExecute can pass the joined
         * family's id on.
         */
        private String           mFamilyId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(LocalFamilyListActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(FamilyInfo... familyInfos) {
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(LocalFamilyListActivity.this);
            if (timestampResult == null || timestampResult.getError() != 0) {
                return null;
            }
            mFamilyId = familyInfos[0].getFamilyid();
            // The join request body holds only the current user id and the target family id,
            // signed and encrypted the same way as the device-family query.
            EditFamilyIconParam param = new EditFamilyIconParam();
            param.setUserid(AppContents.getUserInfo().getUserId());
            param.setFamilyid(familyInfos[0].getFamilyid());
            String jsonStr = JSON.toJSONString(param);
            UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils
                    .MD5String(jsonStr + "<SIGN_SALT>" + timestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            // Unlike the query request, the header here also names the target family.
            userHeadParam.setFamilyid(familyInfos[0].getFamilyid());
            byte[] jsonByte = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()),
                    jsonStr);
            BLHttpPostAccessor accessor = new BLHttpPostAccessor(LocalFamilyListActivity.this);
            BaseResult baseResult = accessor.execute(BLApiUrls.Family.JOIN_PUBLIC_FAMILY(), userHeadParam, jsonByte,
                    BaseResult.class);
            if (baseResult == null || baseResult.getError() != 0) {
                return baseResult;
            }
            // Downloads data for the joined family only, by wrapping its id in a one-element
            // version list.
            List<MyFamilyVersionInfo> familyIds = new ArrayList<MyFamilyVersionInfo>();
            MyFamilyVersionInfo versionInfo = new MyFamilyVersionInfo();
            versionInfo.setFamilyid(familyInfos[0].getFamilyid());
            familyIds.add(versionInfo);
            List<FamilyDataInfo> familyInfoList = mApplication.mBLFamilyManager.loadCloudFamilyData(familyIds);
            // If the download fails, null is returned, and the UI treats it as a failure even
            // though the server accepted the join.
            if (familyInfoList == null) {
                return null;
            }
            // Saves the downloaded family through the activity's database helper, so
            // toHomePageActivity can find it in the family manager afterward.
            mApplication.mBLFamilyManager.createOrUpdateFamilyDate(getHelper(), familyInfoList);

            return baseResult;
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            if (result != null && result.getError() == 0) {
                blProgressDialog.toastShow(getString(R.string.str_settings_enter_place_successfully),
                        R.drawable.icon_ok);
                // Navigation waits for the success toast's dialog to be dismissed rather than
                // starting at once.
                blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        toHomePageActivity(mFamilyId);
                    }
                });
            } else {
                // On failure, the dialog is simply closed with no message, and the user stays on
                // the list.
                blProgressDialog.dismiss();
            }
        }

    }

    /**
     * Opens the home page for the given family and finishes this screen so Back does not return to
     * it. If the family manager holds no families, nothing happens.
     */
    private void toHomePageActivity(String familyId) {
        List<BLFamilyInfo> familyList = mApplication.mBLFamilyManager.getFamilyList();
        if (!familyList.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_FAMILY_ID", familyId);
            intent.setClass(this, HomePageActivity.class);
            startActivity(intent);

            finish();
        }
    }
}
