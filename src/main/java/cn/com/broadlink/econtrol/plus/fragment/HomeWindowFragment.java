/*
 * Shows a row of up to four tabs (environment, music, camera, security) for the selected room and
 * hosts one child fragment per tab inside top_content_layout. switchRoom stores the room id and
 * schedules a reload 500 ms later. The reload calls reset to remove the shown child, then
 * initView, which queries the database to decide which tabs are visible and which one to open.
 * switchTable swaps the shown child, reuses one child per room and tab from the four maps, dims
 * the other tabs through switchTableView and tells the host activity whether music is selected.
 * mCurPage, mCurFragment and mRoomId are the state these calls share.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1PalyInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.nineoldandroids.view.ViewHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeWindowFragment extends BaseFragment {

    /**
     * Tab ids passed to switchTable and switchTableView; -1 stands for no tab throughout the
     * class.
     */
    private static final int TABLE_ENVIR     = 1;

    private static final int TABLE_MUSIC     = 2;
    
    private static final int TABLE_CAMERA    = 3;
    
    private static final int TABLE_SECURITY    = 4;

    private LinearLayout mEnvirLayout;

    private LinearLayout mMusicLayout;

    private LinearLayout mCameraLayout;

    private LinearLayout mSecurityLayout;

    

    /**
     * Id of the tab last set by switchTable, or -1 before any tab opens and after reset;
     * switchTable compares against it to detect a second tap on the open tab.
     */
    private int mCurPage = -1;
    


    /**
     * Child fragment currently shown in top_content_layout. It is hidden before another is shown,
     * removed by reset, and receives forwarded onHiddenChanged calls.
     */
    private BaseFragment mCurFragment;

    private EnvironmentHomeShowFragment mA1HomeShowFragment;

    private CameraHomeFragment mCameraHomeFragment;

    private SecurityFragment mSecurityFragment;

    private MusicHomeFragment mMusicHomeFragment;

    /**
     * Child fragments cached by room id, one map per tab, so returning to a room shows the same
     * instance instead of creating a new one; reset leaves these maps untouched.
     */
    private HashMap<String, EnvironmentHomeShowFragment> mA1FagmentMap = new HashMap<>();

    private HashMap<String, MusicHomeFragment> mMusicFagmentMap = new HashMap<>();

    private HashMap<String, CameraHomeFragment> mCamerFagmentMap = new HashMap<>();

    private HashMap<String, SecurityFragment> mSecurityFagmentMap = new HashMap<>();

    private String mRoomId;
    
    /**
     * Host activity, cast in onAttach; switchTable calls its onSelected every time it runs.
     */
    private OnHomeMusicSelectListener mOnHomeMusicSelectListener;;
    

    /**
     * Callbacks the host activity must provide; within this fragment only onSelected is called,
     * with true exactly when the music tab becomes the page.
     */
    public interface OnHomeMusicSelectListener{
        
        void onSelected(boolean isMusic);
        
        int onSelectCDPostion();
        
        void onDevSwitch(String devId);
        
        void onRefreshMusicState(M1PalyInfoResult m1PalyResult, M1QueryDeviceInfoResult m1QueryResult);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails at attach time, with a
        // ClassCastException naming the activity class.
        try {
            mOnHomeMusicSelectListener = (OnHomeMusicSelectListener)activity;
        } catch (ClassCastException e) {
          throw new ClassCastException(getActivity().getClass().getName() + " must implements interface OnHomeMusicSelectListener");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_window_layout, container, false);
        findView(view);
        setListener();
        // No room is loaded yet, so every tab starts dimmed at half alpha until initView picks
        // one.
        switchTableView(-1);
        return view;
    }

    private void findView(View view) {
        mEnvirLayout = (LinearLayout)view.findViewById(R.id.environment_layout);
        mMusicLayout = (LinearLayout)view.findViewById(R.id.music_layout);
        mCameraLayout = (LinearLayout)view.findViewById(R.id.camera_layout);
        mSecurityLayout = (LinearLayout)view.findViewById(R.id.security_layout);
    }

    private void setListener() {
        mEnvirLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchTable(TABLE_ENVIR);
            }
        });

        mMusicLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchTable(TABLE_MUSIC);
            }
        });

        mCameraLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchTable(TABLE_CAMERA);
            }
        });
        
        mSecurityLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchTable(TABLE_SECURITY);
            }
        });
    }

    Handler mHander = new Handler();

    /**
     * Runs reset before initView so the previous room's child is removed before the new room's
     * child is added.
     */
    Runnable mRunable = new Runnable() {

        @Override
        public void run() {
            reset();
            initView();
        }
    };

    public void switchRoom(String id) {
        mRoomId = id;
        // Dropping any pending run before posting means rapid room changes only load the last
        // room. For example, calls at 0 ms and 300 ms give a single reload at 800 ms, for the
        // second id.
        mHander.removeCallbacks(mRunable);
        mHander.postDelayed(mRunable, 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending reload so reset and initView never run against views that are already
        // destroyed.
        mHander.removeCallbacks(mRunable);
    }


    private void initView() {

        // Tab choice order: environment wins when the room has a device with either of its two
        // product ids, otherwise security if any security module exists. Camera and music tabs are
        // shown or hidden here but never opened automatically.
        int pageIndex = -1;
        // 是否包含A1
        if (existDev(mRoomId, "00000000000000000000000014270000") || existDev(mRoomId, "000000000000000000000000a3270000")) {
            pageIndex = TABLE_ENVIR;
            mEnvirLayout.setVisibility(View.VISIBLE);
        } else {
            mEnvirLayout.setVisibility(View.GONE);
        }

        // 是否包含IPC
        if (existDev(mRoomId, "00000000000000000000000021270000") || existDev(mRoomId, "0000000000000000000000008d270000")) {
            mCameraLayout.setVisibility(View.VISIBLE);
        } else {
            mCameraLayout.setVisibility(View.GONE);
        }

        // 是否包含M1
        if (existMs1Dev(mRoomId)) {
            mMusicLayout.setVisibility(View.VISIBLE);
        } else {
            mMusicLayout.setVisibility(View.GONE);
        }
        
        // 是否包含安防设备
        if (existSecurityDev(mRoomId)) {
            // Security becomes the page only when the environment tab has not already claimed it.
            if(pageIndex == -1){
                pageIndex = TABLE_SECURITY;
            }
            mSecurityLayout.setVisibility(View.VISIBLE);
        } else {
            mSecurityLayout.setVisibility(View.GONE);
        }

        // When nothing is to be opened, switchTable is skipped and switchTableView(-1) below dims
        // all tabs; otherwise switchTableView reapplies the alpha that switchTable already set.
        if (pageIndex != -1) {
            switchTable(pageIndex);
        }
        
        switchTableView(pageIndex);
        
    }

    private void reset() {
        // Cleared so the first switchTable for the new room is not taken as a repeat tap on the
        // same tab.
        mCurPage = -1;
        if (mCurFragment != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(mCurFragment);
            ft.commitAllowingStateLoss();
            // Runs the removal immediately, so a later add from initView finds the child manager
            // without the old fragment.
            getChildFragmentManager().executePendingTransactions();
            mCurFragment = null;
        }

        // Only the per-tab fields are cleared; the maps still hold each room's fragments for
        // reuse.
        mCameraHomeFragment = null;
        mA1HomeShowFragment = null;
        mMusicHomeFragment = null;
    }

    /**
     * Returns true when any device linked to the room has exactly this product id. A null room id
     * or a failed query leaves the list empty, so the result is false.
     */
    private boolean existDev(String roomId, String term) {
        List<BLDeviceInfo> list = new ArrayList<BLDeviceInfo>();
        try {
            FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(getHelper());

            if (roomId != null) {
                list.addAll(dao.queryDeviceListByRoomId(roomId));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < list.size(); i++) {
            BLDeviceInfo deviceInfo = list.get(i);
            if (deviceInfo.getPid().equals(term)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same room query as existDev, but matches on the profile's service list rather than the pid;
     * devices with no profile are skipped.
     */
    private boolean existMs1Dev(String roomId) {
        List<BLDeviceInfo> list = new ArrayList<BLDeviceInfo>();
        try {
            FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(getHelper());

            if (roomId != null) {
                list.addAll(dao.queryDeviceListByRoomId(roomId));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < list.size(); i++) {
            BLDeviceInfo deviceInfo = list.get(i);
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
            if(profileInfo != null && BLDevSrvConstans.isMS1Category(profileInfo.getSrvs())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true as soon as the room has any module of the five sensor types for the current
     * family. With no family loaded, or on a query error, the result is false.
     */
    private boolean existSecurityDev(String roomId) {
        
        if(HomePageActivity.mBlFamilyInfo == null) {
            return false;
        }
        BLModuleInfoDao moduleInfoDao;
        try {
            moduleInfoDao = new BLModuleInfoDao(getHelper());
            
            if(!moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId,
                    BLModuleType.SENSOR_GAS).isEmpty()) {
                return true;
            }
            
            if(!moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId,
                    BLModuleType.SENSOR_SMOKE_DETECTOR).isEmpty()) {
                return true;
            }
            
            if(!moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId,
                    BLModuleType.SENSOR_SECURITY).isEmpty()) {
                return true;
            }
            
            if(!moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId,
                    BLModuleType.SENSOR_IR).isEmpty()) {
                return true;
            }
            
            if(!moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId,
                    BLModuleType.SENSOR_DOOR).isEmpty()) {
                return true;
            }
            
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void switchTable(int page) {
        // Tapping the open tab again hides its fragment and falls back to the environment tab if
        // it is visible, otherwise to no tab. For example, tapping music while on music with
        // environment visible gives TABLE_ENVIR; with environment gone it gives -1 and nothing is
        // shown. A repeat tap on environment keeps TABLE_ENVIR and shows that fragment again.
        if (page == mCurPage) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (mCurFragment != null) {
                ft.hide(mCurFragment);
            }
            ft.commitAllowingStateLoss();
            if (page != TABLE_ENVIR && mEnvirLayout.getVisibility() == View.VISIBLE) {
                page = TABLE_ENVIR;
            } else if (page != TABLE_ENVIR) {
                page = -1;
            }
        }

        if (page != -1) {
            BaseFragment fragment = null;
            // Any page other than environment, music or security falls through to the camera
            // branch.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (page == TABLE_ENVIR) {
                if (mA1FagmentMap.get(mRoomId) != null) {
                    mA1HomeShowFragment = mA1FagmentMap.get(mRoomId);
                } else {
                    mA1HomeShowFragment = new EnvironmentHomeShowFragment();
                    mA1FagmentMap.put(mRoomId, mA1HomeShowFragment);
                    Bundle args = new Bundle();
                    args.putString("INTENT_ID", mRoomId);
                    mA1HomeShowFragment.setArguments(args);
                }
                fragment = mA1HomeShowFragment;
            } else if (page == TABLE_MUSIC) {
                if (mMusicFagmentMap.get(mRoomId) != null) {
                    mMusicHomeFragment = mMusicFagmentMap.get(mRoomId);
                } else {
                    mMusicHomeFragment = new MusicHomeFragment();
                    mMusicFagmentMap.put(mRoomId, mMusicHomeFragment);
                    Bundle args = new Bundle();
                    args.putString("INTENT_ID", mRoomId);
                    mMusicHomeFragment.setArguments(args);
                }
                fragment = mMusicHomeFragment;
            } else if (page == TABLE_SECURITY){
                if(mSecurityFagmentMap.get(mRoomId) != null) {
                    mSecurityFragment = mSecurityFagmentMap.get(mRoomId);
                } else {
                    mSecurityFragment = new SecurityFragment();
                    mSecurityFagmentMap.put(mRoomId, mSecurityFragment);
                    Bundle args = new Bundle();
                    args.putString("INTENT_ID", mRoomId);
                    mSecurityFragment.setArguments(args);
                }
                fragment = mSecurityFragment;
            } else {
                if (mCamerFagmentMap.get(mRoomId) != null) {
                    mCameraHomeFragment = mCamerFagmentMap.get(mRoomId);
                } else {
                    mCameraHomeFragment = new CameraHomeFragment();
                    mCamerFagmentMap.put(mRoomId, mCameraHomeFragment);
                    Bundle args = new Bundle();
                    args.putString("INTENT_ID", mRoomId);
                    mCameraHomeFragment.setArguments(args);
                }
                fragment = mCameraHomeFragment;
            }
            // Cached fragments are added only the first time; later switches only hide and show
            // them. getFragments can return null before any child has been added.
            if (getChildFragmentManager().getFragments() == null
                    || !getChildFragmentManager().getFragments().contains(fragment)) {
                ft.add(R.id.top_content_layout, fragment);
            }
            if (mCurFragment != null) {
                ft.hide(mCurFragment);
            }
            ft.show(fragment);
            ft.commitAllowingStateLoss();
            mCurFragment = fragment;
        }
        
        switchTableView(page);
        
        if(mOnHomeMusicSelectListener != null) {
            // Tells the host whether music is now the active page, including false after a
            // fallback to -1.
            mOnHomeMusicSelectListener.onSelected((page == TABLE_MUSIC) ? true : false);
        }
        
        // Stored after the switch, so it holds the fallback page, e.g. -1 after a repeat tap when
        // the environment tab is gone.
        mCurPage = page;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Passes this container's visibility change on to the shown child, so the child learns
        // when the whole window is hidden or shown.
        if (mCurFragment != null) {
            mCurFragment.onHiddenChanged(hidden);
        }
    }

    /**
     * The selected tab gets full alpha and each other tab 0.5; page -1 dims all four.
     */
    private void switchTableView(int page) {
      
        if(page == TABLE_ENVIR) {
            ViewHelper.setAlpha(mEnvirLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mEnvirLayout, 0.5f);
        }
        
        if(page == TABLE_MUSIC) {
            ViewHelper.setAlpha(mMusicLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mMusicLayout, 0.5f);
        }
        
        if(page == TABLE_CAMERA) {
            ViewHelper.setAlpha(mCameraLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mCameraLayout, 0.5f);
        }
        
        if(page == TABLE_SECURITY) {
            ViewHelper.setAlpha(mSecurityLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mSecurityLayout, 0.5f);
        }
    }
}
