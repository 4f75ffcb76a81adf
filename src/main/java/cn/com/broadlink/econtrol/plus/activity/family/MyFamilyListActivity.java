/*
 * Shows the families held by the application's family manager. It lets the user open a family's
 * settings, create or join a family, and delete or leave one with a long press. A tap first runs a
 * version query task. If no update is needed, the settings screen opens; if the family no longer
 * exists, it is removed locally; if the user confirms the offered dialog, fresh family data is
 * downloaded before settings open. Deleting first gets a server timestamp and key, then signs and
 * encrypts a JSON body and posts it to the delete or quit endpoint, depending on whether the user
 * is the family's admin. Each resume redraws the list and fetches admin profiles into a map, which
 * the adapter reads to label each family's creator.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.set.FamilySetActivity;
import cn.com.broadlink.econtrol.plus.base.titlebar.TitleBarActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyVersionQueryTask;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.DeleteFamilyParam;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.display.FadeInBitmapDisplayer;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MyFamilyListActivity extends TitleBarActivity {
    
    /**
     * Created only in init, and only when the family manager exists; otherwise it stays null,
     * which onResume checks before touching it.
     */
    private FamilyAdapter           mFamilyAdapter;
    
    private ListView                mFamilyListView;
    
    /**
     * Maps a user id to that user's profile, filled by GetUserInfoListTask. A row whose admin id
     * has no entry shows an empty creator line.
     */
    private HashMap<String, BLGetUserInfoResult.UserInfo> mUserInfoList = new HashMap<>();
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_settings_my_place);
        setBackVisible();
        // findView must run before setListener and init, because both use mFamilyListView, which
        // stays null until it is looked up here.
        findView();
        setListener();
        init();
    }
    
    private void findView() {
        mFamilyListView = (ListView) findViewById(R.id.listview);
    }
    
    private void setListener() {
        mFamilyListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap does not open settings directly; the family's version is checked first,
                // and checkFamilyVersion decides where to go.
                checkFamilyVersion(mFamilyAdapter.getItem(position));
            }
        });
        
        mFamilyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                BLFamilyInfo information = mFamilyAdapter.getItem(position);
                deleteFamily(information);
                // Returning true consumes the long press, so Android does not also deliver an item
                // click for the same touch.
                return true;
            }
        });
        
        // The order of these entries matters: onMoreItemClick treats index 0 as create and every
        // other index as join.
        String[] moreMenus = new String[] {
            getString(R.string.str_create_family), getString(R.string.str_join_family)
        };
        addMoreBtn(getResources().getDrawable(R.drawable.btn_add_cycle_white), moreMenus, new OnSingleItemClickListener() {
            
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                onMoreItemClick(position);
            }
        });
        
    }
    
    public void onMoreItemClick(int clickPosition) {
        Intent i = new Intent();
        // Only position 0 opens the create screen; any other position, including one outside the
        // two menu entries, opens the QR scan screen.
        if (clickPosition == 0) {
            i.setClass(MyFamilyListActivity.this, FamilyCreateNameActivity.class);
        } else {
            i.setClass(MyFamilyListActivity.this, FamilyAddScanQrActivity.class);
        }
        startActivity(i);
    }
    
    private void checkFamilyVersion(final BLFamilyInfo fiamily) {
        
        FamilyVersionQueryTask task = new FamilyVersionQueryTask(MyFamilyListActivity.this, mApplication.mBLFamilyManager);
        task.setAsyncTaskListener(new FamilyVersionQueryTask.AsyncTaskListener() {
            
            // Created in onPreExecute and dismissed in onPostExecute, so the two callbacks share
            // the dialog through this field of the one listener instance.
            BLProgressDialog pd;
            
            @Override
            public void onPreExecute() {
                pd = BLProgressDialog.createDialog(MyFamilyListActivity.this, R.string.str_common_loading);
                pd.show();
            }
            
            @Override
            public void onPostExecute() {
                pd.dismiss();
            }
            
            @Override
            public void noUpdate() {
                toFamilySetActivity(fiamily);
            }
            
            @Override
            public void familyNotExist() {
                // The family was not found by the query, so it is dropped from local storage and
                // the list is asked to redraw.
                mApplication.mBLFamilyManager.deleteFamily(getHelper(), fiamily.getFamilyId());
                mFamilyAdapter.notifyDataSetChanged();
            }
        });
        // This runs when the user accepts the task's dialog. It starts a download for this single
        // family, and settings open only from the success callback.
        task.setBLDialogOnClickListener(new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask(MyFamilyListActivity.this, mApplication.mBLFamilyManager);
                task.execute(new String[] {
                    fiamily.getFamilyId()
                });
                task.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                        toFamilySetActivity(fiamily);
                        mFamilyAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Runs on the application's shared executor with the tapped family as its only argument.
        task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new BLFamilyInfo[] {
            fiamily
        });
        
    }
    
    /**
     * Only the family id is passed, under the key "INTENT_FAMILY_ID", so the settings screen must
     * look the family up by that id.
     */
    private void toFamilySetActivity(BLFamilyInfo fiamily) {
        Intent i = new Intent();
        i.setClass(MyFamilyListActivity.this, FamilySetActivity.class);
        i.putExtra("INTENT_FAMILY_ID", fiamily.getFamilyId());
        startActivity(i);
    }
    
    private void init() {
        // Without a manager, no adapter is built. The list stays empty and onResume returns at
        // once.
        if (mApplication.mBLFamilyManager == null) {
            return;
        }
        
        // A zero height together with a null divider removes the separators between rows.
        mFamilyListView.setDividerHeight(0);
        mFamilyListView.setDivider(null);
        
        // ArrayAdapter keeps this list object itself rather than a copy. Each notifyDataSetChanged
        // call redraws whatever the list holds at that moment.
        mFamilyAdapter = new FamilyAdapter(mApplication.mBLFamilyManager.getFamilyList());
        mFamilyListView.setAdapter(mFamilyAdapter);
        
    }
    
    private void deleteFamily(final BLFamilyInfo familyInfo) {
        
        // An admin is offered Delete and any other member is offered Quit. The same comparison
        // picks the confirmation text here and the endpoint in DeleteFamilyTask.
        String[] names =
                !familyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId()) ? new String[] {
                    getString(R.string.str_common_quit)
                }
                        : new String[] {
                            getString(R.string.str_common_delete)
                        };
        // The list holds a single entry, so which is not examined; any pick leads straight to the
        // confirmation dialog.
        BLListAlert.showAlert(this, null, names, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int which) {
                BLAlert.showDilog(MyFamilyListActivity.this, getString(R.string.str_common_hint), !familyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId()) ? getString(R.string.str_common_confirm_quit_home, familyInfo.getName()) : getString(R.string.str_appliances_confirm_delete, familyInfo.getName()), getString(R.string.str_common_sure), getString(R.string.str_common_cancel),
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // The server call starts only after this second confirmation.
                                new DeleteFamilyTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new BLFamilyInfo[] {
                                        familyInfo});
                            }
                        });
            }
        });
    }
    
    /**
     * The resource ids are passed as 0 because getView inflates its own row layout instead of
     * using ArrayAdapter's default one.
     */
    private class FamilyAdapter extends ArrayAdapter<BLFamilyInfo> {
        
        private BLImageLoaderUtils   imageLoaderUtils;
        
        /**
         * A single listener serves every row, so its record of already-animated images persists
         * across scrolling and view recycling.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        
        public FamilyAdapter(List<BLFamilyInfo> flist) {
            super(MyFamilyListActivity.this, 0, 0, flist);
            this.imageLoaderUtils = BLImageLoaderUtils.getInstence(MyFamilyListActivity.this);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View rowView = convertView;
            ViewHolder viewHolder;
            // A new row is inflated and its child views cached in a ViewHolder tag; a recycled row
            // reuses the cached views without calling findViewById again.
            if (rowView == null) {
                viewHolder = new ViewHolder();
                rowView = getLayoutInflater().inflate(R.layout.device_family_list_item_layout, null);
                viewHolder.familyIconView = (ImageView) rowView.findViewById(R.id.fiamily_icon_view);
                viewHolder.familyNameView = (TextView) rowView.findViewById(R.id.fiamily_name_view);
                viewHolder.familyAdminView = (TextView) rowView.findViewById(R.id.fiamily_admin_view);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            viewHolder.familyNameView.setText(this.getItem(position).getName());
            
            // The image loads asynchronously, and animateFirstListener applies the fade-in or the
            // default background when loading finishes.
            imageLoaderUtils.displayImage(this.getItem(position).getIconPath(), viewHolder.familyIconView, animateFirstListener);
            
            // If the profile for admin id "u1" has not arrived yet, the text is cleared. This
            // keeps a recycled row from showing another family's creator.
            if (mUserInfoList.get(getItem(position).getAdminId()) != null) {
                viewHolder.familyAdminView.setText(getString(R.string.str_settings_place_creator, mUserInfoList.get(getItem(position).getAdminId()).getNickname()));
            } else {
                viewHolder.familyAdminView.setText("");
            }
            
            return rowView;
        }
        
        private class ViewHolder {
            ImageView familyIconView;
            TextView  familyNameView;
            TextView  familyAdminView;
        }
        
        private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
            
            /**
             * Holds each image URI that has already faded in, so a URI fades in only once; later
             * loads of the same URI show without animation.
             */
            final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
            
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView imageView = (ImageView) view;
                // A load that completes without a bitmap is handled like a failure and shows the
                // default family background.
                if (loadedImage != null) {
                    if (!displayedImages.contains(imageUri)) {
                        // The fade-in lasts 500 milliseconds.
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                    }
                } else {
                    imageView.setImageResource(R.drawable.default_family_bg);
                }
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ImageView imageView = (ImageView) view;
                imageView.setImageResource(R.drawable.default_family_bg);
            }
        }
    }
    
    private class DeleteFamilyTask extends AsyncTask<BLFamilyInfo, Void, BaseResult> {
        
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these in that order, so
         * the field is filled before it is read.
         */
        BLFamilyInfo       familyInfo;
        
        BLProgressDialog  progressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(MyFamilyListActivity.this, R.string.str_common_saving);
            progressDialog.show();
        }
        
        @Override
        protected BaseResult doInBackground(BLFamilyInfo... params) {
            familyInfo = params[0];
            
            // The timestamp request runs on the worker thread. A null result or a nonzero error
            // skips the request and returns null, and onPostExecute then only dismisses the
            // dialog.
            RequestTimestampResult tsResult = BLFamilyTimestampPresenter.getTimestamp(MyFamilyListActivity.this);
            
            if (null != tsResult && tsResult.getError() == 0) {
                
                DeleteFamilyParam deleteFamilyParam = new DeleteFamilyParam();
                deleteFamilyParam.setFamilyid(familyInfo.getFamilyId());
                deleteFamilyParam.setUserid(AppContents.getUserInfo().getUserId());
                // The locally stored family version is sent along with the ids.
                deleteFamilyParam.setVersion(familyInfo.getVersion());
                String json = JSON.toJSONString(deleteFamilyParam);
                // request signature: md5 of body + salt + timestamp + user id
                String key = "SIGN_SALT_PLACEHOLDER" + tsResult.getTimestamp() + AppContents.getUserInfo().getUserId();
                UserHeadParam userHeadParam = new UserHeadParam(tsResult.getTimestamp(), BLEncryptUtils.MD5String(json + key));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(familyInfo.getFamilyId());
                
                // The body is AES-encrypted without padding, using the key returned alongside the
                // timestamp. Both come from the same tsResult, so the signature and the encryption
                // match one server exchange.
                byte[] encrypt = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(tsResult.getKey()), json);
                
                // Admins call the delete endpoint and other members call the quit endpoint. The
                // header carries the session, user id and family id.
                BaseResult baseResult =
                        new BLHttpPostAccessor(MyFamilyListActivity.this).execute(familyInfo.getAdminId().equals(AppContents.getUserInfo()
                                .getUserId()) ? BLApiUrls.Family.DELETE_FAMILY() : BLApiUrls.Family.QUIT_FAMILY(), userHeadParam,
                                encrypt, BaseResult.class);
                
                if (baseResult != null && baseResult.isSuccess()) {
                    if (familyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId())) {
                        // Only after an admin's successful delete are the family's cameras
                        // removed. This call is synchronous and stays on the worker thread.
                        CameraAccessTokenHelper.getInstance().delAllCamInFamilySync(mApplication);
                    }
                }
                
                return baseResult;
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Local data changes only when the server reports error 0; any other result leaves the
            // list untouched.
            if (result != null && result.getError() == 0) {
                mApplication.mBLFamilyManager.deleteFamily(getHelper(), familyInfo.getFamilyId());
                
                // When the last family is gone, every other tracked activity is finished, the
                // welcome screen opens and this screen goes back. The user then restarts from the
                // welcome flow.
                if (mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
                    
                    for (Activity act : mApplication.mActivityList) {
                        if (!(act instanceof MyFamilyListActivity)) {
                            act.finish();
                        }
                    }
                    
                    Intent i = new Intent();
                    i.setClass(MyFamilyListActivity.this, WelcomeHomePageActivity.class);
                    startActivity(i);
                    back();
                } else {
                    
                    // If the home page's static selection points at the removed family, it is
                    // cleared so the home page does not keep using it.
                    if (HomePageActivity.mBlFamilyInfo != null && familyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                        HomePageActivity.mBlFamilyInfo = null;
                    }
                }
                mFamilyAdapter.notifyDataSetChanged();
            }
        }
        
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A null adapter means init returned early because no family manager existed.
        if (mFamilyAdapter == null) {
            return;
        }
        mFamilyAdapter.notifyDataSetChanged();
        if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
            // One admin id is added per family. The same id appears more than once when a user
            // administers several families.
            List<String> userIds = new ArrayList<String>();
            for (BLFamilyInfo blFamilyInfo : mApplication.mBLFamilyManager.getFamilyList()) {
                userIds.add(blFamilyInfo.getAdminId());
            }
            new GetUserInfoListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, userIds);
        }
    }
    
    class GetUserInfoListTask extends AsyncTask<List<String>, Void, BLGetUserInfoResult> {
        
        @Override
        protected BLGetUserInfoResult doInBackground(List<String>... params) {
            // params[0] is the list of admin ids built in onResume, and it is passed to the
            // account library in a single request.
            return BLAccount.getUserInfo(params[0]);
        }
        
        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);
            // Results that arrive after the activity has started finishing are ignored, so no
            // update reaches a screen that is closing.
            if (MyFamilyListActivity.this.isFinishing()) {
                return;
            }
            if (result != null && result.getError() == 0 && result.getInfo() != null) {
                // The map is cleared only on success, so a failed fetch keeps the previous
                // nicknames on screen. A profile missing from the new result leaves its rows with
                // empty creator text.
                mUserInfoList.clear();
                for (BLGetUserInfoResult.UserInfo userInfo : result.getInfo()) {
                    mUserInfoList.put(userInfo.getUserid(), userInfo);
                }
                mFamilyAdapter.notifyDataSetChanged();
            }
        }
    }
    
}
