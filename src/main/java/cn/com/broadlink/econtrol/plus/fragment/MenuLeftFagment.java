/*
 * Builds the home screen's left menu: user avatar and nickname, a collapsible list of families,
 * and buttons that open the account, settings, family, image-library, add-family and help screens.
 * setContentView loads the animations, binds the views and attaches the listeners. It then
 * attaches the family adapter and starts a background fetch of the user profile. Choosing a family
 * in the list closes the list and hands the choice to the hosting HomePageActivity, which can call
 * switchFamily or refreshFamilyView back on this fragment. onResume redraws the adapter, the
 * current family name and the cached user info each time the menu comes back.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.family.MyFamilyListActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;
import cn.com.broadlink.econtrol.plus.activity.set.SystemSetActivity;
import cn.com.broadlink.econtrol.plus.adapter.MenuFamilyAdapter;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * @ClassName: MenuLeftFagment
 * @Description: 左侧菜单
 */
public class MenuLeftFagment extends BaseFragment {

    /**
     * The add-family handler passes this code to the activity's startActivityForResult, so the
     * result goes to the host activity's onActivityResult, not to this fragment.
     */
    public static final int        ADD_HOME_REQUEST_CODE  = 0x0005;

    public static final int        EITE_HOME_REQUEST_CODE = 0x0004;

    private HomePageActivity       mHomePageActivity;

    private BLImageLoaderUtils     mBlImageLoaderUtils;

    /**
     * Slide animations for the family list (in and out) and rotation animations for its arrow (up
     * and down). initAnimation loads all four once and they are reused on every toggle.
     */
    private Animation              mInAnimation;

    private Animation              mOutAnimation;

    private Animation              mUpAnimation;

    private Animation              mDownAnimation;

    private ListView               mFamilyListView;

    private Button                 mAddFamilyButton;

    private LinearLayout           mCurrentFamilyButton;

    private Button                 mMyFamilyBtn;

    private Button                 mMyImageLib;

    private Button                 mHelpButton;

    private Button                 mSettingButton;

    private LinearLayout           mFamilyListLayout;

    private LinearLayout           mHelpLayout;

    private ImageView              mUserIconView;

    private TextView               mNickNameView;

    private ImageView              mPullFamilyIconView;

    private MenuFamilyAdapter      mFamilyAdapter;

