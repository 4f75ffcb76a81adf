/*
 * Lets the user re-learn individual buttons of a stored remote module, check each new code on the
 * device, and then save the changes to the family server and the local database. On startup the
 * button list is loaded from the database, and the learning mode is chosen from the device profile
 * and the stored codes. Tapping a row's learn button calls intoStudyRmBtn, which runs IR or RF
 * learning or opens a selector or matching screen. A learned code goes to a test dialog, and only
 * codes the user confirms are written into mBtnList and recorded in mAmendBtnMap. Saving with at
 * least one amended button uploads the whole list through EditStbChannelTask; otherwise it just
 * goes back.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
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
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 标准遥控修正
 */
public class RmCustomAmendActivity extends TitleActivity {

    /**
     * Module passed in under "INTENT_MODEL"; its did and module id drive every device, database
     * and server lookup here.
     */
    private BLModuleInfo mModuleInfo;

    private BLDeviceInfo mDeviceInfo;

    private BLFamilyInfo mFamilyInfo;

    /**
     * 已修正的遥控键
     */
    private Map<Long, BLRmButtonInfo> mAmendBtnMap = new HashMap<Long, BLRmButtonInfo>();

    /**
     * Backing list of the adapter. Confirmed amendments replace code lists in these same objects,
     * so the upload and the database write see them.
     */
    private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();

    private BtnAmendAdapter mBtnAmendAdapter;

    private ListView mBtnListView;

    private RmStudyUtils mRmStudyUtils;

    /**
     * Learning mode: 0 runs IR learning, 1 runs RF learning (only after a successful match), 2
     * asks the user to choose a type, and -1 means not yet known.
     */
    private int mRMType = -1;

    private final int REQUEST_SELECT_REMOTE_TYPE = 1001;
    private final int REQUEST_RF_MATCH           = 1002;

    /**
     * 当前状态是否是射频匹配成功
     */
    private boolean mRFMatchSuccess = false;
    /**
     * 当前选中的遥控按钮位置
     */
    private int     mSelectPosition = -1;

