/*
 * Drives a home screen that shows the current family's rooms as swipeable pages under a tab strip,
 * with a collapsible top area, a family-switching popup and an add-menu popup. setContentView
 * inflates the layout, binds views and listeners, then init() builds the room pager and computes
 * how far the top area can collapse. The host HomePageActivity pushes state in through
 * switchFamily, refreshFamilyView, notifyRoomDataSetChanged and switchRoom. mRoomList is shared
 * with RoomFragmentAdapter and refilled in place, so the pager, the tab strip and getShowRoomInfo
 * read the same list. mSelectRoomPosition remembers the previously selected page so that
 * hidden/shown notices and drag-mode cancellation reach the right child fragment.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.family.MyFamilyListActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.activity.thrid.ThridServiceListActivity;
import cn.com.broadlink.econtrol.plus.adapter.RoomFragmentAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.PagerSlidingTabStrip;
import cn.com.broadlink.econtrol.plus.view.scrollview.CanScrollVerticallyDelegate;
import cn.com.broadlink.econtrol.plus.view.scrollview.ScrollableLayout;

import java.util.ArrayList;
import java.util.List;

public class HomePageFragment extends BaseFragment {

    private TextView                   mFamilyNameView;
    private ImageView                  mFaimlyArrowView;
    private View                       mPopFamily;
    private View                       mPopAddType;
    private LinearLayout               mDrawerLayout;
    private ImageView                  mAddTypeButton;
    private ImageView                  mVoiceButton;
    private LinearLayout               mBtnAllLayout;
    private RelativeLayout             mWelcomeLayout;
    private TextView                   mWelcomeBtn;

    private ListView      mPopFamilyList;
    private ListView      mPopAddTypeList;

    /**
     * Backing list of mPopFamilyListAdapter; it is cleared and refilled in place so the adapter
     * keeps pointing at the same object.
     */
    private List<BLFamilyInfo>         familyList;

    public BLImageLoaderUtils          mBlImageLoaderUtils;

    private PopAdapter<BLFamilyInfo> mPopFamilyListAdapter;
    private PopAdapter<String>       mPopAddTypeListAdapter;
    /**
     * Both popup windows stay null until showPopup first builds them, and are reused for every
     * later opening.
     */
    private PopupWindow              popupWindowFamily;
    private HomePageActivity         mActivity;
    private PopupWindow              popupWindowAddType;
    /**
     * Dimming overlay shown while either popup is open; the popup dismiss listener hides it again.
     */
    private View             mShadow;
    /**
     * Family currently displayed; null until switchFamily or refreshFamilyView is called, and
     * several methods skip their work while it is null.
     */
    private BLFamilyInfo             mBlFamilyInfo;

    private ViewPager                mRoomViewPager;
    private PagerSlidingTabStrip     mRoomTableView;
    private RoomFragmentAdapter      mRoomFragmentAdapter;
    /**
     * Handed to RoomFragmentAdapter in init, so it must be changed with clear/addAll rather than
     * reassigned, or the adapter would keep reading the old list.
     */
    private List<BLRoomInfo>         mRoomList = new ArrayList<BLRoomInfo>();
    /**
     * Room most recently passed to switichTopFragment; null when no room is selected.
     */
    private BLRoomInfo               mCurrentRoomInfo;
    
    private TextView                 mAddHomeView;
    
    private ScrollableLayout         mScrollableLayout;
    private FrameLayout              mTopLayout;
    private TextView                 mEditView;
    /**
     * Scroll distance at which the top area is fully collapsed, computed in init and compared
     * against the pull-scroll offset.
     */
    private int                      mMaxScrollY;
    /**
     * Previously selected page index; -1 means no page has been selected yet, so there is nothing
     * to hide or cancel.
     */
    private int                      mSelectRoomPosition = -1;
    /**
     * Last status bar color set by setTabWhite or setTabNormal, reapplied when the fragment
     * becomes visible again.
     */
    private int                      mStatusBarColor = 0;

    @Override
    public View setContentView(LayoutInflater layoutInflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.home_page_fragment_layout, container, false);
        // Must exist before findView, because initPopList wraps this same list in the family
        // adapter.
        familyList = new ArrayList<BLFamilyInfo>();
        mActivity = (HomePageActivity) this.getActivity();
        mBlImageLoaderUtils = mActivity.mBlImageLoaderUtils;
        findView(view);
        setListener();
        // Runs before init creates mRoomFragmentAdapter; with mBlFamilyInfo still null, initView
        // skips the room branch that would reach the adapter.
        initView(true);
        init();
        return view;
    }

    private void findView(View view) {
        mScrollableLayout = (ScrollableLayout) view.findViewById(R.id.scrollable_layout);
        mDrawerLayout = (LinearLayout) view.findViewById(R.id.drawer_layout);
        mTopLayout = (FrameLayout) view.findViewById(R.id.top_layout);
        mRoomViewPager = (ViewPager) view.findViewById(R.id.room_viewpager);

        mFamilyNameView = (TextView) view.findViewById(R.id.family_name_view);
        mFaimlyArrowView = (ImageView) view.findViewById(R.id.family_arrow_view);
        mAddTypeButton = (ImageView) view.findViewById(R.id.btn_add_type);
        mVoiceButton = (ImageView) view.findViewById(R.id.btn_voice);
        mEditView = (TextView) view.findViewById(R.id.btn_edit);
        mShadow = view.findViewById(R.id.home_shadow);
        mRoomTableView = (PagerSlidingTabStrip) view.findViewById(R.id.room_tabs);

        mBtnAllLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
        mWelcomeLayout = (RelativeLayout) view.findViewById(R.id.btn_add_type_dict);
        mWelcomeBtn = (TextView) view.findViewById(R.id.btn_add_type_dict_btn);
        // Two separate content views are inflated from the same list layout without a parent; each
        // is hosted later by its own PopupWindow.
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mPopFamily = layoutInflater.inflate(R.layout.pop_list_layout, null);
        mPopFamilyList = (ListView) mPopFamily.findViewById(R.id.pop_list);
        // Footer of the family popup; its visibility is toggled by the two popup buttons in
        // setListener.
        mAddHomeView = (TextView) mPopFamily.findViewById(R.id.pop_bottom_view);

        mPopAddType = layoutInflater.inflate(R.layout.pop_list_layout, null);
        mPopAddTypeList = (ListView) mPopAddType.findViewById(R.id.pop_list);
        initPopList();
    }

    /**
     * 初始化家庭列表和添加类型列表
     */
    private void initPopList() {
        mPopFamilyListAdapter = new PopAdapter<BLFamilyInfo>(getActivity(), familyList);
        mPopFamilyList.setAdapter(mPopFamilyListAdapter);

        // The order of these three entries defines positions 0, 1 and 2 handled by the add-type
        // click listener, so reordering here requires changing that switch too.
        List<String> addTypeList = new ArrayList<String>();
        addTypeList.add(getString(R.string.str_devices_add));
        addTypeList.add(getString(R.string.str_scene_add));
        addTypeList.add(getString(R.string.str_add_thrid_service));

        mPopAddTypeListAdapter = new PopAdapter<String>(getActivity(), addTypeList);
        mPopAddTypeList.setAdapter(mPopAddTypeListAdapter);

    }

    /**
     * Copies the manager's family list into familyList and refreshes the popup; it returns early
     * if there is no manager, and keeps the old contents if the manager returns null.
     */
    public synchronized void updateFamilyListData() {
        if (mApplication.mBLFamilyManager == null) {
            return;
        }
        ArrayList<BLFamilyInfo> tmpList = mApplication.mBLFamilyManager.getFamilyList();
        if (tmpList != null) {
            familyList.clear();
            familyList.addAll(tmpList);
            if(mBlFamilyInfo != null){
                // The current family id becomes the adapter's target, so its row shows the check
                // image.
                mPopFamilyListAdapter.setTarget(mBlFamilyInfo.getFamilyId());
            }
            setListViewHeight();
            mPopFamilyListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Caps the family popup at four rows: with more than four items it measures the first four row
     * views unconstrained and adds three divider heights, e.g. rows of 48px and a 1px divider give
     * 4*48+3 = 195px and the rest scroll; with four or fewer the list wraps its content.
     */
    private void setListViewHeight() {
        if (mPopFamilyListAdapter.getCount() > 4) {
            int listHeightBase = 0;
            for (int i = 0; i < 4; i++) {
                View listItem = mPopFamilyListAdapter.getView(i, null, mPopFamilyList);
                listItem.measure(0, 0);
                listHeightBase += listItem.getMeasuredHeight();
            }
            int dividerHeight = mPopFamilyList.getDividerHeight()
                    * (4 - 1);
            ViewGroup.LayoutParams layoutParams = mPopFamilyList.getLayoutParams();
            layoutParams.height = listHeightBase + dividerHeight;
            mPopFamilyList.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = mPopFamilyList.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mPopFamilyList.setLayoutParams(layoutParams);
        }

        // The current family is matched by id rather than by reference, since familyList holds the
        // objects returned by the manager; if several match, the last one wins.
        if (mBlFamilyInfo != null) {
            BLFamilyInfo blFamilyInfo = null;
            for (BLFamilyInfo familyInfo : familyList) {
                if (familyInfo.getFamilyId().equals(mBlFamilyInfo.getFamilyId())) {
                    blFamilyInfo = familyInfo;
                }
            }
            mPopFamilyList.smoothScrollToPosition(familyList.indexOf(blFamilyInfo));
            // Redraws the visible rows so the check mark reflects the current target.
            mPopFamilyList.invalidateViews();
        }

    }

    private void setListener() {
        mPopFamilyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (popupWindowFamily != null && popupWindowFamily.isShowing()) {
                    popupWindowFamily.dismiss();
                }
                // The chosen family is handed to the host activity, which performs the switch.
                mActivity.switchFamily(familyList.get(position), true);
            }
        });

        mPopAddTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (popupWindowAddType != null && popupWindowAddType.isShowing()) {
                    popupWindowAddType.dismiss();
                }
                // Positions follow the order of addTypeList built in initPopList.
                switch (position) {
                    case 0:
                        // Device adding goes through BLCheckFamilyLocUtils.try2AddDev instead of
                        // starting a screen here; the next line records a usage event.
                        BLCheckFamilyLocUtils.getInstance(mActivity).try2AddDev();
                        BLAppDataUploadUtils.UserClick.onClickFunEntry(4, 1);
                        break;
                    case 1:
                        Intent intent = new Intent();
                        // Opens the scene editor with the INTENT_ACTION extra set to true.
                        intent.putExtra("INTENT_ACTION", true);
                        intent.setClass(getActivity(), SceneEditActivity.class);
                        startActivity(intent);
                        BLAppDataUploadUtils.UserClick.onClickFunEntry(3, 1);
                        break;
                    case 2:
                        // Reuses the intent variable declared in case 1, which is in scope for the
                        // whole switch block.
                        intent = new Intent();
                        intent.setClass(getActivity(), ThridServiceListActivity.class);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        });
        // 添加设备
        mWelcomeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same add-device entry as menu position 0, reached from the empty-family welcome
                // layout.
                BLCheckFamilyLocUtils.getInstance(mActivity).try2AddDev();
            }
        });

        mDrawerLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Reloads families before opening so the list and check mark are current; the
                // footer is made visible because the add-type button hides it.
                updateFamilyListData();
                mAddHomeView.setVisibility(View.VISIBLE);
                setListViewHeight();
                // showPopup may create a new window, so its return value is stored back; tapping
                // again while it is showing dismisses it.
                popupWindowFamily = showPopup(popupWindowFamily, mPopFamily, mDrawerLayout, false);
                BLAppDataUploadUtils.UserClick.onClickFunEntry(1,1);
            }
        });
        mAddTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAddHomeView.setVisibility(View.GONE);
                // Passing true positions this popup at a location computed from the button instead
                // of dropping it below the anchor.
                popupWindowAddType = showPopup(popupWindowAddType, mPopAddType, mAddTypeButton,
                        true);
                
            }
        });

        mVoiceButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                int hasRecordAudioPermission = ContextCompat.checkSelfPermission(
                        HomePageFragment.this.getActivity(), Manifest.permission.RECORD_AUDIO);
                // The microphone permission is requested only when not yet granted; the outcome
                // arrives in onRequestPermissionsResult under REQUEST_PERMISSION_RECORD_AUDIO.
                if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO},
                            REQUEST_PERMISSION_RECORD_AUDIO);
                }

            }
        });
        mEditView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Toggles drag mode on the ModuleFragment of the current page and keeps the button
                // label in step; pages of any other type ignore the tap.
                BaseFragment fragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
                if(fragment instanceof ModuleFragment){
                    ModuleFragment moduleFragment = (ModuleFragment) fragment;
                    if(moduleFragment.getModuleSize() > 0){
                        if(moduleFragment.isDrag()){
                            moduleFragment.onBackPressed();
                            mEditView.setText(R.string.str_common_edit);
                        }else{
                            moduleFragment.intoDrag();
                            mEditView.setText(R.string.str_common_finish);
                        }
                    }else{
                        // A room without modules cannot enter drag mode, but if it is already
                        // dragging, the tap still leaves drag mode.
                        if(moduleFragment.isDrag()){
                            moduleFragment.onBackPressed();
                            mEditView.setText(R.string.str_common_edit);
                        }else{
                            Toast.makeText(HomePageFragment.this.getActivity(), 
                                    getResources().getString(R.string.cannot_edit_the_room_because_it_no_contains_modules), 
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                }
                
            }
        });
        
        // The outer layout asks the current page, through the adapter, whether it can still
        // scroll, so the collapsing header and the page's own scrolling do not fight.
        mScrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
            @Override
            public boolean canScrollVertically(int direction) {
                return mRoomFragmentAdapter.canScrollVertically(mRoomViewPager.getCurrentItem(), direction);
            }
        });
        
        mRoomTableView.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Drops unsaved drag edits on the page that was shown before this one.
                        if(mSelectRoomPosition >= 0 && position != mSelectRoomPosition){
                            BaseFragment oldFragment = mRoomFragmentAdapter.getFragment(mSelectRoomPosition);
                            if(oldFragment instanceof ModuleFragment && ((ModuleFragment) oldFragment).isDrag()){
                                ((ModuleFragment) oldFragment).existDragWithOutSave();
                            }
                        }
                        // A room is applied only when the position indexes mRoomList;
                        // initCurrentRoom then sees the new page as the pager's current item.
                        if(!mRoomList.isEmpty() && position < mRoomList.size()){
                            initCurrentRoom(mRoomList.get(position));
                        }
                        // onHiddenModule must run before mSelectRoomPosition is overwritten,
                        // because the old value names the page being hidden; on the first
                        // selection it is -1 and only the new page is notified.
                        if(position != mSelectRoomPosition){
                            onHiddenModule(position, mSelectRoomPosition);
                            mSelectRoomPosition = position;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
        mScrollableLayout.setOnPullScrollListener(new ScrollableLayout.PullScrollListener() {
            @Override
            public void onScroll(int currentY) {
                // Exact equality: only a fully collapsed top area, where -currentY equals
                // mMaxScrollY, switches to the setTabWhite style; every other offset restores
                // setTabNormal.
                if(-currentY == mMaxScrollY){
                    setTabWhite();
                }else{
                    setTabNormal();
                }
            }
        });
        
        mAddHomeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The popup is closed before opening the family management screen so it is not
                // left showing behind it.
                if(popupWindowFamily != null && popupWindowFamily.isShowing()){
                    popupWindowFamily.dismiss();
                }
                Intent intent = new Intent(getActivity(), MyFamilyListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Request code for the microphone permission; its value only has to match the case in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_RECORD_AUDIO = 9001;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_RECORD_AUDIO:
                // An empty grantResults array, as when the request is interrupted, falls through
                // and is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                showNoPermissionAlert();
                return;
            default:
        }
    }

    /**
     * 当没有获取权限时，提示没有权限及如何开启
     */
    private void showNoPermissionAlert() {
        // The message is a formatted template with the record permission's name filled in.
        String msg = getString(R.string.str_denied_permission_hint, getString(R.string.str_permission_record));
        BLAlert.showDilog(getActivity(), null,
                msg, getString(R.string.go_setting),
                getString(R.string.str_cancel), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                        // NEW_TASK is set on the settings intent before starting it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }
    /**
     * Switches the top bar and its icons to the style used when fully collapsed, and stores the
     * status bar color so onHiddenChanged can restore it.
     */
    private void setTabWhite(){
        mTopLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mFamilyNameView.setTextColor(Color.parseColor("#222222"));
        mFaimlyArrowView.setImageResource(R.drawable.icon_arrow_black_down);
        mEditView.setTextColor(Color.parseColor("#222222"));
        mVoiceButton.setImageResource(R.drawable.icon_voice_black);
        mAddTypeButton.setImageResource(R.drawable.icon_add_black);
        mActivity.setStatusBarColor(0xFFFFFFFF);
        mStatusBarColor = 0xFFFFFFFF;
    }
    
    /**
     * Restores the expanded top bar style and records the status bar color it sets.
     */
    private void setTabNormal(){
        mTopLayout.setBackgroundColor(Color.parseColor("#2b2a2833"));
        mFamilyNameView.setTextColor(Color.parseColor("#FFFFFF"));
        mFaimlyArrowView.setImageResource(R.drawable.icon_arrow_white_down);
        mEditView.setTextColor(Color.parseColor("#FFFFFF"));
        mVoiceButton.setImageResource(R.drawable.icon_voice);
        mAddTypeButton.setImageResource(R.drawable.icon_add_white);
        mActivity.setStatusBarColor(0x00000000);
        mStatusBarColor = 0x0000000;
    }
    
    /**
     * Builds the popup on first use, 175dp wide, focusable and outside-touchable with a background
     * so taps outside close it, then toggles it: dismiss if showing, otherwise show with the
     * shadow on. The caller must keep the returned window for the next call.
     */
    private PopupWindow showPopup(PopupWindow popupWindow, View contentView, View aView,
            boolean showLocation) {
        if (popupWindow == null) {
        	popupWindow = new PopupWindow(contentView, BLCommonUtils.dip2px(getActivity(), 175),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Clears both the local shadow and the activity's menu shadow however the popup is
            // closed.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mActivity.setMenuShadow(false);
                    mShadow.setVisibility(View.GONE);
                }
            });
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            mShadow.setVisibility(View.VISIBLE);
            mActivity.setMenuShadow(true);
            if(!showLocation){
                // Drop-down placement with the popup offset 15dp right and 15dp down from the
                // anchor.
                popupWindow.showAsDropDown(aView, BLCommonUtils.dip2px(this.getActivity(), 15), BLCommonUtils.dip2px(this.getActivity(), 15));
            }else{
                // x is the anchor's screen x minus the popup width plus 30dp, so the popup's right
                // edge lands 30dp past the anchor's left edge; e.g. anchor at 900px, density 3:
                // 900 - 525 + 90 = 465px, right edge 990px; y is the anchor's top plus 40dp.
                int[] location = new int[2];
                aView.getLocationOnScreen(location);
                popupWindow.showAtLocation(aView, Gravity.NO_GRAVITY
                        , location[0]-popupWindow.getWidth()+BLCommonUtils.dip2px(this.getActivity(), 30)
                        , location[1]+BLCommonUtils.dip2px(this.getActivity(), 40));
            }
        }
        return popupWindow;
    }

    /**
     * One adapter class serves both popups; rows show a name, and for families the row whose id
     * equals target also shows a check image. Item ids are just positions.
     */
    public class PopAdapter<T> extends BaseAdapter {

        private List<T> list;
        private Context context;
        /**
         * Family id to mark; null marks no row.
         */
        private String target = null;

        public PopAdapter(Context context, List<T> list) {
            super();
            this.context = context;
            this.list = list;
        }

        public void setTarget(String target){
            this.target = target;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;

            String name = "";
            boolean isTarget = false;
            // BLFamilyInfo rows use the family name and String rows the string itself; any other
            // type shows empty text.
            T obj = list.get(position);
            if (obj instanceof BLFamilyInfo) {
                name = ((BLFamilyInfo) obj).getName();
                if(target != null && ((BLFamilyInfo) obj).getFamilyId().equals(target)){
                    isTarget = true;
                }
            }else if(obj instanceof String){
                name = (String) obj;
            }

            // Recycled rows reuse their ViewHolder; the image visibility is set on every call
            // because a recycled row may carry the previous row's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pop_list_item_layout,
                        null);
                vh = new ViewHolder();
                convertView.setTag(vh);

                vh.text = (TextView) convertView.findViewById(R.id.text);
                vh.img = (ImageView) convertView.findViewById(R.id.img);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.text.setText(name);
            if(isTarget){
                vh.img.setVisibility(View.VISIBLE);
            }else{
                vh.img.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView text;
            ImageView img;
        }
    }

    private void init() {
        mRoomTableView.setTextSelectColor(Color.parseColor("#222222"));
        mRoomTableView.setTextColor(Color.parseColor("#999999"));
        mRoomTableView.setTextSize(15);
        // The adapter receives mRoomList itself, which is why the list is refilled in place
        // elsewhere.
        mRoomFragmentAdapter = new RoomFragmentAdapter(getChildFragmentManager(), mActivity, mRoomList);
        mRoomViewPager.setAdapter(mRoomFragmentAdapter);
        mRoomTableView.setViewPager(mRoomViewPager);
        int dimensPositive = (int)getResources().getDimension(R.dimen.home_tabl_height);
        int moduleHeight = (int) getResources().getDimension(R.dimen.home_module_height_size);
        int btmHeight = BLCommonUtils.dip2px(mActivity,14)*2;
        // Top area height = screen height minus three module heights minus the tab height minus
        // 28dp; e.g. P_HEIGHT 1920, module 300, tab 120, density 3: 1920 - 900 - 120 - 84 = 816px.
        int topLayoutHeightPositive = (int) (BLSettings.P_HEIGHT - moduleHeight*3f) - dimensPositive - btmHeight;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTopLayout.getLayoutParams();
        layoutParams.height = topLayoutHeightPositive;
        mTopLayout.setLayoutParams(layoutParams);
        
        // 计算竖屏当scrollableView全部折叠后，需要展示的高度
        mMaxScrollY = topLayoutHeightPositive - dimensPositive - BLCommonUtils.dip2px(mActivity,45);
        // Continuing the example: 816 - 120 - 135 (45dp) = 561px, the offset at which the
        // pull-scroll listener switches to the collapsed style.
        mScrollableLayout.setMaxScrollY(mMaxScrollY);
        // The tab strip acts as the handle for dragging the scrollable layout.
        mScrollableLayout.setDraggableView(mRoomTableView);
    }
    
    /**
     * Lets callers sync the label when drag mode is entered from inside a room page.
     */
    public void setEditButtonIntoDrag(){
        mEditView.setText(R.string.str_common_finish);
    }

    /**
     * Reloads the shown rooms of the current family from the database, refreshes adapter and tab
     * strip, then toggles the welcome layout; does nothing until both the family and the adapter
     * exist.
     */
    public void notifyRoomDataSetChanged(){
        if(mBlFamilyInfo != null && mRoomFragmentAdapter != null) {
            try {
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                mRoomList.clear();
                List<BLRoomInfo> roomInfos = familyRoomRelationDao.queryShowRoomList(mBlFamilyInfo.getFamilyId());
                mRoomList.addAll(roomInfos);
                mRoomFragmentAdapter.notifyDataSetChanged(mBlFamilyInfo);
                mRoomTableView.notifyDataSetChanged();
                //notifyDataSetChanged方法会重置当前选中，所以需要重新设置下当前选中项
                mRoomTableView.setCurrentItem(mRoomViewPager.getCurrentItem());
                isHasAnyDevice();
            } catch (Exception e) {

            }
        }
    }
    
    /**
     * A null room is ignored.
     */
    public void switchRoom(BLRoomInfo roomInfo) {
        if(roomInfo != null){
            switchRoom(roomInfo.getRoomId());
        }
    }

    /**
     * Selects the first room whose id matches in both pager and tab strip, and changes nothing if
     * none matches; an empty id or a missing activity falls back to page 0.
     */
    public void switchRoom(String roomId) {
        if(mActivity != null && !TextUtils.isEmpty(roomId)){
            for (int i = 0; i < mRoomList.size(); i++) {
                BLRoomInfo roomInfo = mRoomList.get(i);
                if(roomInfo.getRoomId().equals(roomId)){
                    initCurrentRoom(mRoomList.get(i));
                    mRoomViewPager.setCurrentItem(i);
                    mRoomTableView.setCurrentItem(i);
                    break;
                }
            }
        }else {
            mRoomViewPager.setCurrentItem(0);
            mRoomTableView.setCurrentItem(0);
        }
    }
    
    /**
     * Returns the room for the pager's current page, or null when that index is outside mRoomList,
     * for example when the list is empty.
     */
    public BLRoomInfo getShowRoomInfo(){
        BLRoomInfo roomInfo = null;
        int currentItem = mRoomViewPager.getCurrentItem();
        if(currentItem >= 0 && mRoomList.size() > mRoomViewPager.getCurrentItem() ){
            roomInfo = mRoomList.get(mRoomViewPager.getCurrentItem());
        }
        return roomInfo;
    }

    /**
     * Full switch: reloads the room list for the new family, then refreshes the header and scrolls
     * the top area back to the start.
     */
    public void switchFamily(BLFamilyInfo familyInfo) {
        mBlFamilyInfo = familyInfo;
        notifyRoomDataSetChanged();
        initView(true);
    }

    /**
     * Updates the header for a family without reloading its rooms.
     */
    public void refreshFamilyView(BLFamilyInfo familyInfo) {
        mBlFamilyInfo = familyInfo;
        initView(true);
    }
    
    /**
     * 初始化当前房间
     * 先取消当前页面的编辑状态
     * 再通过 switichTopFragment() 设置编辑按钮的显示和 mCurrentRoomInfo
     * @param currentRoomInfo
     */
    private void initCurrentRoom(BLRoomInfo currentRoomInfo) {
        // Drag edits on the pager's current page are dropped without saving before the header is
        // reset for the new room.
        if(currentRoomInfo != null){
            BaseFragment fragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
            if(fragment != null && fragment instanceof ModuleFragment){
                ModuleFragment moduleFragment = (ModuleFragment) fragment;
                if(moduleFragment.isDrag()){
                    moduleFragment.existDragWithOutSave();
                }
            }
        }
        switichTopFragment(currentRoomInfo);
    }

    /**
     * Resets the edit label and hides the edit button when there is no room to edit.
     */
    private void switichTopFragment(BLRoomInfo currentRoomInfo) {
        mEditView.setText(R.string.str_common_edit);
        if(currentRoomInfo == null){
            mEditView.setVisibility(View.GONE);
        }else{
            mEditView.setVisibility(View.VISIBLE);
        }
        mCurrentRoomInfo = currentRoomInfo;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // false keeps the current scroll position, unlike the reset done on family switches.
        initView(false);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards the hidden state to the page last selected through the tab strip; on becoming
        // visible, the welcome layout and the stored status bar color are reapplied.
        BaseFragment fragment = mRoomFragmentAdapter.getFragment(mSelectRoomPosition);
        if (fragment != null) {
            fragment.onHiddenChanged(hidden);
        }
        if(!hidden){
            isHasAnyDevice();
            mActivity.setStatusBarColor(mStatusBarColor);
        }
    }
    
    /**
     * The page being shown is notified before the one being hidden; a negative hiddenPosition
     * skips the second notice.
     */
    private void onHiddenModule(int showPosition, int hiddenPosition) {
        BaseFragment fragment = mRoomFragmentAdapter.getFragment(showPosition);
        if (fragment != null) {
            fragment.onHiddenChanged(false);
        }
        if (hiddenPosition >= 0) {
            fragment = mRoomFragmentAdapter.getFragment(hiddenPosition);
            if (fragment != null) {
                fragment.onHiddenChanged(true);
            }
        }
    }
    
    /**
     * Refreshes the header from mBlFamilyInfo; the tab strip is refreshed only when the displayed
     * name actually changes. isReset scrolls the top area back to its start.
     */
    private void initView(boolean isReset) {
        if (mBlFamilyInfo != null && mFamilyNameView != null) {
            if(mBlFamilyInfo.getName() != null && !mFamilyNameView.getText().toString().equals(mBlFamilyInfo.getName())){
                mFamilyNameView.setText(mBlFamilyInfo.getName());
                mRoomTableView.notifyDataSetChanged();
                //notifyDataSetChanged方法会重置当前选中，所以需要重新设置下当前选中项
                mRoomTableView.setCurrentItem(mRoomViewPager.getCurrentItem());
            }
            // Reapplies the current page's room so the edit button matches it, provided the pager
            // index falls inside mRoomList.
            if(mRoomViewPager.getCurrentItem() >= 0 && mRoomList.size() > mRoomViewPager.getCurrentItem()){
                initCurrentRoom(mRoomList.get(mRoomViewPager.getCurrentItem()));
            }
        }
        isHasAnyDevice();
        updateFamilyListData();

        if (BLCommonUtils.isZh(getActivity())) {
            mVoiceButton.setVisibility(View.GONE);
        } else {
            mVoiceButton.setVisibility(View.GONE);
        }

        if (isReset) {
            mScrollableLayout.scrollTo(0, 0);
        }
    }
    
    /**
     * With no family it leaves visibility untouched; an empty room list shows the welcome layout
     * in place of the pager and buttons.
     */
    private void isHasAnyDevice(){
        if(mBlFamilyInfo == null){
            return;
        }
        if(mRoomList.isEmpty()){
            mBtnAllLayout.setVisibility(View.GONE);
            mScrollableLayout.setVisibility(View.GONE);
            mWelcomeLayout.setVisibility(View.VISIBLE);
        }else{
            mWelcomeLayout.setVisibility(View.GONE);
            mScrollableLayout.setVisibility(View.VISIBLE);
            mBtnAllLayout.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public boolean onBackPressed() {
        // Back is delegated to the current page's ModuleFragment, with the label reset first;
        // false for any other page lets the host handle it.
        BaseFragment fragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
        if(fragment instanceof ModuleFragment){
            mEditView.setText(R.string.str_common_edit);
            return ((ModuleFragment)fragment).onBackPressed();
        }
        return false;
    }
    
}