    private TextView               mCurrentFamilyNameView;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_menu_left_layout, container, false);
        // The host is cast without a check, so this fragment can only be attached to a
        // HomePageActivity. The reference is used later to switch families.
        mHomePageActivity = (HomePageActivity) getActivity();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());

        // findView must come before setListener, because setListener attaches listeners to the
        // bound views. The animations only need to exist before the first tap.
        initAnimation();
        findView(view);
        setListener();

        // The adapter is built from the family manager's current list. onResume calls
        // notifyDataSetChanged to redraw it.
        mFamilyAdapter = new MenuFamilyAdapter(getActivity(), mApplication.mBLFamilyManager.getFamilyList());
        mFamilyListView.setAdapter(mFamilyAdapter);

        // Fetches the latest avatar and nickname off the main thread. Until it returns, initView
        // in onResume shows the cached values.
        new GetUserInfoTask().execute();

        // The help row is shown only when the app language starts with "zh". In any other language
        // it is removed from the layout entirely.
        if (BLCommonUtils.getLanguage().startsWith("zh")) {
            mHelpLayout.setVisibility(View.VISIBLE);
        } else {
            mHelpLayout.setVisibility(View.GONE);
        }

        return view;
    }

    private void findView(View view) {

        mFamilyListLayout = ((LinearLayout) view.findViewById(R.id.family_list_layout));
        mHelpLayout = (LinearLayout) view.findViewById(R.id.help_layout);
        mFamilyListView = (ListView) view.findViewById(R.id.fiamily_listview);
        mCurrentFamilyButton = (LinearLayout) view.findViewById(R.id.pull_family_view);
        mAddFamilyButton = (Button) view.findViewById(R.id.btn_dd_family);
        mHelpButton = (Button) view.findViewById(R.id.btn_help);
        mSettingButton = (Button) view.findViewById(R.id.btn_setting);
        mMyFamilyBtn = (Button) view.findViewById(R.id.btn_my_place);
        mMyImageLib = (Button) view.findViewById(R.id.btn_my_image);

        mUserIconView = (ImageView) view.findViewById(R.id.user_icon);
        mPullFamilyIconView = (ImageView) view.findViewById(R.id.pull_family_arrow_view);
        mNickNameView = (TextView) view.findViewById(R.id.nickname_view);
        mCurrentFamilyNameView = (TextView) view.findViewById(R.id.current_family_view);

    }

    private void setListener() {

        mUserIconView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_avator");
                toActivity(AccountAndSecurityActivity.class);
            }

        });

        mSettingButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                BLAppStatsticUtils.setEventOnClick("l_setting");
                toActivity(SystemSetActivity.class);

            }

        });

        mMyFamilyBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("family");
                toActivity(MyFamilyListActivity.class);
            }
        });

        mCurrentFamilyButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Passes true when the list is GONE and false when it is VISIBLE, so each tap
                // toggles it.
                drawFamilyListView(mFamilyListLayout.getVisibility() == View.GONE);
            }
        });

        mMyImageLib.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("image");
                toActivity(ImageLibMainActivity.class);
            }
        });

        mFamilyListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View itemView, int position, long id) {

                BLAppStatsticUtils.setEventOnClick("l_place");
                // The list is closed before switching so the menu returns to its collapsed state.
                // The item is cast to BLFamilyInfo, so the adapter's items must be of that type.
                drawFamilyListView(false);

                mHomePageActivity.switchFamily((BLFamilyInfo) mFamilyAdapter.getItem(position));
            }

        });

        mAddFamilyButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_add_family");
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", true);
                intent.setClass(getActivity(), WelcomeHomePageActivity.class);
                getActivity().startActivityForResult(intent, ADD_HOME_REQUEST_CODE);
            }

        });

        mHelpButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_help");
                Intent intent = new Intent();
                // Opens the help page in a Cordova container, titled from resources and pointed at
                // the URL built by BLApiUrls.
                intent.putExtra("INTENT_TITLE", getString(R.string.str_main_help));
                intent.putExtra("INTENT_URL", BLApiUrls.Family.APP_HELP_URL());
                intent.setClass(getActivity(), BaseCordovaActivity.class);
                startActivity(intent);
            }

        });

    }

    private void initAnimation() {

        mOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_out);
        // The out animation hides the layout only when it ends, so the list stays VISIBLE while it
        // slides away. drawFamilyListView therefore only starts the animation and does not set
        // GONE itself.
        mOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFamilyListLayout.setVisibility(View.GONE);
            }
        });

        mInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_in);
        mDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_down);
        mUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_up);

    }

    /**
     * Opens only when open is true and the list is GONE. In every other case the list is closed
     * if it is VISIBLE, so open=true on an open list still closes it.
     */
    private void drawFamilyListView(boolean open) {
        
        if (open && mFamilyListLayout.getVisibility() == View.GONE) {
            mFamilyListLayout.setVisibility(View.VISIBLE);
            mFamilyListLayout.startAnimation(mInAnimation);
            mPullFamilyIconView.startAnimation(mUpAnimation);
        } else if (mFamilyListLayout.getVisibility() == View.VISIBLE) {
            mFamilyListLayout.startAnimation(mOutAnimation);
            mPullFamilyIconView.startAnimation(mDownAnimation);
        }
    }
    
    /**
     * Hides the list at once, without the slide-out animation, but still rotates the arrow back
     * down. It does nothing when the list is already GONE.
     */
    public void setFamilyListViewGone(){
        if(mFamilyListLayout.getVisibility() == View.VISIBLE){
            mFamilyListLayout.setVisibility(View.GONE);
            mPullFamilyIconView.startAnimation(mDownAnimation);
        }
    }

    /**
     * Starts the given screen with an explicit intent, no extras and no result code.
     */
    private <T> void toActivity(Class<T> cls) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), cls);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so family list changes and the selected family from
        // HomePageActivity's static field are shown. A null family leaves the previous name on
        // screen.
        refreshFamilyData();

        initFamilyView(HomePageActivity.mBlFamilyInfo);

        initView();
    }

    private void refreshFamilyData() {
        mFamilyAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the nickname and icon path from the shared AppContents user info. It shows cached data
     * first, and GetUserInfoTask calls it again once that data is refreshed.
     */
    private void initView() {

        mNickNameView.setText(AppContents.getUserInfo().getUserNickName());

        String iconPath = AppContents.getUserInfo().getUserIconPath();
        // A null or empty icon path skips loading and keeps whatever image the view already has.
        if (!TextUtils.isEmpty(iconPath)) {
            mBlImageLoaderUtils.displayImage(iconPath, mUserIconView, new SimpleImageLoadingListener() {
                // The loaded bitmap is cropped to a circle before it is set on the view.
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            });
        }

    }

    /**
     * Called when the family changes. The null check skips the update if setContentView has not
     * yet created the adapter. Otherwise it marks the family selected, shows its name and closes
     * the list if it is open.
     */
    public void switchFamily(BLFamilyInfo familyInfo) {

        if (mFamilyAdapter != null) {
            mFamilyAdapter.setSelection(familyInfo);
            initFamilyView(familyInfo);
            drawFamilyListView(false);
        }
    }

    /**
     * Updates only the displayed family name. It does not change the adapter's selection or
     * whether the list is open.
     */
    public void refreshFamilyView(BLFamilyInfo familyInfo) {

        initFamilyView(familyInfo);
    }

    private void initFamilyView(BLFamilyInfo familyInfo) {

        if (familyInfo != null) {
            mCurrentFamilyNameView.setText(familyInfo.getName());
        }

    }

    /**
     * Requests info for the single current user id. The result is read at index 0 only when it
     * holds exactly one entry.
     */
    private class GetUserInfoTask extends AsyncTask<Void, Void, BLGetUserInfoResult> {

        @Override
        protected BLGetUserInfoResult doInBackground(Void... params) {
            ArrayList<String> userIdList = new ArrayList<String>();
            userIdList.add(AppContents.getUserInfo().getUserId());
            return BLAccount.getUserInfo(userIdList);

        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the request ran; in that case no views are
            // touched.
            if (getActivity() == null) {
                return;
            }
            // On failure, a null result, or any entry count other than one, the cached nickname
            // and icon stay unchanged.
            if (result != null && result.succeed()) {

                if (result.getInfo() != null && result.getInfo().size() == 1) {
                    BLGetUserInfoResult.UserInfo userInfo = result.getInfo().get(0);
                    // Writes the fresh values into the shared AppContents first, so initView and
                    // later onResume calls read the updated data.
                    AppContents.getUserInfo().setUserIconPath(userInfo.getIcon());
                    AppContents.getUserInfo().setUserNickName(userInfo.getNickname());
                    initView();
                }

            }

        }

    }

}
