/*
 * Guides the user through learning one air-conditioner IR code, in one of two modes set by the
 * boolean INTENT_TYPE extra. Tapping add switches the view to the learning state and starts
 * irStudyUnShowProgress. On success, off-button mode saves the code as the module's "off" button
 * through RMBtnEditPresenter. The other mode hands the code and the incoming button back to the
 * caller through setResult. Learning failures and a device going offline both show a dialog whose
 * positive button calls restartStudy. The presenter's start and end callbacks show and dismiss a
 * progress dialog, and end finishes the screen with INTENT_TYPE true once the save succeeds.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLDevOfflineManager;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.RMBtnEditPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.RMBtnEditListener;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.List;

public class RmAcCustomStudyActivity extends TitleActivity implements RMBtnEditListener {

    private BLModuleInfo        mModuleInfo;
    private BLDeviceInfo        mDeviceInfo;
    private BLRmButtonInfo      mBtnInfo;
    private RmStudyUtils        mRmStudyUtils;
    /**
     * Built in onCreate with the module and the family info held statically by HomePageActivity;
     * it reports back through start and end below.
     */
    public RMBtnEditPresenter   mRMBtnEditPresenter;
    /**
     * Created on the first saveOffBtn and reused afterwards, so retries edit the same button
     * object.
     */
    private BLRmButtonInfo      mOffBtnInfo;
    private Button              mBtnAdd;
    /**
     * Not null only between the presenter's start and end callbacks.
     */
    private BLProgressDialog    mProgressDialog;
    private TextView            mTip;
    private ImageView           mImageLayout;

    /**
     * True selects off-button learning and saving; false, also the default when the extra is
     * missing, returns the code to the caller.
     */
    private Boolean             mIsStudyOffBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_ac_custom_study_ready_layout);
        mIsStudyOffBtn = getIntent().getBooleanExtra("INTENT_TYPE", false);
        mRmStudyUtils = RmStudyUtils.getInstance(this);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // mModuleInfo is read on the line above so the presenter gets the real module; moving this
        // line earlier would hand it null.
        mRMBtnEditPresenter = new RMBtnEditPresenter(this, getHelper(), HomePageActivity.mBlFamilyInfo, mModuleInfo, this);
        // The button the caller wants learned; it is returned untouched alongside the code in the
        // non-off mode.
        mBtnInfo = (BLRmButtonInfo) getIntent().getSerializableExtra("INTENT_DATA");
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mBtnAdd = (Button) findViewById(R.id.btn_add);
        mTip = (TextView) findViewById(R.id.tv_tip);
        mImageLayout = (ImageView) findViewById(R.id.image_layout);
    }

    private void initView(){
        setTitle(getString(R.string.str_ac_custom_study_title));
        setBackWhiteVisible();
        // The ready-state tip depends on the mode; changToStudyView swaps in a different pair of
        // tips once learning starts.
        mTip.setText(getString(mIsStudyOffBtn ? R.string.str_ac_custom_study_open_tip :R.string.str_ac_custom_study_close_tip));
    }

    private void setListener() {
        mBtnAdd.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Switching views first hides the add button, so a second tap cannot start another
                // learning session.
                changToStudyView();
                // These callbacks match the ones in restartStudy line for line, so a change to one
                // must be copied to the other.
                mRmStudyUtils.irStudyUnShowProgress(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
                    @Override
                    public void end(String code) {
                        if(mIsStudyOffBtn){
                            saveOffBtn(code);
                        }else{
                            Intent intent = new Intent();
                            // False in the result tells the caller it carries INTENT_CODE and
                            // INTENT_DATA; the save path returns true with no code.
                            intent.putExtra("INTENT_TYPE", false);
                            intent.putExtra("INTENT_CODE", code);
                            intent.putExtra("INTENT_DATA", mBtnInfo);
                            RmAcCustomStudyActivity.this.setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void fail() {
                        // A failure that arrives after the screen started finishing is dropped
                        // instead of opening a dialog on a closing activity.
                        if(isFinishing()){
                            return;
                        }
                        // Only the positive button is overridden, and it retries; this listener
                        // adds no other handling.
                        BLAlert.showDilog(RmAcCustomStudyActivity.this, getString(R.string.str_common_hint), getString(R.string.str_ac_custom_remote_study_fail_tip), getString(R.string.str_common_try_again),getString(R.string.str_cancel_match),new BLDialogOnClickListener(){
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                restartStudy();
                            }
                        });
                    }
                });
            }
        });
        // The offline dialog offers the same retry as a learning failure; coming back online needs
        // no action here.
        BLDevOfflineManager.getInstance(this).setOnStateChangeListener(new BLDevOfflineManager.DevStateChangeListener() {
            @Override
            public void onDevOffline() {
                BLAlert.showDilog(RmAcCustomStudyActivity.this, getString(R.string.str_common_hint), getString(R.string.tip_dev_offline), getString(R.string.str_common_try_again),getString(R.string.str_cancel_match),new BLDialogOnClickListener(){
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        restartStudy();
                    }
                });
            }

            @Override
            public void onDevOnline() {

            }
        });
    }

    /**
     * Each failed attempt can lead back here through the dialog, so retries continue for as long
     * as the user picks try again.
     */
    private void restartStudy(){
        mRmStudyUtils.irStudyUnShowProgress(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
            @Override
            public void end(String code) {
                if(mIsStudyOffBtn){
                    saveOffBtn(code);
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_TYPE", false);
                    intent.putExtra("INTENT_CODE", code);
                    intent.putExtra("INTENT_DATA", mBtnInfo);
                    RmAcCustomStudyActivity.this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void fail() {
                if(isFinishing()){
                    return;
                }
                BLAlert.showDilog(RmAcCustomStudyActivity.this, getString(R.string.str_common_hint), getString(R.string.str_ac_custom_remote_study_fail_tip), getString(R.string.str_common_try_again),getString(R.string.str_cancel_match),new BLDialogOnClickListener(){
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        restartStudy();
                    }
                });
            }
        });
    }

    private void saveOffBtn(String code){
        // The first call builds the "off" button for this module; later calls keep its name and
        // module id and only swap the code.
        if(mOffBtnInfo == null){
            mOffBtnInfo = new BLRmButtonInfo();
            mOffBtnInfo.setFunction("off");
            mOffBtnInfo.setName(getString(R.string.str_rm_ac_sleep_off));
            mOffBtnInfo.setModuleId(mModuleInfo.getModuleId());
        }

        BLRmButtonCodeInfo infoCode = new BLRmButtonCodeInfo();
        infoCode.setCode(code);
        // Clearing before adding leaves exactly one code, the newest, so a retry replaces the old
        // code instead of appending.
        mOffBtnInfo.getCodeList().clear();
        mOffBtnInfo.getCodeList().add(infoCode);
        // The outcome arrives through start and end on this activity, not as a return value.
        mRMBtnEditPresenter.editRMModuleBtn(mOffBtnInfo);
    }

    private void changToStudyView(){
        mImageLayout.setImageResource(R.drawable.ac_rustom_study_icon);
        setTitle(getString(R.string.str_remote_control_study));
        mTip.setText(getString(mIsStudyOffBtn ? R.string.str_ac_custom_remote_study_close_tip :R.string.str_ac_custom_remote_study_open_tip));
        mBtnAdd.setVisibility(View.GONE);
    }

    @Override
    public void start() {
        // The null check keeps a repeated start from stacking a second dialog.
        if (mProgressDialog == null) {
            mProgressDialog = BLProgressDialog.createDialog(this, null);
            mProgressDialog.show();
        }
    }

    @Override
    public void end(List<BLRmButtonInfo> codeList, FamilyEditResult result) {
        // end relies on start having created the dialog first.
        mProgressDialog.dismiss();
        mProgressDialog = null;
        // Only a non-null result with error 0 counts as success; otherwise the dialog just closes
        // and the screen stays open without a retry prompt.
        if(result!= null && result.getError() == 0){
            Intent intent = new Intent();
            intent.putExtra("INTENT_TYPE", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
