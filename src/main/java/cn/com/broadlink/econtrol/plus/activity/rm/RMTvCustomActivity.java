/*
 * Shows a module's custom remote-control buttons in a draggable grid and lets the user send a
 * button's code, learn a new button, and edit, reorder or delete buttons. The list mBtnList is
 * shared by the grid adapter, the click handlers and the save task. queryDBBtnList fills it from
 * the local database at start, after an edit screen returns with request code 6, and when edit
 * mode is cancelled. Learning runs from intoStudyRmBtn to a test dialog whose SendStudyCodeTask
 * sends the learned code and, once the user confirms the device reacted, opens the edit screen
 * with that code. In edit mode, deletions are only collected. SaveBtnTask uploads the full module
 * content, and only on a successful reply writes the new version and the button changes to the
 * database and leaves edit mode.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.adapter.RmCustomBtnAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.DragGridView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * mModuleInfo, mDeviceInfo, getHelper, sendIRCode and addRightBtn are not declared here and are
 * used throughout, so they come from RMBaseActivity.
 */
public class RMTvCustomActivity extends RMBaseActivity {

    private RmStudyUtils mRmStudyUtils;

    private DragGridView mCustomView;

    /**
     * The adapter is built on this same list object, so changes made here appear in the grid once
     * notifyDataSetChanged is called.
     */
    private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();
    /**
     * Holds buttons removed during the current edit session. Their database rows are deleted only
     * after a successful save. The list is cleared on entering edit mode and after saving.
     */
    private List<BLRmButtonInfo> mDeleteBtnList = new ArrayList<BLRmButtonInfo>();

    private RmCustomBtnAdapter mCustomBtnAdapter;

    private BLFamilyInfo mFamilyInfo;

    private Button mRightEditBtn;

    /**
     * While true, item clicks open the edit screen instead of sending codes, and the right button
     * saves instead of entering edit mode.
     */
    private boolean mInEditBtn = false;

