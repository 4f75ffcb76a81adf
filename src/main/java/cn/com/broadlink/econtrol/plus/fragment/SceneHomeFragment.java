/*
 * Hosts three tab pages (recommend, scene list, linkage) as child fragments in one content area,
 * and keeps the tab buttons, an edit toggle and an optional back-style title bar in step with the
 * page shown. setContentView reads the "INTENT_CAT" argument, wires views and listeners, and opens
 * the scene page. It then calls initData, which loads a device list off the main thread and hides
 * the tab row, forcing the scene page, when that list is empty. The scene page reports its item
 * count through getModuleListSize, which decides whether the edit toggle shows. mCurFragment is
 * the state that the edit toggle, the size callback and onDestroy all test.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.List;

public class SceneHomeFragment extends BaseFragment implements SceneListFragment.OnModuleDataListener {

    public static final int    PAGE_RECOMMEND    = 1;
    public static final int    PAGE_SCENE        = 2;
    public static final int    PAGE_LINK         = 3;

    /**
     * -1 matches no page constant, so the first switchTable call is never skipped by its same-page
     * check.
     */
    private int                mPage             = -1;

    private Button              mRecommend;
    private Button              mSceneBtn;
    private Button              mLinkBtn;
    private TextView           mEditView;

    private RecommendFragment   mRecommendFragment;
    private SceneListFragment   mSceneListFragment;
    private LinkageFragment     mLinkFragment;
    private BaseFragment        mCurFragment;

    private LinearLayout       mSceneTableLayout;

    private RelativeLayout mRlTitleBar;

    private Button mLeftButton;
    /**
     * Set from the "INTENT_CAT" argument; when true, initView gives the title bar its color, a
     * white back button and a top offset.
     */
    private boolean mIsTitleBarStandAlone = false;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scene_home_layout, container, false);
        if(getArguments() != null){
            mIsTitleBarStandAlone = getArguments().getBoolean("INTENT_CAT");
        }
        findView(view);
        setListener();
        // Must run before initData, which registers this as the scene list's listener only if
        // mCurFragment is already that list; in the other order no size callbacks arrive.
        switchTable(PAGE_SCENE);
        initData();
        initView();
        return view;
    }

    private void initView() {
        if(mIsTitleBarStandAlone){
            setComTitleBarColor();
            setBackWhiteVisible();
            setTitleBarPadding();
        }
    }

    public int getSelectTable(){
        return mPage;
    }

    private void findView(View view) {
        mRecommend          = (Button) view.findViewById(R.id.btn_recommend);
        mSceneBtn           = (Button) view.findViewById(R.id.btn_scene);
        mLinkBtn            = (Button) view.findViewById(R.id.btn_link);
        mEditView           = (TextView) view.findViewById(R.id.edit_view);
        mRlTitleBar           = (RelativeLayout) view.findViewById(R.id.rl_title_bar);
        mSceneTableLayout   = (LinearLayout) view.findViewById(R.id.scene_table_layout);
        mLeftButton         = (Button) view.findViewById(R.id.btn_left);
    }

    private void setListener() {
        mRecommend.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                switchTable(PAGE_RECOMMEND);
            }
        });

        mSceneBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                switchTable(PAGE_SCENE);
            }
        });

        mLinkBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                switchTable(PAGE_LINK);
            }
        });

        // Acts only while the scene list is the current page; it flips that page's edit mode and
        // swaps the label between done and edit, so the label always matches the mode.
        mEditView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                if(mCurFragment instanceof SceneListFragment){
                    SceneListFragment sceneLisFragment = (SceneListFragment)mCurFragment;
                    if(!sceneLisFragment.getEditStatus()){
                        sceneLisFragment.setEditStatus(true);
                        mEditView.setText(getString(R.string.str_done));
                    }else{
                        sceneLisFragment.setEditStatus(false);
                        mEditView.setText(getString(R.string.str_common_edit));
                    }
                }
            }
        });

        mLeftButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }

    /**
     * A repeat request for the current page does nothing. Each page fragment is created on its
     * first request and reused after that. The previous page is hidden rather than removed, so it
     * keeps its state. Any value other than PAGE_RECOMMEND or PAGE_SCENE falls through to the
     * linkage page.
     */
    private void switchTable(int page) {

        if (page == mPage) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        BaseFragment fragment = null;

        if (PAGE_RECOMMEND == page) {
            if(mRecommendFragment == null){
                mRecommendFragment = new RecommendFragment();
            }
            fragment = mRecommendFragment;
            // The toggle is hidden for recommend and linkage; the scene branch leaves it alone,
            // because getModuleListSize sets it from the list size.
            mEditView.setVisibility(View.GONE);
        } else if (PAGE_SCENE == page) {
            if (mSceneListFragment == null) {
                mSceneListFragment = new SceneListFragment();
            }
            fragment = mSceneListFragment;
        }else {
            if(mLinkFragment == null){
                mLinkFragment = new LinkageFragment();
            }
            fragment = mLinkFragment;
            mEditView.setVisibility(View.GONE);
        }

        // Adds the fragment only if the child manager does not hold it yet, since adding an
        // already added fragment again throws IllegalStateException.
        if (getChildFragmentManager().getFragments() == null
                || !getChildFragmentManager().getFragments().contains(fragment)) {
            transaction.add(R.id.scene_content_layout, fragment);
        }
        if (mCurFragment != null) {
            transaction.hide(mCurFragment);
        }
        transaction.show(fragment);
        transaction.commit();
        mCurFragment = fragment;

        // Button styling and mPage are updated only after the transaction is committed, so the
        // same-page check sees the new page only once it is in place.
        switchTableView(page);
        mPage = page;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time this fragment is shown again, the device list is rechecked and the listener
        // registered again; the hidden state is then passed to the current page so it can react
        // too.
        if(!hidden){
            initData();
        }
        if (mCurFragment != null) {
            mCurFragment.onHiddenChanged(hidden);
        }
    }

    /**
     * 控制顶部的切换按钮的样式
     * @param page
     */
    private void switchTableView(int page){
        // Exactly one button gets white text and a highlight: the outer tabs use their left or
        // right drawables, the middle tab a solid tab color. The other buttons go back to
        // tab-colored text with no background.
        if(PAGE_RECOMMEND == page){
            mRecommend.setTextColor(Color.WHITE);
            mRecommend.setBackgroundResource(R.drawable.btn_scene_tab_left_bg);
        }else{
            mRecommend.setTextColor(getResources().getColor(R.color.bl_home_scene_tab_color));
            mRecommend.setBackgroundResource(0);
        }
        if(PAGE_SCENE == page){
            mSceneBtn.setTextColor(Color.WHITE);
            mSceneBtn.setBackgroundColor(getResources().getColor(R.color.bl_home_scene_tab_color));
        }else{
            mSceneBtn.setTextColor(getResources().getColor(R.color.bl_home_scene_tab_color));
            mSceneBtn.setBackgroundResource(0);
        }
        if(PAGE_LINK == page){
            mLinkBtn.setTextColor(Color.WHITE);
            mLinkBtn.setBackgroundResource(R.drawable.btn_scene_tab_right_bg);
        }else{
            mLinkBtn.setTextColor(getResources().getColor(R.color.bl_home_scene_tab_color));
            mLinkBtn.setBackgroundResource(0);
        }
    }

    private void initData() {
        // The device query runs on a worker thread, and its result is applied on the UI thread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                final List iftttDevList = mApplication.mBLDeviceManager.iftttDevList();
                final Activity activity = getActivity();
                // The fragment may be detached by the time the query returns, so the activity is
                // checked here and again inside the UI runnable.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        // With no such devices the tab row is hidden and the scene page forced, so
                        // the user is never left on recommend or linkage without buttons to leave
                        // it.
                        if(iftttDevList.isEmpty()){
                            mSceneTableLayout.setVisibility(View.GONE);
                            switchTable(PAGE_SCENE);
                        }else{
                            mSceneTableLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
        
        // Runs at once, before the worker thread's result is applied, and registers only when the
        // scene list is the current page.
        if(mCurFragment instanceof SceneListFragment){
            SceneListFragment sceneListFragment = (SceneListFragment)mCurFragment;
            sceneListFragment.setModuleListDataListener(this);
        }
    }
    
    @Override
    public void getModuleListSize(int listSize) {
        // Example: a size of 3 on the scene page shows the toggle; a size of 0 clears edit mode,
        // resets the label to edit and hides the toggle. On any other page the toggle is hidden
        // whatever the size.
        if(mCurFragment instanceof SceneListFragment){
            if(listSize>=1){
                mEditView.setVisibility(View.VISIBLE);
            }else{
                SceneListFragment sceneLisFragment = (SceneListFragment)mCurFragment;
                sceneLisFragment.setEditStatus(false);
                mEditView.setText(getString(R.string.str_common_edit));
                mEditView.setVisibility(View.GONE);
            }
        }else{
            mEditView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the size listener so the scene list no longer calls back into this destroyed
        // fragment.
        if(mCurFragment instanceof SceneListFragment){
            ((SceneListFragment)mCurFragment).removeModuleListDataListener();
        }
    }

    public void setTitleBarColor(int colorResId){
        mRlTitleBar.setBackgroundResource(colorResId);
    }

    public void setComTitleBarColor(){
        setTitleBarColor(R.color.title_bar_color);
    }

    public void setBackWhiteVisible(){
        setBackWhitVisible(0);
    }

    /**
     * A positive rsid sets the button label, while 0 keeps the current text; in both cases the
     * text turns white and the white back arrow is placed on the left.
     */
    public void setBackWhitVisible(int rsid){
        mLeftButton.setVisibility(View.VISIBLE);
        if(rsid > 0){
            mLeftButton.setText(rsid);
        }
        mLeftButton.setTextColor(Color.WHITE);
        mLeftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_back_white, 0, 0, 0);
    }

    /**
     * 设置标题栏偏移量
     */
    public void setTitleBarPadding() {
        setTitleTopMargin(BLSettings.STATUS_HEIGHT);
    }

    /**
     * 标题栏高度增加topMargin, 并以顶部内边距让出该空间
     * @param topMargin
     */
    private void setTitleTopMargin(int topMargin) {

        // Example: a height of 48 px and an offset of 24 px give 72 px with 24 px top padding, so
        // the content keeps the lower 48 px. The height is treated as a pixel size.
        ViewGroup.LayoutParams layoutParams = mRlTitleBar.getLayoutParams();
        layoutParams.height += topMargin;
        mRlTitleBar.setLayoutParams(layoutParams);

        mRlTitleBar.setPadding(0, topMargin, 0, 0);
    }
}
