/*
 * Builds the account tab of the home screen. It shows the user's avatar and nickname, the count of
 * families, and the scene and device counts for the current family. It also links each entry
 * button to another activity or to a web page. Setup runs in a fixed order: read shared state,
 * find the views, draw without user data, attach listeners, then start a background profile fetch.
 * The fetch writes the nickname and icon into AppContents and redraws. initView is the one redraw
 * path, and it runs again on resume, on unhide, on a family switch and when the fetch finishes.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyDeviceListActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilySceneListActivity;
import cn.com.broadlink.econtrol.plus.activity.family.MyFamilyListActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AboutUsActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;
import cn.com.broadlink.econtrol.plus.activity.set.ManageBackUpActivity;
import cn.com.broadlink.econtrol.plus.activity.set.SystemSetActivity;
import cn.com.broadlink.econtrol.plus.activity.thrid.ThridServiceListActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLRateAndFeedbackUnit;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.QBadgeView;

public class MeHomeFragment extends BaseFragment {

    private BLImageLoaderUtils mBlImageLoaderUtils;

    private RelativeLayout mUserLayout;
    private RelativeLayout mDeviceLayout;
    private RelativeLayout mSceneLayout;
    private RelativeLayout mMsgView;
    private ImageView      mMsgIcon;
    private Button         mImageButton;
    private Button         mSettingButton;
    private Button         mFeedbackButton;
    private Button         mHelpButton;
    private Button         mAboutButton;
    private Button         mThridServiceBtn;
    private Button         mBuyBtn;
    private View           mHelpButtonLine;

    private RelativeLayout mFamilyButton;
    /**
     * Host activity cast once in preData; the fragment only works inside HomePageActivity, because
     * any other host makes this cast throw ClassCastException.
     */
    private HomePageActivity mHomePageActivity;

    /**
     * Created in findView but not attached to any view until showBadgeView binds it to the message
     * icon.
     */
    private QBadgeView mQBadgeView;

    private ImageView mUserIconView;
    private TextView  mNickNameView;

    private TextView  mHomeCntTextView;
    private TextView  mSceneCntTextView;
    private TextView  mDevCntTextView;

    private Button mManageBackupBtn;

    private TextView mTVTitle;
    /**
     * Set at creation from HomePageActivity.mBlFamilyInfo and replaced by switchFamily; the counts
     * in initView read the static field on HomePageActivity directly.
     */
    private BLFamilyInfo       blFamilyInfo;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View mContentView = inflater.inflate(R.layout.me_home_fragment, container, false);
        // Order matters: initView needs mBlImageLoaderUtils from preData and the views from
        // findView, and setListener needs the views. initView(false) skips the user section here
        // because sufData refreshes it when the fetch succeeds.
        preData();
        findView(mContentView);
        initView(false);
        setListener();
        sufData();

        return mContentView;
    }

    private void preData() {
        blFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mHomePageActivity = (HomePageActivity) getActivity();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());
    }

    private void findView(View contentView) {

        mUserLayout = (RelativeLayout) contentView.findViewById(R.id.top_layout);
        mUserIconView = (ImageView) contentView.findViewById(R.id.user_icon);
        mNickNameView = (TextView) contentView.findViewById(R.id.nickname_view);

        mHomeCntTextView = (TextView) contentView.findViewById(R.id.tv_family_cnt);
        mSceneCntTextView = (TextView) contentView.findViewById(R.id.tv_scene_cnt);
        mDevCntTextView = (TextView) contentView.findViewById(R.id.tv_dev_cnt);

        mFamilyButton = (RelativeLayout) contentView.findViewById(R.id.rl_my_home);
        mSceneLayout = (RelativeLayout) contentView.findViewById(R.id.rl_my_scene);
        mDeviceLayout = (RelativeLayout) contentView.findViewById(R.id.rl_my_dev);
        mImageButton = (Button) contentView.findViewById(R.id.btn_my_image);
        mManageBackupBtn = (Button) contentView.findViewById(R.id.btn_manage_backup);
        mSettingButton = (Button) contentView.findViewById(R.id.btn_setting);
        mFeedbackButton = (Button) contentView.findViewById(R.id.btn_feedback);
        mHelpButton = (Button) contentView.findViewById(R.id.btn_help);
        mAboutButton = (Button) contentView.findViewById(R.id.btn_about);
        mThridServiceBtn = (Button) contentView.findViewById(R.id.btn_thrid_service);
        mBuyBtn = (Button) contentView.findViewById(R.id.btn_buy);

        mHelpButtonLine = contentView.findViewById(R.id.btn_help_line);

        mTVTitle = (TextView) contentView.findViewById(R.id.title_view);
        mMsgView = (RelativeLayout) contentView.findViewById(R.id.msg_view);
        mMsgIcon = (ImageView) contentView.findViewById(R.id.msg_icon);

        mQBadgeView = new QBadgeView(getActivity());

    }

    /**
     * show/hide transactions do not call onResume, so a fragment brought back this way refreshes
     * here instead.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initView(null);
        }
    }

    /**
     * reloadUser picks what to redraw: null (resume or unhide) and true (after the profile fetch)
     * reload the avatar and nickname, while false redraws only the counts, the locale-driven
     * buttons and the badge.
     */
    private void initView(final Boolean reloadUser) {
        // A null reloadUser is unboxed only after the null check, so this test cannot throw.
        if (reloadUser == null || reloadUser) {
            // Reads the cached user info; on first display this may still hold whatever was stored
            // before the profile fetch completes.
            String userIconPath =
                    AppContents.getUserInfo().getUserIconPath();
            // An empty path skips loading, so the icon keeps whatever image the view already
            // shows.
            if (!TextUtils.isEmpty(userIconPath)) {
                // The listener replaces the loaded bitmap with a circular crop; view is the same
                // ImageView passed as the target.
                mBlImageLoaderUtils.displayImage(userIconPath, mUserIconView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                    }
                });
            }
            mNickNameView.setText(AppContents.getUserInfo().getUserNickName());
        }

        // The family count comes from the in-memory family manager, and a null list is shown as
        // "0".
        final ArrayList<BLFamilyInfo> familyList= mApplication.mBLFamilyManager.getFamilyList();
        mHomeCntTextView.setText(familyList==null?"0":""+familyList.size());


        // Without a current family there is no family id to count scenes or devices for, so those
        // counts are left as they are.
        if (HomePageActivity.mBlFamilyInfo != null) {
            try {
                // Scenes are counted as custom-scene modules of the current family; for example,
                // three such rows give "3".
                List list = new BLModuleInfoDao(getHelper()).queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), BLModuleType.CUSTOM_SCENE);
                mSceneCntTextView.setText(familyList==null?"0":""+list.size());
            } catch (SQLException e) {
                // A failed query shows "0" so the label never keeps a count from a previous
                // family.
                e.printStackTrace();
                mSceneCntTextView.setText("0");
            }
            try {
                // Passing null as the second argument asks the DAO for the family's device modules
                // without narrowing the type further.
                List list  = new BLModuleInfoDao(getHelper()).queryAllDevModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), null);
                mDevCntTextView.setText(familyList==null?"0":""+list.size());
            } catch (SQLException e) {
                e.printStackTrace();
                mDevCntTextView.setText("0");
            }
        }


        // In a Chinese locale only the feedback button is made visible, and the buy button keeps
        // the visibility it already has. Any other locale hides both buttons.
        if (BLCommonUtils.isZh(getContext())) {
            mFeedbackButton.setVisibility(View.VISIBLE);
        } else {
            mFeedbackButton.setVisibility(View.GONE);
            mBuyBtn.setVisibility(View.GONE);
        }

        // getActivity is null once the fragment is detached, and the cast below would then fail.
        if (getActivity() != null) {
            if (((HomePageActivity)getActivity()).getShowMessageTip()) {
                showBadgeView();
            } else {
                hideBadgeView();
            }
        }
    }

    public void showBadgeView() {
        // In QBadgeView a negative number draws a plain dot with no digits, so the message icon
        // gets an unnumbered marker.
        mQBadgeView.bindTarget(mMsgIcon).setBadgeNumber(-1);
        mQBadgeView.setBadgePadding(3, true);
    }

    public void hideBadgeView() {

        // A badge number of 0 hides the badge in QBadgeView, and the binding to the icon stays in
        // place.
        mQBadgeView.setBadgeNumber(0);
    }

    private void setListener() {

        mUserIconView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The avatar click is logged as a statistics event before the account and security
                // screen opens.
                BLAppStatsticUtils.setEventOnClick("l_avator");
                toActivity(AccountAndSecurityActivity.class);
            }
        });

        mFamilyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("family");
                toActivity(MyFamilyListActivity.class);
                // The first argument differs per entry (1 family, 3 scene, 4 device, 5 settings),
                // and the second is 2 for every entry on this screen.
                BLAppDataUploadUtils.UserClick.onClickFunEntry(1,2);
            }
        });

        mSceneLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(FamilySceneListActivity.class);
                BLAppDataUploadUtils.UserClick.onClickFunEntry(3,2);
            }
        });

        mDeviceLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(FamilyDeviceListActivity.class);
                BLAppDataUploadUtils.UserClick.onClickFunEntry(4,2);
            }
        });
        // 我的图库
        mImageButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("image");
                toActivity(ImageLibMainActivity.class);
            }
        });
        // 设置
        mSettingButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_setting");
                toActivity(SystemSetActivity.class);
                BLAppDataUploadUtils.UserClick.onClickFunEntry(5,2);
            }
        });
        // 第三方服务
        mThridServiceBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(ThridServiceListActivity.class);
            }
        });
        // 购买
        mBuyBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Opens a fixed web page in the Cordova activity through the INTENT_URL extra;
                // unlike the help entry, no INTENT_TITLE is passed.
                Intent intent = new Intent();
                intent.putExtra("INTENT_URL", "https://pinpai.m.smzdm.com/5125?utm_source=broadlink&utm_medium=hezuo&utm_campaign=swtg");
                intent.setClass(getActivity(), BaseCordovaActivity.class);
                startActivity(intent);
            }
        });
        // 反馈
        mFeedbackButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLRateAndFeedbackUnit.getInstance().popFeedbackAlert(getActivity());

            }
        });
        // 帮助
        mHelpButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_help");
                Intent intent = new Intent();
                intent.putExtra("INTENT_TITLE", getString(R.string.str_main_help));
                // The help page URL is built by BLApiUrls at click time, not stored in the
                // fragment.
                intent.putExtra("INTENT_URL", BLApiUrls.Family.APP_HELP_URL());
                intent.setClass(getActivity(), BaseCordovaActivity.class);
                startActivity(intent);
            }
        });
        // 关于
        mAboutButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(AboutUsActivity.class);
            }
        });

        mMsgView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The message tip is cleared before the message center opens. When the user
                // returns, onResume calls initView, which reads getShowMessageTip and hides the
                // badge.
                HomePageActivity activity = (HomePageActivity)getActivity();
                activity.changeShowMessageTip(false);
                BLCommonUtils.gotoCordovaActivity(activity, BLApiUrls.APPFRONT.MSG_CENTER_WEB_URL());
            }
        });

        mManageBackupBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(ManageBackUpActivity.class);
            }
        });
    }

    /**
     * Starts the given activity with no extras, using the host activity as the context.
     */
    private <T> void toActivity(Class<T> clz) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), clz);
        startActivity(intent);
    }

    private void sufData() {
        // Runs on the application's shared executor instead of AsyncTask's default serial
        // executor, so it does not queue behind other tasks that use the default.
        GetUserInfoTask getUserInfoTask = new GetUserInfoTask();
        getUserInfoTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Stores the new family and redraws the counts and buttons without reloading the avatar or
     * nickname.
     */
    public void switchFamily(BLFamilyInfo blFamilyInfo) {
        this.blFamilyInfo = blFamilyInfo;
        initView(false);
    }

    /**
     * Fetches the current user's profile off the main thread and applies it on the main thread in
     * onPostExecute.
     */
    private class GetUserInfoTask extends AsyncTask<Void, Void, BLGetUserInfoResult> {

        @Override
        protected BLGetUserInfoResult doInBackground(Void... params) {

            ArrayList<String> userIds = new ArrayList<>();
            // Exactly one id is requested, which is why onPostExecute accepts only a single-entry
            // result.
            userIds.add(AppContents.getUserInfo().getUserId());
            return BLAccount.getUserInfo(userIds);
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the request ran, so results arriving after
            // that are dropped.
            if (getActivity() != null && result != null) {
                // Any failure, missing info or entry count other than one leaves the cached
                // nickname and icon unchanged and skips the redraw.
                if (result.succeed() && result.getInfo() != null && result.getInfo().size() == 1) {
                    BLGetUserInfoResult.UserInfo userInfo =
                            result.getInfo().get(0);
                    // Writing into AppContents lets later initView calls, and other screens
                    // reading AppContents, show the new values without fetching again.
                    AppContents.getUserInfo().setUserIconPath(userInfo.getIcon());
                    AppContents.getUserInfo().setUserNickName(userInfo.getNickname());
                    initView(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws everything, user section included, so changes made in screens opened from here
        // appear on return.
        initView(null);
    }

}