    /**
     * Creates the adapter before queryBtnList because that method notifies it. mDeviceInfo must be
     * resolved before setRmStudyType reads its pid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setBackWhiteVisible();
        mRmStudyUtils = RmStudyUtils.getInstance(this);
        mModuleInfo = (BLModuleInfo) this.getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        findView();
        setListener();
        setTitle(mModuleInfo.getName());
        mBtnListView.setDivider(null);
        mBtnListView.setDividerHeight(1);
        mBtnAmendAdapter = new BtnAmendAdapter(this, mBtnList);
        mBtnListView.setAdapter(mBtnAmendAdapter);
        queryBtnList();
        setRmStudyType();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The type selector returns the chosen mode. Choosing 1 also sets mRFMatchSuccess, so
        // intoStudyRmBtn goes straight to rfStudy for the row stored in mSelectPosition instead of
        // opening the matching screen.
        if (requestCode == REQUEST_SELECT_REMOTE_TYPE && resultCode == Activity.RESULT_OK) {
            mRMType = data.getIntExtra("INTENT_TYPE", -1);
            if (mRMType == 1) {
                mRFMatchSuccess = true;
            }
            intoStudyRmBtn(mSelectPosition);
        }else if(requestCode == REQUEST_RF_MATCH && resultCode == Activity.RESULT_OK){
            // A successful RF match fixes the mode to 1 and lets the pending row start RF
            // learning.
            mRMType = 1;
            mRFMatchSuccess = true;
            intoStudyRmBtn(mSelectPosition);
        }
    }

    private void findView() {
        mBtnListView = (ListView) findViewById(R.id.listview);
    }


    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, this.getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Uploading happens only when at least one button was confirmed. With no changes,
                // save acts as back.
                if (!mAmendBtnMap.isEmpty()) {
                    new EditStbChannelTask().execute();
                } else {
                    back();
                }
            }
        });
    }

    /**
     * When the profile has both "irdastudy" and "rfscan", the mode comes from the first stored
     * code of the first button that has one. If none exists or the query fails, the mode becomes 2
     * so the user picks a type. A profile with only one of the keywords fixes the mode, and an
     * empty profile leaves it at -1.
     */
    private void setRmStudyType() {
        String profile = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
        if (!TextUtils.isEmpty(profile)) {
            if (profile.contains("irdastudy") && profile.contains("rfscan")) {
                try {
                    List<BLRmButtonInfo> btnList = new BLRmButtonInfoDao(getHelper()).queryBtnlist(mModuleInfo.getModuleId());
                    if (btnList != null && btnList.size() > 0) {
                        BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
                        for (BLRmButtonInfo btnInfo : btnList) {
                            List<BLRmButtonCodeInfo> buttonCodeInfoList = rmButtonCodeInfoDao.queryCodeListbyBtnId(btnInfo.getButtonId());
                            if (null != buttonCodeInfoList && buttonCodeInfoList.size() > 0) {
                                BLRmButtonCodeInfo buttonCodeInfo = buttonCodeInfoList.get(0);
                                // The first two characters of the code are read as a hex byte. For
                                // example, "26" gives 38, which lies in 30..60, so the mode is 0.
                                // "b2" gives 178, so the mode is 1.
                                int header = Integer.parseInt(buttonCodeInfo.getCode().substring(0, 2), 16);
                                if (header >= 30 && header <= 60) {
                                    mRMType = 0;
                                } else {
                                    mRMType = 1;
                                }
                                // Returns on the first button that has a code, which skips the
                                // fallback to mode 2 below.
                                return;
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mRMType = 2;
            } else if (profile.contains("irdastudy")) {
                mRMType = 0;
            } else if (profile.contains("rfscan")) {
                mRMType = 1;
            }
        }
    }

    /**
     * Writes the in-memory list, including replaced code lists, back to the database. Errors are
     * only printed.
     */
    private void updateDBBtnList() {
        try {
            new BLRmButtonInfoDao(getHelper()).createOrUpdateBtnListWithCode(mBtnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list contents in place rather than reassigning it, because the adapter holds
     * this same list object.
     */
    private void queryBtnList() {
        try {
            List<BLRmButtonInfo> btnlist = new BLRmButtonInfoDao(getHelper()).queryBtnlistWithCode(mModuleInfo.getModuleId());
            mBtnList.clear();
            mBtnList.addAll(btnlist);
            mBtnAmendAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 进入学习遥控按钮，根据遥控类型进入对应的学习界面
     */
    private void intoStudyRmBtn(final int position) {
        // Remembered so onActivityResult can resume learning for the same row after the selector
        // or matching screen returns.
        mSelectPosition = position;
        if (mRMType == 2) {
            Intent intent = new Intent(this, RMDevRemoteTypeSelectActivity.class);
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            startActivityForResult(intent, REQUEST_SELECT_REMOTE_TYPE);
        } else if (mRMType == 0) {
            // Each learned code goes to the test dialog with the row position captured here.
            mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
                @Override
                public void end(String irDa) {
                    testStduyCode(position, irDa);
                }
            });
        } else if (mRMType == 1 && mRFMatchSuccess) {
            // Clears the flag before starting. A later learn request with mode 1 therefore goes
            // through the matching screen again unless a new match or selection sets it.
            mRFMatchSuccess = false;
            mRmStudyUtils.rfStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
                @Override
                public void end(String irDa) {
                    testStduyCode(position, irDa);
                }

                /**
                 * 射频扫描失败时，进入射频匹配界面
                 */
                @Override
                public void rfScanStudyFail() {
                    // Returns through REQUEST_RF_MATCH, which restarts learning for
                    // mSelectPosition on success.
                    Intent intent = new Intent(RmCustomAmendActivity.this, RMDevRFRemoteMatchActivity.class);
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    startActivityForResult(intent, REQUEST_RF_MATCH);
                }
            });
        } else {
            // Covers mode 1 without a prior match and mode -1. Both open the RF matching screen
            // first.
            Intent intent = new Intent(this, RMDevRFRemoteMatchActivity.class);
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            startActivityForResult(intent, REQUEST_RF_MATCH);
        }
    }

    /**
     * 遥控按钮学习完成时，进入手机是否响应
     *
     * @param irDa 学习完的红外
     */
    private void testStduyCode(final int position, final String irDa) {
        // Only the test button is wired here. Confirming or rejecting the code happens after the
        // test send in SendStudyCodeTask.
        View contentView = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(RmCustomAmendActivity.this, contentView, null, null, null);

        final Button testBtn = (Button) contentView.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Runs on the app's shared executor and passes the learned code as the task's
                // single parameter.
                new SendStudyCodeTask(alertDialog, testBtn, position).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
            }
        });
    }

    /**
     * Uploads the full module, with every button and code in mBtnList, as an edit on the family
     * server. If the upload succeeds, it stores the new family version, saves the list locally and
     * closes the screen.
     */
    private class EditStbChannelTask extends AsyncTask<Void, Void, FamilyEditResult> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmCustomAmendActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            // A timestamp and key are required first. Without a result that has error 0, nothing
            // is sent and null is returned.
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(RmCustomAmendActivity.this);
            FamilyEditResult result = null;
            if (timestamp != null && timestamp.getError() == 0) {
                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the locally known family version along with the edit.
                param.setVersion(mFamilyInfo.getVersion());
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
                // The module content is the whole button list serialized as JSON, not just the
                // amended buttons.
                moduleContent.setContent(JSON.toJSONString(mBtnList));

                moduleInfo.getModuledev().add(moduleContent);

                param.setModuleinfo(moduleInfo);
                String jsonData = JSON.toJSONString(param);
                // The request body is the JSON encrypted with AES using the key from the timestamp
                // response.
                byte[] data = BLEncryptUtils.aesNoPadding(timestamp.getKey(), jsonData);

                // The signature is the MD5 of the plain JSON joined with a fixed string, the
                // timestamp and the user id. It goes in the header with the session, user id and
                // family id.
                String signStr = jsonData + "SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId();
                UserHeadParam userHead = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(signStr));
                userHead.setLoginsession(AppContents.getUserInfo().getSession());
                userHead.setUserid(AppContents.getUserInfo().getUserId());
                userHead.setFamilyid(mFamilyInfo.getFamilyId());
                result = new FamilyHttpPostAccesser(RmCustomAmendActivity.this).execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), userHead, data, FamilyEditResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // Skips UI work if the activity is already closing.
            if (isFinishing())
                return;
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // On success, the version returned by the server replaces the cached family
                // version before the family and button list are saved. On failure, the screen
                // stays open and the amendments remain only in memory.
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);

