/*
 * Shows a user-defined remote's buttons from the local database in a draggable grid, sends a
 * button's code on tap, and offers an edit mode for reordering, deleting and renaming buttons.
 * onCreate loads the buttons for the current module id and wires an adapter whose delete callback
 * moves items from mBtnList into mDeleteBtnList. Tapping the extra cell after the last button
 * starts learning a new button. Depending on the device profile, that path goes through a type
 * picker, an icon picker and, for RF, a match screen before the study guide. Saving runs
 * SaveBtnTask, which posts the whole button list as the module content to the family server. On
 * success it stores the returned family version, writes the list and deletions to the database and
 * leaves edit mode.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.adapter.RmCustomBtnAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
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
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.DragGridView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义遥控器页面
 */
public class RmCustomActivity extends RMBaseActivity {

    /**
     * 按键集合
     */
    private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();

    /**
     * 遥控器按钮列表
     */
    private DragGridView mChannelGridView;

    /**
     * 按键 适配器
     */
    private RmCustomBtnAdapter mBtnAdapter;

    /**
     * 设备profile
     */
    private String mProfileInfo;

    /**
     * 记忆选择的类型
     */
    private int mRmChooseType;
    
    /**
     * Family taken from HomePageActivity at creation; its id and version go into the save request,
     * and its version is replaced by the server's after a successful save.
     */
    private BLFamilyInfo mFamilyInfo;

    /**
     * Title bar save button created in setListener; existEditBtn hides it and intoEditBtn shows
     * it.
     */
    private Button mSaveBtn;

    /**
     * Buttons removed through the adapter's delete callback during edit mode; cleared on entering
     * edit mode and deleted from the database only after a successful save, so backing out of edit
     * mode leaves those rows in place.
     */
    private List<BLRmButtonInfo> mDeleteBtnList = new ArrayList<BLRmButtonInfo>();

    /**
     * Request code for the learning type picker, used when the profile supports both infrared
     * study and RF scan.
     */
    private static final int REQUEST_TYPE_SELECT = 0x3E9;

    /**
     * Request code for the RF match screen, opened after an icon is chosen on the RF path.
     */
    private static final int REQUEST_RF_MATCH = 0x3EA;

    /**
     * Request code for the icon picker; the three codes differ so onActivityResult can tell the
     * returning screens apart.
     */
    private static final int EDIT_ICON = 0x04;

    /**
     * True while edit mode is on; decides what a grid tap does, what onResume reloads and what
     * back does.
     */
    private boolean mInEditBtn = false;

    /**
     * 记忆红外遥控器图片地址
     */
    private String mIconPath;

