/*
 * Splash screen that runs only as the task root, obtains the app's runtime permissions, stores the
 * app-server settings, starts the SDKs and then sends the user to the next screen. On launches
 * where the stored version code is not 57, it first shows a dialog that explains each permission.
 * Otherwise it requests the permissions directly. Once every permission is granted, init stores
 * the server choice, restores a saved session and schedules a timer task. That task copies two
 * Cordova scripts and then calls toActivity on the UI thread, which opens the next screen and
 * forwards any notification URL.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends BaseActivity {

    private ImageView mLoadingView;

    /**
     * Runs init's delayed launch task on its own thread. onDestroy cancels it and then sets it to
     * null.
     */
    private Timer     mTimer = new Timer();

    /**
     * Taken from the launching intent's INTENT_URL extra and copied into the intent of whichever
     * screen opens next.
     */
    private String    mNotifyUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            // 当前Activity不是任务栈的根，则直接关闭，不处理
            finish();
            return;
        }
        mNotifyUrl = getIntent().getStringExtra("INTENT_URL");
        setContentView(R.layout.loading_layout);

        mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);

        findView();
        // init writes 57 after its first full run, so the permission explanation dialog keeps
        // appearing until init has completed once. After that, permissions are requested directly.
        if (AppContents.getSettingInfo().getLastVersionCode() != 57) {
            initPermissionDialog();
        } else {
            initPermission();
        }
    }

    /**
     * Requested as one batch. init runs only when every entry is granted. The denial alert names
     * location, phone state, camera and storage to cover them.
     */
    private final String[] PERMISSIONS      = {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                                                    Manifest.permission.READ_PHONE_STATE };

    /**
     * onRequestPermissionsResult compares against this code, so results from any other request are
     * ignored.
     */
    private final int    REQUEST_PERMISSIONS = 9001;

    /**
     * Stops at the first permission that is not granted and requests the whole array. init is
     * therefore reached either here or from the result callback, never from both in one pass.
     */
    private void initPermission() {
        boolean allGranted = true;
        for (String perm : PERMISSIONS) {

            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            init();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Starts false for an empty result array, which Android delivers when the request is
            // interrupted. An interrupted request therefore shows the denial alert instead of
            // calling init.
            boolean allGranted = (grantResults.length > 0);

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                init();
            } else {
                showNoPermissionAlert();
            }
        }
    }

    /**
     * Both buttons end the application and this activity. The positive button first opens the
     * system application settings in a new task, where the permissions can be granted before a
     * relaunch.
     */
    private void showNoPermissionAlert() {
        BLAlert.showDilog(
                this,
                null,
                getString(R.string.str_denied_permission_hint, getString(R.string.str_permission_location) + "，" + getString(R.string.str_permission_phone_state) + "，"
                        + getString(R.string.str_permission_camera) + "，" + getString(R.string.str_permission_storage)),
                getString(R.string.go_setting), getString(R.string.str_common_quit), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // 跳转到系统设置页面，并关闭应用
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        mApplication.finish();
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();
                        mApplication.finish();
                        finish();
                    }
                });
    }

    private void findView() {
        mLoadingView = (ImageView) findViewById(R.id.laoding_iv);
    }

    /**
     * On the first run there is no stored license, so the code stores server entry 0 for Chinese
     * locales and entry 1 otherwise. This relies on the server list holding at least two entries.
     * All four server preferences are written before the SDK initialisation calls below.
     */
    private void init() {
        String license = BLPreferencesUtils.getString(this, "APP_SERVER_LICENSE");

        List<BLAppServerInfo> appServers = BLCommonUtils.getAppServerInfo(this);

        if (license == null) {
            if (BLCommonUtils.isZh(this)) {
                BLPreferencesUtils.putString(this, "APP_SERVER_LICENSE", appServers.get(0).getLicense());
                BLPreferencesUtils.putString(this, "APP_SERVER_COMPANY_ID", appServers.get(0).getCompanyId());
                BLPreferencesUtils.putInt(this, "APP_SERVER_NAME", appServers.get(0).getName());
                BLPreferencesUtils.putString(this, "APP_SERVER_PACKAGE_NAME", appServers.get(0).getPackageName());
            } else {
                BLPreferencesUtils.putString(this, "APP_SERVER_LICENSE", appServers.get(1).getLicense());
                BLPreferencesUtils.putString(this, "APP_SERVER_COMPANY_ID", appServers.get(1).getCompanyId());
                BLPreferencesUtils.putInt(this, "APP_SERVER_NAME", appServers.get(1).getName());
                BLPreferencesUtils.putString(this, "APP_SERVER_PACKAGE_NAME", appServers.get(1).getPackageName());
            }
        } else {
            // A stored license equal to this fixed value is overwritten with all four fields of
            // entry 1. Any other stored license is left as it is.
            if (license.equals("0PlPqgTGPZt7CwWQr5aTRb8xMFvx3FdYgicrmSlS6OQ6SEKJ0JBrcp9P8hRmGCDKkTPxAdYCJNPbJZi1RrLsZuKRKYtPYen1LVSrhBBCazlaqzyCSXyfpVMtgDuGWgK4xq0dOngr5G6ADH9W8XrmR7TjrKaIIc0CmJhkdHBroGPYqTnXgxBqfJSQTUKs04LHMj5gI/vlp9LH00fYcxKw7n4aVgKN6g6vPq4joP+SJKBeS0xxmm7aH7Wg81B2ISRIKmPUZDDQXeglUOYszSjDkIFdAKDBgDNPfyDFIF==")) {
                BLPreferencesUtils.putString(this, "APP_SERVER_LICENSE", appServers.get(1).getLicense());
                BLPreferencesUtils.putString(this, "APP_SERVER_COMPANY_ID", appServers.get(1).getCompanyId());
                BLPreferencesUtils.putInt(this, "APP_SERVER_NAME", appServers.get(1).getName());
                BLPreferencesUtils.putString(this, "APP_SERVER_PACKAGE_NAME", appServers.get(1).getPackageName());
            }

        }

        // Recording 57 here is what makes onCreate skip the explanation dialog on later launches.
        AppContents.getSettingInfo().setLastVersionCode(57);
        mApplication.appFolderCreate();
        mApplication.initThridSDK();
        mApplication.initEControlSDK();

        // When a session is saved, it is passed to BLAccount.localLogin together with the saved
        // user id, before the timer routes the user onward.
        if (AppContents.getUserInfo().getSession() != null) {
            BLLoginResult mLoginResult = new BLLoginResult();
            mLoginResult.setLoginsession(AppContents.getUserInfo().getSession());
            mLoginResult.setUserid(AppContents.getUserInfo().getUserId());

            BLAccount.localLogin(mLoginResult);
        }

        // After 1500 ms the timer thread copies the Cordova files, keeping that file work off the
        // UI thread. It then posts toActivity to the UI thread, because toActivity starts
        // activities and an AsyncTask.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                copyAssertJSToAPP();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        toActivity();
                    }
                });
            }
        }, 1500);
    }

    /**
     * Deliberately empty, so back presses cannot leave the splash while permissions, init or the
     * timer are still pending.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The dialog cannot be cancelled, so one of its two controls must be used. The close icon ends
     * the application without requesting anything. The got-it button dismisses the dialog and
     * starts the permission check. The record entry is listed only in Chinese locales.
     */
    private void initPermissionDialog() {
        final Dialog dialog = new Dialog(this, R.style.PermissionDialog);
        dialog.setContentView(R.layout.permission_dialog_layout);
        ImageView close = (ImageView) dialog.findViewById(R.id.iv_close);
        ListView listView = (ListView) dialog.findViewById(R.id.lv_permission);
        Button btnGotIt = (Button) dialog.findViewById(R.id.btn_got_it);

        close.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                mApplication.finish();
            }
        });

        List<PermissionInfo> lists = new ArrayList<PermissionInfo>();
        lists.add(new PermissionInfo(getString(R.string.str_permission_location), getString(R.string.str_permission_location_intro)));
        lists.add(new PermissionInfo(getString(R.string.str_permission_phone_state), getString(R.string.str_permission_phone_state_intro)));
        lists.add(new PermissionInfo(getString(R.string.str_permission_camera), getString(R.string.str_permission_camera_intro)));
        lists.add(new PermissionInfo(getString(R.string.str_permission_storage), getString(R.string.str_permission_storage_intro)));
        if (BLCommonUtils.isZh(this)) {
            lists.add(new PermissionInfo(getString(R.string.str_permission_record), getString(R.string.str_permission_record_intro)));
        }
        PermissionAdapter adapter = new PermissionAdapter(lists);
        listView.setAdapter(adapter);

        btnGotIt.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                dialog.dismiss();

                initPermission();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Fills each dialog row with a PermissionInfo's name and intro. A holder stored in the row's
     * tag lets reused rows skip findViewById.
     */
    private class PermissionAdapter extends BaseAdapter {

        List<PermissionInfo> mData;

        private PermissionAdapter(List<PermissionInfo> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public PermissionInfo getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.permission_dialog_item_layout, parent, false);
                holder.mName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.mIntro = (TextView) convertView.findViewById(R.id.tv_intro);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mName.setText(getItem(position).getName());
            holder.mIntro.setText(getItem(position).getIntro());
            return convertView;
        }

        private class ViewHolder {
            TextView mName;

            TextView mIntro;
        }
    }

    private static class PermissionInfo {

        private String name;

        private String intro;

        private PermissionInfo(String name, String intro) {
            this.name = name;
            this.intro = intro;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }
    }

    /**
     * Pulls the base family data from the cloud into the local database on a background thread
     * while a progress dialog is shown. A true result opens HomePageActivity. False or null opens
     * WelcomeHomePageActivity. In both cases the notification URL is forwarded and this activity
     * finishes.
     */
    class CheckCloudDataTask extends AsyncTask<Void, Void, Boolean> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(LoadingActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return mApplication.mBLFamilyManager.checkoutCloudBaseFamilyDataToDB(getHelper());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            Intent intent = new Intent();
            if (mNotifyUrl != null) {
                intent.putExtra("INTENT_URL", mNotifyUrl);
            }
            if (result != null && result) {
                intent.setClass(LoadingActivity.this, HomePageActivity.class);
            } else {
                intent.setClass(LoadingActivity.this, WelcomeHomePageActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the activity is destroyed within the 1500 ms delay, cancelling discards the pending
        // launch task.
        mTimer.cancel();
        mTimer = null;
    }

    /**
     * Builds both destination paths under the SDK's UI directory and copies cordova.js and
     * cordova_plugins.js there from the assets js folder. It is called on the timer thread.
     */
    public void copyAssertJSToAPP() {
        String cordovajsPath = BLLet.Controller.queryUIPath() + File.separator + "cordova.js";
        String cordovaPluginsJsPath = BLLet.Controller.queryUIPath() + File.separator + "cordova_plugins.js";
        BLFileUtils.copyAssertToSDCard(this, "js/cordova.js", cordovajsPath);
        BLFileUtils.copyAssertToSDCard(this, "js/cordova_plugins.js", cordovaPluginsJsPath);
    }

    /**
     * With a stored user id and a gesture password, the user goes to GestureUnlockActivity. With a
     * user id and no gesture password, the family manager is set up for that user. It then opens
     * HomePageActivity with INTENT_ACTION true if local family data exists, or runs the cloud sync
     * task if not. Without a user id, the user goes to AccountMainActivity.
     */
    private void toActivity() {

        Intent intent = new Intent();
        if (!TextUtils.isEmpty(mNotifyUrl)) {
            intent.putExtra("INTENT_URL", mNotifyUrl);
        }
        if (!TextUtils.isEmpty(AppContents.getUserInfo().getUserId())) {

            if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
                intent.putExtra("INTENT_URL", mNotifyUrl);
                intent.setClass(this, GestureUnlockActivity.class);
            } else {
                mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                // 判断本地是否有家庭信息，没有则从云端同步，有则进入主界面
                if (!mApplication.mBLFamilyManager.hasLocalFamilyData()) {
                    new CheckCloudDataTask().execute();
                    // Returns without finishing, because CheckCloudDataTask starts the next screen
                    // and finishes this activity in onPostExecute.
                    return;
                } else {
                    intent.putExtra("INTENT_ACTION", true);
                    intent.setClass(this, HomePageActivity.class);
                }
            }
        } else {
            intent.setClass(this, AccountMainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