    /**
     * Kept in a field so that onDestroy can dismiss it if it is still showing.
     */
    private BLProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_drag_gridview_layout);

        mRmStudyUtils = RmStudyUtils.getInstance(this);
        // The family comes from the home page's static field. Its id and version go into the save
        // request, and its version is replaced after a successful save.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;

        // Order matters: initView creates the adapter that setListener registers on, and
        // setListener creates the right button that existEdit sets.
        findView();
        initView();
        setListener();

        // Runs last, when the adapter exists to be notified.
        queryDBBtnList();
    }

    private void findView() {
        mCustomView = (DragGridView) findViewById(R.id.module_gridview);
    }

    private void setListener() {

        mCustomView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the list size is the cell after the last button, and outside
                // edit mode it starts learning. For example, with 4 buttons, position 4 learns and
                // positions 0 to 3 send a code.
                if (position == mBtnList.size() && !mInEditBtn) {
                    intoStudyRmBtn();
                } else {
                    if (!mInEditBtn) {
                        sendCode(mBtnList.get(position));
                    } else if (mInEditBtn) {
                        Intent intent = new Intent();
                        intent.setClass(RMTvCustomActivity.this, RmCustomBtnEditActivity.class);
                        intent.putExtra("INTENT_MODULE", mModuleInfo);
                        intent.putExtra("INTENT_OBJECT", mBtnList.get(position));
                        // Request code 6 makes onActivityResult reload the list when the edit
                        // screen returns RESULT_OK.
                        startActivityForResult(intent, 6);
                    }

                }
            }
        });

        mCustomBtnAdapter.setOnItemDeleteLister(new RmCustomBtnAdapter.OnItemDeleteLister() {
            @Override
            public void item(BLRmButtonInfo buttonInfo) {
                // The removal is only in memory. The row stays in the database until SaveBtnTask
                // succeeds, and pressing back reloads it.
                mDeleteBtnList.add(buttonInfo);
                mBtnList.remove(buttonInfo);
            }
        });

        mRightEditBtn = addRightBtn(R.string.str_common_edit, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mInEditBtn) {
                    // In edit mode this button saves, and edit mode is left only when the save
                    // succeeds.
                    new SaveBtnTask().execute();
                } else {
                    intoEditBtn();
                }
            }
        });

        // Starts in view mode. This also sets the button label, so it must come after addRightBtn.
        existEdit();
    }

    /**
     * 退出编辑状态
     */
    private void existEdit() {
        mInEditBtn = false;
        mCustomBtnAdapter.enableEdit(mInEditBtn);
        // Both drag modes are turned off, so the grid cannot be rearranged outside edit mode.
        mCustomView.setLastBtDragEnable(false);
        mCustomView.setLongDragEnable(false);
        mRightEditBtn.setText(R.string.str_common_edit);
    }

    /**
     * 进入编辑状态
     */
    private void intoEditBtn() {
        // Drops removals left from an earlier cancelled session, so that only this session's
        // removals are saved.
        mDeleteBtnList.clear();
        mInEditBtn = true;
        mCustomBtnAdapter.enableEdit(mInEditBtn);
        mCustomView.setLongDragEnable(true);
        mCustomView.setLastBtDragEnable(true);
        mRightEditBtn.setText(R.string.str_common_save);
    }

    private void initView() {
        setTitle(mModuleInfo.getName());

        mCustomView.setAutoExitDrag(true);
        // The column count is BLSettings.P_WIDTH divided by 100 dp in pixels, using integer
        // division. For example, 1080 with 100 dp equal to 300 px gives 3 columns.
        mCustomView.setNumColumns(BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 100));
        mCustomBtnAdapter = new RmCustomBtnAdapter(this, mBtnList);
        mCustomView.setAdapter(mCustomBtnAdapter);

    }

    /**
     * 进行学习状态
     */
    private void intoStudyRmBtn() {
        // The listener's end callback receives the learned code, which is passed on to the test
        // dialog.
        mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {

            @Override
            public void end(String code) {
                testStduyCode(code);
            }
        });
    }

    private void testStduyCode(final String irDa) {

        View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);

        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);

        final Button testBtn = (Button) view.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The learned code is the task's only parameter, and the task runs on the
                // application's executor.
                new SendStudyCodeTask(alertDialog, testBtn).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both ways into the edit screen use code 6, so any successful return reloads the buttons.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            queryDBBtnList();
        }
    }

    private void queryDBBtnList() {
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            // Fetches only this module's custom buttons. The list is refilled in place because the
            // adapter holds a reference to it.
            List<BLRmButtonInfo> modeList = blRmButtonInfoDao.queryCustomBtnlistWithCode(mModuleInfo.getModuleId());
            mBtnList.clear();
            mBtnList.addAll(modeList);
            mCustomBtnAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void sendCode(BLRmButtonInfo buttonInfo) {
        sendIRCode(buttonInfo);
    }

    /**
     * Builds the JSON saved as the module content: the module's non-custom buttons from the
     * database, followed by the custom buttons in their current grid order. It returns null on a
     * database error, and SaveBtnTask then stops without sending a request.
     */
    private String contentCodeStr() {
        List<BLRmButtonInfo> sendList = new ArrayList<BLRmButtonInfo>();
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonInfo> modeList = blRmButtonInfoDao.queryUnCustomBtnlistWithCode(mModuleInfo.getModuleId());
            sendList.addAll(modeList);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        sendList.addAll(mBtnList);
        return JSON.toJSONString(sendList);
    }

    @Override
    protected String[] titleMenu() {
        // There are no title menu entries, so onMoreMenuItemClick has nothing to handle.
        return new String[0];
    }

    @Override
    protected void onMoreMenuItemClick(int position) {

    }

    @Override
    protected boolean showVoiceBtn() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back in edit mode cancels the edit. It leaves edit mode and reloads from the database,
        // which restores removed and reordered buttons.
        if (mInEditBtn) {
            existEdit();
            queryDBBtnList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtnList.clear();
        mBtnList = null;
        // Stops a save dialog that is still showing from outliving the activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 发送测试学习的编码任务
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        private AlertDialog alertDialog;
        private String mIrDa;
        private Button testBtn;

        public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testBtn.setText(R.string.str_devices_testing);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            BLStdControlResult result = null;
            // The code is stored in mIrDa so that onPostExecute can pass it to the edit screen.
            mIrDa = params[0];
            BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(mIrDa);
            // Makes up to three attempts and returns the first result that succeeds. A null return
            // means every attempt failed or returned nothing.
            int count = 3;
            for (int i = 0; i < count ; i++) {
                result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, param);
                if (result != null && result.succeed()) {
                    return result;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            alertDialog.dismiss();
            // doInBackground returns either null or a succeeded result, so these two branches
            // cover every outcome.
            if (result == null) {
                BLCommonUtils.toastShow(RMTvCustomActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {
                // Asks whether the device reacted. Yes opens the edit screen with the learned
                // code, and no starts learning again.
                BLAlert.showDilog(RMTvCustomActivity.this, null, getString(R.string.str_devices_button_any_reaction), getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        Intent intent = new Intent();
                        intent.setClass(RMTvCustomActivity.this, RmCustomBtnEditActivity.class);
                        intent.putExtra("INTENT_MODULE", mModuleInfo);
                        intent.putExtra("INTENT_CODE", mIrDa);
                        startActivityForResult(intent, 6);
                    }

                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();
                        intoStudyRmBtn();
                    }
                });
            }
        }
    }

    /**
     * 保存编辑的编码
     */
    private class SaveBtnTask extends AsyncTask<Void, Void, FamilyEditResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the field so that onDestroy can dismiss it.
            mProgressDialog = BLProgressDialog.createDialog(RMTvCustomActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            FamilyEditResult result = null;
            // A server timestamp and key are needed first. If the call fails or reports a nonzero
            // error, the task returns null and nothing changes.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMTvCustomActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                String content = contentCodeStr();
                if (content == null) {
                    return null;
                }
                // The request carries the full module description plus one device entry whose
                // content is the button JSON.
                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                createModuleParam.setVersion(mFamilyInfo.getVersion());
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());
                moduleInfo.setExtend(mModuleInfo.getExtend());
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mModuleInfo.getDid());
                moduleContent.setContent(content);
                moduleInfo.getModuledev().add(moduleContent);
                createModuleParam.setModuleinfo(moduleInfo);

                String parmaJson = JSON.toJSONString(createModuleParam);
                // The body is AES-encrypted with the key from the timestamp reply, while the
                // signature below uses the plain JSON.
                byte[] post = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), parmaJson);

                // The signature is the MD5 of the JSON, a fixed string, the timestamp and the user
                // id, joined in that order. It is sent in the header along with the timestamp.
                String md5 = BLEncryptUtils.MD5String(parmaJson + "YOUR_MD5_SIGN_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId());

                UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(), md5);
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setFamilyid(mFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(RMTvCustomActivity.this);
                // Posts to the edit-module URL for this family and parses the reply as a
                // FamilyEditResult.
                result = accesser.execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), head, post, FamilyEditResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // When finishing, onDestroy dismisses the dialog.
            if (isFinishing()) {
                return;
            }
            // Only a reply with error 0 updates local data. Otherwise edit mode and the in-memory
            // changes remain, so the user can save again or press back to discard them.
            if (result != null && result.getError() == 0) {
                // Stores the server's new version so that the next request carries it.
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);

                updateBtnList();
                mCustomBtnAdapter.notifyDataSetChanged();
            }
            // Dismissed whether or not the save succeeded.
            mProgressDialog.dismiss();
        }

        /**
         * Writes every current button, then deletes the removed ones, and only then leaves edit
         * mode. A database error skips the rest, so edit mode stays on and the deletion list is
         * kept.
         */
        private void updateBtnList() {
            try {
                BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
                //新建保存
                buttonInfoDao.createOrUpdate(mBtnList);
                //删除
                buttonInfoDao.deleteBtnList(mDeleteBtnList);
                mDeleteBtnList.clear();
                existEdit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