    /**
     * Kept in a field so onDestroy can dismiss it if the activity goes away while SaveBtnTask
     * runs.
     */
    private BLProgressDialog mProgressDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_drag_gridview_layout);
        // Read before the views are set up because SaveBtnTask later needs its id and version.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        // Order matters: the views must exist before initView, and initView must create
        // mBtnAdapter before setListener registers the delete callback on it.
        findView();
        initData();
        initView();
        setListener();
        queryBtnList();
    }

    /**
     * 获取布局组件
     * 
     */
    private void findView() {
        mChannelGridView = (DragGridView) findViewById(R.id.module_gridview);
    }

    /**
     * 初始化监听器
     * 
     */
    private void setListener() {
        mChannelGridView.setOnSingleItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {

                // The grid shows one cell beyond the buttons, so a position equal to the list size
                // is that extra cell; e.g. with 3 buttons, positions 0 to 2 are buttons and 3 is
                // the add cell.
                if (position == mBtnList.size() && !mInEditBtn) {

                    // 判断是否具有习得功能
                    intoStudyRmBtn();
                } else if (!mInEditBtn) {

                    // Outside edit mode a tap on a button sends that button's stored code.
                    sendIRCode(mBtnList.get(position));
                } else if (mInEditBtn) {

                    // In edit mode a tap opens the button edit screen with the module and the
                    // button; what that screen stores is merged back by refreshEditedBtns in
                    // onResume.
                    Intent intent = new Intent();
                    intent.setClass(RmCustomActivity.this, RmCustomBtnEditActivity.class);
                    intent.putExtra("INTENT_MODULE", mModuleInfo);
                    intent.putExtra("INTENT_OBJECT", mBtnList.get(position));
                    startActivity(intent);
                }
            }
        });

        // The returned button is kept so the edit mode methods can show and hide it.
        mSaveBtn = addRightBtn(getResources().getString(R.string.str_common_save), new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                
                // Each tap starts a new task with its own progress dialog.
                new SaveBtnTask().execute();
            }
        });

        // 列表删除监听
        mBtnAdapter.setOnItemDeleteLister(new RmCustomBtnAdapter.OnItemDeleteLister() {

            @Override
            public void item(BLRmButtonInfo item) {

                // Recorded for deletion on save and removed from the shown list; the database row
                // stays until the save succeeds.
                mDeleteBtnList.add(item);
                mBtnList.remove(item);
            }
        });

        // Starts in normal mode, which hides the save button just added.
        existEditBtn();
    }

    /**
     * 进入模块编辑模式
     * 
     */
    private void intoEditBtn() {

        // Drops deletions left over from an earlier edit session that was backed out of.
        mDeleteBtnList.clear();
        mInEditBtn = true;
        mBtnAdapter.enableEdit(mInEditBtn);
        mChannelGridView.setLongDragEnable(true);
        mChannelGridView.setLastBtDragEnable(true);
        if (mSaveBtn != null) {

            mSaveBtn.setVisibility(View.VISIBLE);
        }

        // The title menu and the save button are shown one at a time: menu outside edit mode, save
        // inside it.
        if (mBtnTitleMenu != null) {
            
            mBtnTitleMenu.setVisibility(View.GONE);
        }
    }

    /**
     * 退出模块编辑模式
     * 
     */
    private void existEditBtn() {

        mInEditBtn = false;
        mBtnAdapter.enableEdit(mInEditBtn);
        mChannelGridView.existDrag(0);
        mChannelGridView.setLastBtDragEnable(false);
        mChannelGridView.setLongDragEnable(false);
        if (mSaveBtn != null) {

            mSaveBtn.setVisibility(View.GONE);
        }

        if (mBtnTitleMenu != null) {
            
            mBtnTitleMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化视图
     * 
     */
    private void initView() {

        mChannelGridView.setAutoExitDrag(true);
        // As many columns as fit at 102 dp each: if P_WIDTH is 1080 and dip2px returns 306,
        // integer division gives 3 columns.
        mChannelGridView.setNumColumns(BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 102.0F));

        // Created here with mBtnList, before setListener registers its delete callback.
        mBtnAdapter = new RmCustomBtnAdapter(this, mBtnList);
        mChannelGridView.setAdapter(mBtnAdapter);
    }

    /**
     * 初始化数据
     * 
     */
    private void initData() {
        // The profile text is later searched for irdastudy and rfscan; if it is empty, tapping the
        // add cell does nothing.
        mProfileInfo = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
    }

    /**
     * 标题栏菜单配置
     */
    @Override
    protected String[] titleMenu() {

        // Order must match the position checks in onMoreMenuItemClick: 0 correction, 1 edit, 2
        // properties.
        return new String[] { getString(R.string.str_devices_remote_correction),
                getString(R.string.str_common_edit), getString(R.string.str_common_properties) };
    }

    /**
     * 更多菜单选中回调
     * 
     * @param position
     *            菜单下标
     */
    @Override
    protected void onMoreMenuItemClick(int position) {
        if (position == 0) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.setClass(this, RmCustomAmendActivity.class);
            startActivity(intent);
        } else if (position == 1) {
            intoEditBtn();
        } else if (position == 2) {

            toAttributeActivity();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Outside edit mode the list is reloaded in full; in edit mode a reload would lose the
        // unsaved order and deletions, so only names and icons are merged.
        if (!mInEditBtn) {
            queryBtnList();
        } else {
            refreshEditedBtns();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a save that ends while the activity is finishing, since onPostExecute then
        // returns before its own dismiss.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * In edit mode the list keeps its order and pending deletions; only the name and icon that
     * the button edit screen stored are taken over, so saving does not send the old values.
     */
    private void refreshEditedBtns() {
        try {
            List<BLRmButtonInfo> storedList = new BLRmButtonInfoDao(getHelper())
                    .queryBtnlistWithCode(mModuleInfo.getModuleId());
            for (BLRmButtonInfo btn : mBtnList) {
                for (BLRmButtonInfo stored : storedList) {
                    // Matched by button id; a shown button with no stored match keeps its current
                    // values.
                    if (stored.getButtonId() == btn.getButtonId()) {
                        btn.setName(stored.getName());
                        btn.setBackgroud(stored.getBackgroud());
                    }
                }
            }
            mBtnAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            // On a database error the shown list is left as it was.
            e.printStackTrace();
        }
    }
    
    /**
     * 从数据库查找按键
     * 
     */
    private void queryBtnList() {
        try {
            List<BLRmButtonInfo> queryBtnlistWithCode = new BLRmButtonInfoDao(getHelper())
                    .queryBtnlistWithCode(mModuleInfo.getModuleId());
            // Replaces the contents instead of the list, keeping the same instance that was passed
            // to the adapter.
            mBtnList.clear();
            mBtnList.addAll(queryBtnlistWithCode);
            mBtnAdapter.notifyDataSetChanged();
            
            if (mBtnTitleMenu != null) {
                
                mSaveBtn.setVisibility(View.GONE);
            }

            if (mBtnTitleMenu != null) {
                
                mBtnTitleMenu.setVisibility(View.VISIBLE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 跳转习得按键
     * 
     */
    private void intoStudyRmBtn() {

        // Does nothing when the profile is empty or names neither capability.
        if (!TextUtils.isEmpty(mProfileInfo)) {

            Intent intent = new Intent();
            // With both capabilities the user picks the type on a separate screen, answered under
            // REQUEST_TYPE_SELECT.
            if (mProfileInfo.contains("irdastudy") && mProfileInfo.contains("rfscan")) {

                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_CLASS", RmCustomActivity.class.getName());
                intent.setClass(this, RMDevRemoteTypeSelectActivity.class);
                startActivityForResult(intent, REQUEST_TYPE_SELECT);
            } else if (mProfileInfo.contains("irdastudy")) {

                // Type 0 is infrared study: choose an icon, then the study guide.
                mRmChooseType = 0;
                toChooseIcon();
            } else if (mProfileInfo.contains("rfscan")) {

                // Type 1 is RF: choose an icon, then the RF match screen, then the study guide.
                mRmChooseType = 1;
                toChooseIcon();
            }
        }
    }

    /**
     * Reached only after an icon is chosen with type 1; its result is handled under
     * REQUEST_RF_MATCH.
     */
    private void toRFMatchPage() {
        Intent intent = new Intent(this, RMDevRFRemoteMatchActivity.class);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        startActivityForResult(intent, REQUEST_RF_MATCH);
    }

    /**
     * 跳转选择图标页面
     * 
     */
    private void toChooseIcon() {

        // The picker's result comes back under EDIT_ICON, carrying the chosen path in the
        // INTENT_PHONE extra.
        UpdateTypeBean updateType = new UpdateTypeBean();
        updateType.setUpdateCmd(2);
        updateType.setIdType(String.valueOf(2));
        Intent iImage = new Intent(this, ImageLibMainActivity.class);
        iImage.putExtra("INTENT_TITLE", getString(R.string.str_choose_fuc_icon));
        iImage.putExtra("imagelib_update_cmd", updateType);
        startActivityForResult(iImage, EDIT_ICON);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {

        if (mInEditBtn) {

            // Backing out of edit mode discards unsaved order, deletions and edits by reloading
            // the list from the database.
            existEditBtn();
            queryBtnList();
        } else {

            super.onBackPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 选择图片
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {

            // 选择图标
            mIconPath = data.getStringExtra("INTENT_PHONE");
            // The path is kept in mIconPath because the RF branch needs it again when the match
            // screen returns.
            if (mRmChooseType == 1) {
                toRFMatchPage();
            } else {
                
                Intent intent = new Intent(this, RMBtnStduyGuideActivity.class);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_TYPE", mRmChooseType);
                if (!TextUtils.isEmpty(mIconPath)) {
                    intent.putExtra("INTENT_URL", mIconPath);
                }
                startActivity(intent);
            }
        } else if (requestCode == REQUEST_TYPE_SELECT && resultCode == RESULT_OK) {

            Intent intent = new Intent(this, RMBtnStduyGuideActivity.class);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            // -1 means the picker returned no type, so mRmChooseType keeps its previous value.
            int chooseType = data.getIntExtra("INTENT_TYPE", -1);

            if (chooseType != -1) {

                mRmChooseType = chooseType;
            }

            intent.putExtra("INTENT_TYPE", mRmChooseType);

            // On this path the icon comes from the type picker's result, not from mIconPath.
            String iconPath = data.getStringExtra("INTENT_PHONE");

            if (!TextUtils.isEmpty(iconPath)) {

                intent.putExtra("INTENT_URL", iconPath);
            }

            startActivity(intent);
        } else if (requestCode == REQUEST_RF_MATCH && resultCode == RESULT_OK) {

            // Completes the RF path using the icon chosen before the match screen.
            Intent intent = new Intent(this, RMBtnStduyGuideActivity.class);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_TYPE", mRmChooseType);
            if (!TextUtils.isEmpty(mIconPath)) {
                intent.putExtra("INTENT_URL", mIconPath);
            }
            startActivity(intent);
        }
    }

    @Override
    protected boolean showVoiceBtn() {
        return false;
    }

    /**
     * Runs the save off the UI thread: fetch a timestamp and key, build and encrypt the module
     * edit request, then post it; a null result means the timestamp step failed.
     */
    private class SaveBtnTask extends AsyncTask<Void, Void, FamilyEditResult> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(RmCustomActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params0) {

            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(RmCustomActivity.this);

            // Without a valid timestamp reply no request is sent, and the null return is treated
            // as failure in onPostExecute.
            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {

                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                // The locally known family version is sent; the version in a successful reply
                // replaces it.
                param.setVersion(mFamilyInfo.getVersion());
                
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setRoomid(mRoomInfo.getRoomId());
                moduleInfo.setExtend(mModuleInfo.getExtend());
                
                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                content.setDid(mModuleInfo.getDid());
                // The button list in its current order, with edits and without deleted buttons, is
                // serialized to JSON as the module content, so the server receives the whole list
                // rather than the changes.
                content.setContent(JSON.toJSONString(mBtnList));
                moduleInfo.getModuledev().add(content);
                param.setModuleinfo(moduleInfo);
                
                String params = JSON.toJSONString(param);
                // The JSON body is encrypted with the key from the timestamp reply, and the
                // encrypted bytes are what gets posted.
                byte[] encrypt = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), params);
                // The signature is the MD5 of the body, a fixed string, the timestamp and the user
                // id joined in that order; the header carries the timestamp and this signature.
                String signStr = params + "SIGN_SALT_PLACEHOLDER" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId();
                UserHeadParam headerParam = new UserHeadParam(requestTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(signStr));
                headerParam.setLoginsession(AppContents.getUserInfo().getSession());
                headerParam.setUserid(AppContents.getUserInfo().getUserId());
                headerParam.setFamilyid(mFamilyInfo.getFamilyId());
                // Blocks this background thread until the edit module request returns.
                FamilyEditResult result = new FamilyHttpPostAccesser(RmCustomActivity.this).execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), headerParam,
                        encrypt, FamilyEditResult.class);
                
                return result;
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // When finishing, onDestroy dismisses the dialog.
            if (isFinishing()) {
                return;
            }
            // On failure edit mode stays on with the unsaved changes, so the user can save again.
            if (result != null && result.getError() == 0) {
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                // Local storage changes only after the server accepted the edit.
                updateBtnList();
                existEditBtn();
                mBtnAdapter.notifyDataSetChanged();
            }
            // Dismissed on success and failure alike.
            mProgressDialog.dismiss();
        }
        
        private void updateBtnList() {
            try {
                BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
                // Writes every shown button, then deletes the removed ones; clearing
                // mDeleteBtnList afterwards keeps them from being sent for deletion again on a
                // later save.
                btnDao.createOrUpdate(mBtnList);
                btnDao.deleteBtnList(mDeleteBtnList);
                mDeleteBtnList.clear();
            } catch (SQLException e) {
                // On a database error mDeleteBtnList keeps its entries.
                e.printStackTrace();
            }
        }
    }
}