                updateDBBtnList();

                back();
            }
        }
    }

    /**
     * Sends a learned code to the device to test it, then asks the user whether the appliance
     * reacted.
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {
        private AlertDialog alertDialog;
        private Button      testBtn;
        private int         position;
        private String      mIrDa;

        public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn, int position) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testBtn.setText(R.string.str_devices_testing);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            // Kept on the task so the confirmation callback can store exactly the code that was
            // tested.
            mIrDa = params[0];
            BLStdControlResult res = null;
            BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(mIrDa);
            // Tries up to three times and returns the first successful result. If all three fail,
            // it returns null.
            for (int i = 0; i < 3; i++) {
                res = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, controlParam);
                if (res != null && res.succeed()) {
                    return res;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // Closes the test dialog before showing either the error toast or the reaction
            // question.
            alertDialog.dismiss();
            if (result == null) {
                BLCommonUtils.toastShow(RmCustomAmendActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {
                BLAlert.showDilog(RmCustomAmendActivity.this, null, getString(R.string.str_devices_button_any_reaction), getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Confirming marks the button as amended by its id and replaces all of its
                        // codes with the one tested code. A repeat confirmation on the same button
                        // overwrites the earlier entry.
                        BLRmButtonInfo btnInfo = mBtnList.get(position);
                        mAmendBtnMap.put(btnInfo.getButtonId(), btnInfo);
                        btnInfo.getCodeList().clear();
                        BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
                        codeInfo.setCode(mIrDa);
                        btnInfo.getCodeList().add(codeInfo);

                        mBtnAmendAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();
                        // A no answer restarts learning for the same row, using the current mode.
                        intoStudyRmBtn(position);
                    }

                });
            }
        }
    }

    /**
     * Shows each button with its icon and name. Rows whose button id is in mAmendBtnMap show the
     * learned-successfully state, and the rest show learn-again.
     */
    private class BtnAmendAdapter extends ArrayAdapter<BLRmButtonInfo> {
        private BLImageLoaderUtils mImageLoaderUtils;

        public BtnAmendAdapter(Context context, List<BLRmButtonInfo> objects) {
            // Passes a zero layout and text id because getView inflates its own row layout.
            super(context, 0, 0, objects);
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_btn_item_amend_layout, null);

                holder.btnIconView = (ImageView) convertView.findViewById(R.id.btn_icon_view);
                holder.btnNameView = (TextView) convertView.findViewById(R.id.btn_name_view);
                holder.stateLayout = (LinearLayout) convertView.findViewById(R.id.state_layout);
                holder.studyBtn = (Button) convertView.findViewById(R.id.btn_study);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            mImageLoaderUtils.displayImage(getItem(position).getBackgroud(), holder.btnIconView, null);
            holder.btnNameView.setText(getItem(position).getName());
            // The state is recomputed on every bind because recycled views keep the colours and
            // text from their previous row.
            if (mAmendBtnMap.containsKey(getItem(position).getButtonId())) {
                holder.stateLayout.setBackgroundColor(RmCustomAmendActivity.this.getResources().getColor(R.color.bl_rm_study_color));
                holder.studyBtn.setText(R.string.str_devices_learn_successfully);
                holder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);

            } else {
                holder.stateLayout.setBackgroundColor(RmCustomAmendActivity.this.getResources().getColor(R.color.gray));
                holder.studyBtn.setText(R.string.str_devices_learn_again);
                holder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);

            }
            // The listener is set again on each bind so a recycled row starts learning for its
            // current position, not an old one.
            holder.studyBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    intoStudyRmBtn(position);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            ImageView  btnIconView;
            TextView   btnNameView;
            LinearLayout stateLayout;
            Button     studyBtn;
        }
    }

}
