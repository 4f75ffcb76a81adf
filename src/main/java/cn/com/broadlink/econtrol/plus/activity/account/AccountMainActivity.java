/*
 * Runs the account entry screen: a looping banner carousel, a fragment area for the login and
 * sign-up steps, a bottom bar for switching between them, and sign-in through Taobao, Facebook or
 * WeChat. addFragment either replaces the current fragment or pushes it onto both the support back
 * stack and mFragmentBackStack, so back() can restore the previous fragment and its bottom bar.
 * Third-party credentials arrive through an activity result, a listener callback or a broadcast,
 * and each path starts ThridAccountRegisterTask. That task logs in off the main thread, stores the
 * user, syncs family data and opens the home or welcome page. With no fragment history, back must
 * be pressed twice within one second to exit.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.SelectServerActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.AccountBaseFragemt;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.LoginFragement;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.SignUpFragment;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.SignUpTypeFragment;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.data.WxUserInfo;
import cn.com.broadlink.econtrol.plus.http.data.taobao.Taobao3PartUserInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.ThridAccountPauthListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridAccoutOauthTools;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.FlowIndicator;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.cycleviewpager.AutoScrollViewPager;
import cn.com.broadlink.econtrol.plus.view.cycleviewpager.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AccountMainActivity extends BaseActivity {

    private AutoScrollViewPager mADViewPager;
    private FrameLayout         mBottomLayout;
    private FrameLayout         mBannerLayout;
    private LinearLayout        mLoginLayout;
    private LinearLayout        mSignUpLayout;
    private Button              mLoginBtn;
    private Button              mSignUpBtn;
    private Button              mBackBtn;
    private FlowIndicator       mFlowIndicator;
    private TextView            mTVSelectServer;

    /**
     * Read from the "INTENT_ACTION" extra; when true, a successful third-party login clears the
     * stored gesture password before leaving this screen.
     */
    public boolean              mClearGesturePassword;
    /**
     * From the "INTENT_URL" extra; toActivity forwards it to the next page only when it is
     * non-empty.
     */
    private String              mNotifyUrl;

    /**
     * Fragment currently shown in content_layout; set by addFragment, restored by back(), and
     * handed every activity result that is not a successful Taobao result.
     */
    public AccountBaseFragemt   mCurrtFragemnt;
    private ThridAccoutOauthTools mThridAccoutOauthTools;
    private WxLoginReceiver       mWxLoginReceiver;
    /**
     * Fragments hidden by pushed transactions, oldest first; its size must match the support back
     * stack entry count, because back() pops one from each together.
     */
    public LinkedList<AccountBaseFragemt> mFragmentBackStack = new LinkedList<AccountBaseFragemt>();

    /**
     * Chooses the bottom layout that showBottomBar reveals; a null value hides the whole bottom
     * area instead.
     */
    public enum BottomBar {
        Back,
        Login,
        SignUp,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_main_layout);
        mThridAccoutOauthTools = ThridAccoutOauthTools.getInstance(this);
        mClearGesturePassword = getIntent().getBooleanExtra("INTENT_ACTION", false);
        mNotifyUrl = getIntent().getStringExtra("INTENT_URL");
        // findView must run first, because setListener and initView both use the views it looks
        // up.
        findView();
        setListener();
        initView();
        registerWxLoginReceiver();
    }



    private void findView() {
        mADViewPager = (AutoScrollViewPager) findViewById(R.id.ad_viewpager);
        mBottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);
        mBannerLayout = (FrameLayout) findViewById(R.id.banner_layout);
        mLoginLayout = (LinearLayout) findViewById(R.id.login_layout);
        mSignUpLayout = (LinearLayout) findViewById(R.id.signup_layout);
        mFlowIndicator = (FlowIndicator) findViewById(R.id.point_view);
        mBackBtn = (Button) findViewById(R.id.btn_back);
        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mSignUpBtn = (Button) findViewById(R.id.btn_signup);
        mTVSelectServer = (TextView) findViewById(R.id.tv_select_server);
    }

    private void initView() {
        // With no saved user name and a non-Chinese locale, the first screen is the sign-up type
        // choice with the Login bar; otherwise it is the login fragment with no bottom bar.
        if (TextUtils.isEmpty(AppContents.getUserInfo().getUserName()) && !BLCommonUtils.isZh(AccountMainActivity.this)) {
            addFragment(new SignUpTypeFragment(), false, BottomBar.Login);
        }else{
            addFragment(new LoginFragement(), false, null);
        }

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mBannerLayout.getLayoutParams();
        // Keeps the banner at a 750:401 ratio of the screen width, e.g. P_WIDTH 1080 gives 1080 *
        // 401 / 750 = 577.44, truncated to 577 px.
        linearParams.height = (int) (BLSettings.P_WIDTH * 401.0f /750);
        mBannerLayout.setLayoutParams(linearParams);

        List<Integer> imgIdList = new ArrayList<Integer>();
        imgIdList.add(R.drawable.login_banner1);
        imgIdList.add(R.drawable.login_banner2);
        imgIdList.add(R.drawable.login_banner3);

        // In infinite-loop mode the adapter reports Integer.MAX_VALUE pages and maps each page
        // back onto the three images.
        ImagePagerAdapter imgAdapter = new ImagePagerAdapter(this, imgIdList).setInfiniteLoop(true);
        mADViewPager.setAdapter(imgAdapter);
        mADViewPager.setInterval(2000);
        mADViewPager.startAutoScroll();
        mADViewPager.setAutoScrollDurationFactor(4);
        // Starts near the middle so the user can swipe both ways, rounded down to a multiple of
        // the image count so the first page is image 0: 1073741823 % 3 is 0, so the start is
        // 1073741823.
        mADViewPager.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % imgIdList.size());
        mFlowIndicator.setCount(imgIdList.size());
        mADViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The 3 here matches the three banners added above and must follow
                // imgIdList.size() if that list changes.
                mFlowIndicator.setSeletion(position % 3);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * With push, the current fragment is hidden and remembered so back() can return to it; without
     * push, the new fragment replaces it and records no history. In both cases the new fragment
     * becomes current and sets the bottom bar.
     */
    public void addFragment(AccountBaseFragemt fg, boolean push,BottomBar bottomBt) {
        // The bar is stored on the fragment so back() can show it again when this fragment is
        // restored.
        fg.setBottomBar(bottomBt);
        FragmentManager fgm = getSupportFragmentManager();
        FragmentTransaction ftn = fgm.beginTransaction();
        if (push) {
            // Null only before the first fragment is added, when there is nothing to hide or
            // remember.
            if (mCurrtFragemnt != null) {
                mFragmentBackStack.addLast(mCurrtFragemnt);
                ftn.hide(mCurrtFragemnt);
            }
            // This entry makes back() pop the fragment instead of starting the exit sequence.
            ftn.addToBackStack(null);
            ftn.add(R.id.content_layout, fg).commit();
        } else {
            // A replace leaves mFragmentBackStack untouched, so any earlier pushed history stays
            // paired with the support back stack.
            ftn.replace(R.id.content_layout, fg).commit();
        }
        mCurrtFragemnt=fg;
        showBottomBar(bottomBt);
        // Server selection is offered only on the two first-step screens, login and sign-up type.
        if ((fg instanceof LoginFragement) || (fg instanceof SignUpTypeFragment)) {
            mTVSelectServer.setVisibility(View.VISIBLE);
        }else{
            mTVSelectServer.setVisibility(View.GONE);
        }
    }

    private void setListener() {
        mLoginBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                LoginFragement lgFg = new LoginFragement();
                // Swaps to login without history and with no bottom bar, so back from here goes to
                // the exit sequence unless earlier pushes remain.
                addFragment(lgFg, false, null);
            }
        });

        mBackBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                back();
            }
        });

        mSignUpBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                SignUpFragment lgFg = new SignUpFragment();
                // Shows sign-up with the Login bar so the user can switch back to logging in.
                addFragment(lgFg, false, BottomBar.Login);
            }
        });
        
        mTVSelectServer.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Goes through toActivity, so the notify URL and page id extras are attached as
                // well.
                toActivity(SelectServerActivity.class);
            }
        });
    }

    public String getNotifyUrl() {
        return mNotifyUrl;
    }

    /**
     * When a bar is given, exactly one of the three bottom controls is visible.
     */
    public void showBottomBar(BottomBar Bar) {
        if (Bar == null) {
            mBottomLayout.setVisibility(View.GONE);
        } else {
            mBottomLayout.setVisibility(View.VISIBLE);
            mLoginLayout.setVisibility(Bar.equals(BottomBar.Login) ? View.VISIBLE : View.GONE);
            mSignUpLayout.setVisibility(Bar.equals(BottomBar.SignUp) ? View.VISIBLE : View.GONE);
            mBackBtn.setVisibility(Bar.equals(BottomBar.Back) ? View.VISIBLE : View.GONE);
        }
    }
    
    public void taobaoWebLogin() {
        Intent intent = new Intent();
        intent.setClass(this, TaobaoAuthActivity.class);
        // Request code 1 is the value onActivityResult checks to recognise the Taobao result.
        startActivityForResult(intent, 1);
    }

    public void faceBookLogin() {
        mThridAccoutOauthTools.faceBookLogin(new ThridAccountPauthListener() {

            @Override
            public void onSuccess(String id, String token, String nickname, String iconUrl) {
                // Facebook reports success through this callback, which starts the shared login
                // task with the returned id, token, nickname and icon.
                new ThridAccountRegisterTask(ThridAccoutOauthTools.TYPE_FACKBOOK, id, token, nickname, iconUrl).execute();
            }
        });
    }

    public void weChatLogin() {
        // The WeChat outcome arrives later as a broadcast handled by WxLoginReceiver, not through
        // a callback here.
        mThridAccoutOauthTools.weChatLogin();
    }

    private class WxLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a WxUserInfo parcelable under "INTENT_VALUE"; a broadcast without one is
            // ignored.
            WxUserInfo wxUserInfo = intent.getParcelableExtra("INTENT_VALUE");
            if (wxUserInfo != null) {
                new ThridAccountRegisterTask(ThridAccoutOauthTools.TYPE_WECHAT, wxUserInfo.getOpenid(), wxUserInfo.getAccessToken(), wxUserInfo.getNickname(),
                        wxUserInfo.getHeadimgurl()).execute();
            }

        }

    }

    private void registerWxLoginReceiver() {
        // Guarded so a second call cannot register twice; unRegisterWxLoginReceiver in onDestroy
        // undoes it and clears the field.
        if (mWxLoginReceiver == null) {
            mWxLoginReceiver = new WxLoginReceiver();
            IntentFilter intFilter = new IntentFilter();
            intFilter.addAction(ThridAccoutOauthTools.WX_LOGIN_ACTION);
            registerReceiver(mWxLoginReceiver, intFilter);
        }
    }

    private void unRegisterWxLoginReceiver() {
        if (mWxLoginReceiver != null) {
            unregisterReceiver(mWxLoginReceiver);
            mWxLoginReceiver = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Closes the soft keyboard at the end of every gesture, up or cancel, then dispatches the
        // event as usual.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            closeInputMethod();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 is treated as Taobao; every other result,
        // including a cancelled Taobao login, goes to the OAuth helper and the current fragment.
        if(resultCode == Activity.RESULT_OK && requestCode == 1){
            Taobao3PartUserInfo taobaoUserInfo = data.getParcelableExtra("INTENT_VALUE");
            if (taobaoUserInfo != null) {
                new ThridAccountRegisterTask(ThridAccoutOauthTools.TYPE_TAOBAO, taobaoUserInfo.open_uid, taobaoUserInfo.access_token, taobaoUserInfo.taobao_user_nick, null).execute();
            }
        }else
        {
            mThridAccoutOauthTools.onActivityResult(requestCode, resultCode, data);
            if (mCurrtFragemnt != null) {
                mCurrtFragemnt.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Auto-scroll stops while paused and restarts in onResume.
        mADViewPager.stopAutoScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mADViewPager.startAutoScroll();
        // The preference stores a string resource id, so setText(int) shows the chosen server's
        // name.
        mTVSelectServer.setText(BLPreferencesUtils.getInt(this, "APP_SERVER_NAME"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mThridAccoutOauthTools.onDestroy();
        unRegisterWxLoginReceiver();
        // Cancelling the timer stops a pending exit-flag reset from running after the activity is
        // gone.
        if (mExitTimer != null) {
            mExitTimer.cancel();
            mExitTimer = null;
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }
    
    @Override
    protected void back() {
        // With no support back stack entries, back starts the double-press exit; otherwise it pops
        // the top transaction and restores the fragment that push hid.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            appExist();
        } else {
            getSupportFragmentManager().popBackStack();
            // getLast runs before removeLast, so the restored fragment is the most recently hidden
            // one; the list must be non-empty whenever the entry count is positive.
            mCurrtFragemnt = mFragmentBackStack.getLast();
            showBottomBar(mCurrtFragemnt.getBottomBar());
            mFragmentBackStack.removeLast();
        }
    }
    
    /**
     * 
     * DESC: 适配器
     */
    private class ImagePagerAdapter extends RecyclingPagerAdapter {

        private List<Integer>  imageIdList;
        private Context             context;
        private int                 size;
        private boolean             isInfiniteLoop;

        public ImagePagerAdapter(Context context, List<Integer> imageIdList) {
            this.context = context;
            this.imageIdList = imageIdList;
            // The size is cached once for the modulo in getPosition, so the image list must not
            // change after construction.
            this.size = imageIdList.size();
            isInfiniteLoop = false;
        }

        @Override
        public int getCount() {
            // Infinite loop
            return isInfiniteLoop ? Integer.MAX_VALUE : imageIdList.size();
        }

        /**
         * get really position
         */
        private int getPosition(int position) {
            // Folds a page index onto an image, e.g. page 1073741824 % 3 = 1 selects the second
            // banner.
            return isInfiniteLoop ? position % size : position;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            ViewHolder holder;
            // A recycled view keeps its holder in the tag, so only new views create an ImageView.
            if (view == null) {
                holder = new ViewHolder();
                view = new ImageView(context);
                holder.imageView = (ImageView) view;
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.imageView.setImageResource(imageIdList.get(getPosition(position)));
            return view;
        }

        public boolean isInfiniteLoop() {
            return isInfiniteLoop;
        }

        public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
            this.isInfiniteLoop = isInfiniteLoop;
            return this;
        }

        private class ViewHolder {
            ImageView imageView;
        }
    }

    private Timer mExitTimer;
    private boolean mCanExit;

    private void appExist() {
        // A second press while the flag is still set closes the application and this activity.
        if (mCanExit) {
            mApplication.finish();
            finish();
        } else {
            // The first press sets the flag and shows a hint; a timer clears the flag one second
            // later.
            mCanExit = true;
            if (!isFinishing()) {
                Toast.makeText(AccountMainActivity.this, R.string.double_click_exit, Toast.LENGTH_SHORT)
                        .show();
            }
            // Only the latest timer may reset the flag, so an earlier one is cancelled before
            // scheduling again.
            if (mExitTimer != null) {
                mExitTimer.cancel();
            }
            mExitTimer = new Timer();
            mExitTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mCanExit = false;
                }
            }, 1000L);
        }

    }
    
  /**
   * Carries one third-party login: a progress dialog on the main thread, a blocking login and
   * family sync in the background, then navigation or an error toast.
   */
  private class ThridAccountRegisterTask extends AsyncTask<Void, Void, Boolean> {
        
        private String thridType;
        private String id;
        private String token;
        private String nickName;
        private String iconUrl;
        private BLLoginResult              loginResult;
        private BLProgressDialog           mBLProgressDialog;
        
        public ThridAccountRegisterTask(String thridType, String id, String token, String nickName,
                String iconUrl) {
            super();
            this.thridType = thridType;
            this.id = id;
            this.token = token;
            this.nickName = nickName;
            this.iconUrl = iconUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(AccountMainActivity.this, R.string.str_account_loggingin);
            mBLProgressDialog.show();
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // Blocking cloud call, which is why it runs here; the fourth argument is always passed
            // as null.
            loginResult = BLAccount.oauthLogin(thridType, id, token, null, nickName, iconUrl);
            
            // Error code 0 means success; a null result or any other code makes the task return
            // false.
            if (loginResult != null && loginResult.getError() == 0) {

                String userName = loginResult.getEmail();
                // The stored user name is the email, or the phone number when the email is empty.
                if (TextUtils.isEmpty(loginResult.getEmail())) {
                    userName = loginResult.getPhone();
                }
                AppContents.getUserInfo().login(loginResult.getUserid(), userName, null, loginResult.getNickname(), loginResult.getIconpath(), loginResult.getSex(), loginResult.getBirthday(),
                        loginResult.getLoginsession(), loginResult.getPwdflag(),loginResult.getCountrycode());

                // The family manager is set up for the new user id first; the checkout result then
                // decides between the home page and the welcome page.
                mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                return mApplication.mBLFamilyManager.checkoutCloudBaseFamilyDataToDB(getHelper());
            }

            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // If the activity is finishing, nothing is shown and the dialog is left as is.
            if (mBLProgressDialog != null && !isFinishing()) {
                mBLProgressDialog.dismiss();
                // Success is judged from loginResult itself, so a false result after a good login
                // still navigates, to the welcome page.
                if (loginResult != null && loginResult.getError() == 0 && result != null) {

                    if (mClearGesturePassword) {
                        AppContents.getSettingInfo().setGesturePassword(null);
                    }
                    
                    if (result) {
                        toActivity(HomePageActivity.class);
                    } else {
                        toActivity(WelcomeHomePageActivity.class);
                    }
                    // Finishing removes this screen, so back from the next page does not return to
                    // login.
                    finish();
                } else {
                    if (loginResult != null) {
                        // The server error code is turned into a message; a null login result is
                        // reported as a network error.
                        BLCommonUtils.toastShow(AccountMainActivity.this, BLHttpErrCode.getErrorMsg(AccountMainActivity.this, loginResult.getError()));
                    } else {
                        BLCommonUtils.toastShow(AccountMainActivity.this, R.string.str_err_network);
                    }
                }
            }
        }
    }

    private <T> void toActivity(Class<T> pClass) {
        Intent intent = new Intent();
        // The notify URL is forwarded only when present, while the home page id is always added.
        if (!TextUtils.isEmpty(mNotifyUrl)) {
            intent.putExtra("INTENT_URL", mNotifyUrl);
        }
        intent.putExtra("INTENT_PAGE_ID", HomePageActivity.PAGE_HOME);
        intent.setClass(this, pClass);
        startActivity(intent);
    }
    
}
