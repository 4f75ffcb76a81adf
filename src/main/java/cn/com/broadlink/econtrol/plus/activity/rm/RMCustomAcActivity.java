/*
 * Hosts a custom air-conditioner remote: RMCustomAcFragment fills ac_body_layout, and an
 * RMCustomAcBtnEditFragment is pushed on the back stack to edit a single button. An edit mode
 * toggled from the menu swaps the title menu for a done button, and back() unwinds edit mode, then
 * the edit fragment, then the activity. RMBtnEditPresenter reports saves through start and end,
 * which show and dismiss a progress dialog and refresh the list on success. A per-module counter
 * in the "RmBackUpCountFile" preferences counts home-page entries; once it reaches five and some
 * button has a code, onResume offers backup, and any answer or a visit to backup sets it to -1 to
 * stop the tip.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.fragemnt.RMCustomAcBtnEditFragment;
import cn.com.broadlink.econtrol.plus.activity.rm.fragemnt.RMCustomAcFragment;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.RMBtnEditPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.RMBtnEditListener;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.List;

public class RMCustomAcActivity extends RMBaseActivity implements RMCustomAcFragment.OnBtnListListener, RMBtnEditListener {
    
    private RMCustomAcFragment     mCustomAcFragment;
    private RMCustomAcBtnEditFragment mRMCustomAcBtnEditFragment;
    
    private Button mEditCompleteBtn;
    
    /**
     * Entries from the home page needed before onResume offers the backup tip; e.g. a stored count
     * of 4 becomes 5 on the next entry, which meets this limit.
     */
    private static final int MAX_BACKUP_TIP_COUNT = 5;
    
    private SharedPreferences mBackUpPreferences;
    /**
     * Per-module entry count; -1 means the tip was answered or backup was opened, which disables
     * the tip for good since -1 never reaches MAX_BACKUP_TIP_COUNT.
     */
    private int               mIntoCount;
    
    /**
     * Set from the "INTENT_CAT" extra; only home-page entries are counted and can trigger the tip.
     */
    private boolean mIsFromHomepage;
    
    private BLProgressDialog mProgressDialog;
    
    /**
     * Created in onCreate with this activity as its RMBtnEditListener, so its progress reaches
     * start and end.
     */
    public RMBtnEditPresenter mRMBtnEditPresenter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_custom_ac_body_layout);
        
        this.mRMBtnEditPresenter = new RMBtnEditPresenter(this, getHelper(), HomePageActivity.mBlFamilyInfo,
                mModuleInfo, this);
        
        mIsFromHomepage = getIntent().getBooleanExtra("INTENT_CAT", false);
        
        // setListener must come before initView, which hides the done button it creates; initData
        // must run before onResume reads mIntoCount.
        setListener();
        initData();
        initFragment();
        initView();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Checked on every resume, so while the count stays at or above the limit and
        // showBackUpTip returns early (irid set or nothing learned), the check repeats each time
        // and the count keeps rising.
        if (mIsFromHomepage && mIntoCount >= MAX_BACKUP_TIP_COUNT && mComponentName == null) {
            showBackUpTip();
        }
    }
    
    private void setListener() {
        
        // The done button exists only when mComponentName is null; later uses either null-check it
        // or test mComponentName first.
        if (mComponentName == null) {
            mEditCompleteBtn = addRightBtn(getString(R.string.str_done), new OnSingleClickListener() {
                
                @Override
                public void doOnClick(View v) {
                    // Leaves edit mode and swaps the done button back for the title menu.
                    mCustomAcFragment.exitInEditBtn();
                    if (mBtnTitleMenu != null) {
                        mBtnTitleMenu.setVisibility(View.VISIBLE);
                    }
                    mEditCompleteBtn.setVisibility(View.GONE);
                }
            });            
        }

    }
    
    private void initData() {
        mBackUpPreferences = getSharedPreferences("RmBackUpCountFile", MODE_PRIVATE);
        
        if (mIsFromHomepage) {
            setIntoCount();
        }
    }
    
    private void initView() {
        
        if (mEditCompleteBtn != null) {
            mEditCompleteBtn.setVisibility(View.GONE);
        }
    }
    
    private void initFragment() {
        
        mCustomAcFragment = new RMCustomAcFragment();
        
        getSupportFragmentManager().beginTransaction().add(R.id.ac_body_layout, mCustomAcFragment).commit();
        
        // Registers this activity as the fragment's OnBtnListListener; onDestroy removes it again.
        mCustomAcFragment.setBtnListListener(this);
        
    }
    
    /**
     * Opens the edit fragment for one button, passing the function name in "INTENT_CODE" and the
     * button in "INTENT_OBJECT". The transaction goes on the back stack, so back() and
     * showCustomAcFragment return to the AC fragment by popping it.
     */
    public void toEditButtonFragment(BLRmButtonInfo buttonInfo, String functionName) {
        
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_CODE", functionName);
        bundle.putSerializable("INTENT_OBJECT", buttonInfo);
        
        mRMCustomAcBtnEditFragment = new RMCustomAcBtnEditFragment();
        mRMCustomAcBtnEditFragment.setArguments(bundle);
        
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        transaction.addToBackStack(null);
        
        transaction.add(R.id.ac_body_layout, mRMCustomAcBtnEditFragment).commitAllowingStateLoss();
        
        transaction.hide(mCustomAcFragment);
        
    }
    
    private void setIntoCount() {
        // A missing key reads as 0, so the first entry stores 1; a stored -1 is left unchanged and
        // never counts up again.
        mIntoCount = mBackUpPreferences.getInt(mModuleInfo.getModuleId(), 0);
        
        if (mIntoCount != -1) {
            mIntoCount++;
            
            this.mIntoCount = mIntoCount;
            
            SharedPreferences.Editor editor = mBackUpPreferences.edit();
            editor.putInt(mModuleInfo.getModuleId(), this.mIntoCount);
            editor.commit();
        }
    }
    
    private void showBackUpTip() {
        
        // Modules whose extend JSON carries a nonzero "irid" never get the tip.
        String extend = mModuleInfo.getExtend();
        
        if (extend != null) {
            JSONObject json = JSONObject.parseObject(extend);
            if (json != null && json.getLongValue("irid") != 0) {
                return;
            }
        }
        
        if (!isHasButtonLearned()) { // 是否有学习过的按钮
            return;
        }
        
        // Either answer stores -1 for this module, so the tip is shown at most once; only the
        // positive choice opens the backup page.
        BLAlert.showDilog(this, null, getString(R.string.str_backup_tip), getString(R.string.str_goto_backup),
                getString(R.string.str_common_cancel), new BLAlert.DialogOnClickListener() {
                    
                    @Override
                    public void onPositiveClick() {
                        SharedPreferences.Editor editor = mBackUpPreferences.edit();
                        editor.putInt(mModuleInfo.getModuleId(), -1);
                        editor.commit();
                        mIntoCount = -1;
                        
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_MODEL", mModuleInfo);
                        intent.putExtra("INTENT_ROOM", mRoomInfo);
                        intent.setClass(RMCustomAcActivity.this, RmBackUpActivity.class);
                        startActivity(intent);
                    }
                    
                    @Override
                    public void onNegativeClick() {
                        SharedPreferences.Editor editor = mBackUpPreferences.edit();
                        editor.putInt(mModuleInfo.getModuleId(), -1);
                        editor.commit();
                        mIntoCount = -1;
                    }
                });
    }
    
    public void showCustomAcFragment() {
        
        // Popping the back stack removes the edit fragment; the reference is cleared so end no
        // longer routes back through here.
        getSupportFragmentManager().popBackStack();
        
        mRMCustomAcBtnEditFragment = null;
        
        getSupportFragmentManager().beginTransaction().show(mCustomAcFragment);
    }
    
    @Override
    protected String[] titleMenu() {
        return new String[] { getString(R.string.str_common_edit), getString(R.string.str_appliances_more_timing),
                getString(R.string.str_more_bakcup_code), getString(R.string.str_common_properties) };
    }
    
    @Override
    protected void onMoreMenuItemClick(int position) {
        // Indices follow titleMenu: 0 edit, 1 timing, 2 backup, and any other index opens
        // properties.
        if (position == 0) {
            mCustomAcFragment.setInEditBtn();
            
            if (mBtnTitleMenu != null) {
                mBtnTitleMenu.setVisibility(View.GONE);
            }
            
            if (mEditCompleteBtn != null) {
                mEditCompleteBtn.setVisibility(View.VISIBLE);
            }
            
        } else if (position == 1) {
            toTimeListActivity();
        } else if (position == 2) {
            toBackUp();
        } else {
            toAttributeActivity();
        }
    }
    
    @Override
    protected void back() {
        // Back first leaves edit mode, then closes an open edit fragment, and leaves the activity
        // only when the back stack is empty.
        if (mCustomAcFragment.isInEditBtn()) {
            mCustomAcFragment.exitInEditBtn();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                super.back();
            } else {
                showCustomAcFragment();
            }
        }
    }
    
    private void toBackUp() {
        // Opening backup from the menu also stores -1, so the home-page tip stops for this module.
        if (isHasButtonLearned()) {
            
            SharedPreferences.Editor editor = mBackUpPreferences.edit();
            editor.putInt(mModuleInfo.getModuleId(), -1);
            editor.commit();
            
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.setClass(RMCustomAcActivity.this, RmBackUpActivity.class);
            startActivity(intent);
        } else {
            showStudyHintAlet();
        }
    }
    
    private void showStudyHintAlet() {
        BLAlert.showDilog(this, null, getString(R.string.str_no_button_study_tip), getString(R.string.str_common_sure),
                null, null);
    }
    
    /**
     * Returns true at the first button whose code list is non-empty; no buttons, buttons without
     * codes, or an SQLException all give false.
     */
    private boolean isHasButtonLearned() {
        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonInfo> buttonInfoList = buttonInfoDao.queryBtnlistWithCode(mModuleInfo.getModuleId());
            
            if (buttonInfoList != null && buttonInfoList.size() > 0) {
                
                for (BLRmButtonInfo buttonInfo : buttonInfoList) {
                    List<BLRmButtonCodeInfo> codeInfoList = buttonInfo.getCodeList();
                    
                    if (codeInfoList != null && codeInfoList.size() > 0) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return false;
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Drops this activity from the fragment listener registered in initFragment.
        this.mCustomAcFragment.removeBtnListListener();
    }
    
    @Override
    public void getBtnListListenerSize(int size) {
        // The size argument is not used; the title bar simply follows the fragment's edit state,
        // and only when the done button was created.
        if (mComponentName == null) {
        	//如果在编辑模式 就显示右上角的完成按钮
            if (mCustomAcFragment.isInEditBtn()) {
                this.mBtnTitleMenu.setVisibility(View.GONE);
                this.mEditCompleteBtn.setVisibility(View.VISIBLE);
            }
            
            else {
                this.mBtnTitleMenu.setVisibility(View.VISIBLE);
                this.mEditCompleteBtn.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void start() {
        // A dialog already showing is kept, so repeated start calls do not stack dialogs.
        if (mProgressDialog == null) {
            this.mProgressDialog = BLProgressDialog.createDialog(this, null);
            this.mProgressDialog.show();
        }
        
    }
    
    @Override
    public void end(List<BLRmButtonInfo> mBtnInfos, FamilyEditResult familyEditResult) {
        
        // end relies on start having created the dialog; clearing it lets the next start create a
        // fresh one.
        this.mProgressDialog.dismiss();
        this.mProgressDialog = null;
        
        // Only an error code of 0 refreshes the button list and, if the edit fragment is open,
        // returns to the AC fragment.
        if (familyEditResult != null && familyEditResult.getError() == 0) {
            mCustomAcFragment.initView();
            
            if (mRMCustomAcBtnEditFragment != null) {
                showCustomAcFragment();
            }
        }
        
    }
    
}
