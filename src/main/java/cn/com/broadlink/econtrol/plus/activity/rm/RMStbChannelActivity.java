/*
 * Shows the channel buttons of a set-top-box remote module in a draggable grid and sends a tapped
 * channel's digit codes through the RM sender. When mComponentName is set, it instead hands the
 * codes to DevCmdsTransferStationActivity. The "on" and "off" image buttons each link to a scene
 * whose module id is kept in that button's extend field; a tap runs the scene, or opens
 * SceneEditActivity to create one. Every save, delete or scene link goes through
 * EditStbChannelTask, which uploads the module's full button set to the family edit-module service
 * and writes the local database only after the server accepts. mBtnList is shared by the activity,
 * its adapter and that task, and mInEditBtn switches taps between sending and editing.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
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
import cn.com.broadlink.econtrol.plus.view.BLSceneExecutAlert;
import cn.com.broadlink.econtrol.plus.view.DragGridView;
import cn.com.broadlink.econtrol.plus.view.DragGridViewBaseAdapter;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RMStbChannelActivity extends RMBaseActivity {

    /**
     * Request code for SceneEditActivity started from the "on" button; onActivityResult uses it to
     * store the returned scene on "on" rather than "off", and toAddSceneActivity uses it to pick
     * the open label.
     */
    private final int    RES_CODE_ON      = 105;

    private final int    RES_CODE_OFF     = 106;

    private ImageView    mOnBtn;

    private ImageView    mOffBtn;

    private ImageButton  mAddChannelBtn;

    private DragGridView mChannelGridView;

    private LinearLayout mAddChannelLyaout;

    /**
     * Channel buttons loaded by queryBtnList. Grid positions map straight to indexes, with one
     * extra add cell at index size() outside edit mode when mComponentName is null.
     */
    protected List<BLRmButtonInfo> mBtnList         = new ArrayList<>();

    private StbChannelAdapter      mStbChannelAdapter;

    /**
     * True while editing. The adapter's enableEdit writes this same field, so the activity and the
     * adapter always agree on the mode.
     */
    private boolean              mInEditBtn       = false;

    private Button               mEditBtn;

    private RmSendIrCodeUtils    mRmsCodeUtils;

    private BLImageLoaderUtils   mImageLoaderUtils;

    private BLFamilyInfo         mFamilyInfo;

    private ImageView            mDelOnBtn;

    private ImageView            mDelOffBtn;

    private View                 mGuideView;

    private View                 mLeanGuideLayout;

    private View                 mHintTextView;

    /**
     * Relation record keyed by this module id. For module types other than 24 and 25, its relation
     * id names the module whose IR codes are used for digits. It is loaded lazily and stays null
     * if the lookup fails.
     */
    private ModuleRelationInfo mModuleRelationInfo;

    /**
     * Dialog of the most recent EditStbChannelTask, kept so onDestroy can close it.
     */
    private BLProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_stb_channel_layout);
        setTitle(R.string.str_channel_list);
        mImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // Static family info from the home page; EditStbChannelTask reads its id and version and
        // writes back the new version.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRmsCodeUtils = RmSendIrCodeUtils.getInstance(this);
        // Order matters: findView before init, which sets the adapter on the grid; setListener
        // after init, because existEditBtn calls the adapter.
        findView();
        init();
        setListener();

        // Runs after init so the adapter exists, and before addGuiderView, which decides from the
        // list size whether to show the guide.
        queryBtnList();
        // The guide needs mEditBtn, which exists only when mComponentName is null.
        if(mComponentName == null){
            addGuiderView();
        }
    }

    private void findView() {
        mOnBtn = (ImageView) findViewById(R.id.btn_open_tv);
        mOffBtn = (ImageView) findViewById(R.id.btn_close_tv);
        mDelOnBtn = (ImageView) findViewById(R.id.btn_delete_on);
        mDelOffBtn = (ImageView) findViewById(R.id.btn_delete_off);
        mAddChannelLyaout = (LinearLayout) findViewById(R.id.add_channel_layout);
        mAddChannelBtn = (ImageButton) findViewById(R.id.btn_add_channel);
        mChannelGridView = (DragGridView) findViewById(R.id.module_gridview);
    }

    /**
     * The edit/save title button is added only when mComponentName is null, so mEditBtn stays null
     * in picker mode; the other code checks mComponentName before touching it.
     */
    private void setListener() {
        if (mComponentName == null) {
            mEditBtn = addRightBtn(R.string.str_common_edit, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // In edit mode this button acts as Save. With null on/off, the task re-reads
                    // both buttons from the database and uploads the current, possibly reordered,
                    // mBtnList.
                    if (mInEditBtn) {
                        new EditStbChannelTask(null, null).execute();
                    }
                    else {
                        intoEditBtn();
                    }
                }
            });
        }
        mChannelGridView.setOnSingleItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Position equal to the list size is the trailing add cell, which exists only
                // outside edit mode. For example, with 3 channels, position 3 opens the
                // new-channel editor.
                if (position == mBtnList.size() && mInEditBtn == false) {
                    toChannelActivity(null);
                }
                else if (mInEditBtn == false) {
                    // In normal mode a tap sends the channel; in edit mode the same tap opens that
                    // channel's editor.
                    sendBtn(mBtnList.get(position));
                }
                else if (mInEditBtn) {
                    toChannelActivity(mBtnList.get(position));
                }
            }
        });

        mAddChannelBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toChannelActivity(null);
            }
        });

        mOnBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // In edit mode the on/off buttons open the linked scene for editing; otherwise
                // they run it, or start creating one when none is linked.
                if (mInEditBtn) {
                    editSceneBtn("on", RES_CODE_ON);
                }
                else {
                    existOnOffBtn("on", RES_CODE_ON);
                }
            }
        });
        mOffBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mInEditBtn) {
                    editSceneBtn("off", RES_CODE_OFF);
                }
                else {
                    existOnOffBtn("off", RES_CODE_OFF);
                }
            }
        });
        mDelOnBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                deleteBtn("on");
            }
        });
        mDelOffBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                deleteBtn("off");
            }
        });
        // Starts in normal mode: hides the delete badges, disables drag and sets the title text.
        existEditBtn();
    }

    /**
     * When commonGuide returns false for the channel guide key, the overlay is skipped and the
     * digit-learn check runs instead. The overlay is only shown for 1 to 9 channels; with 0 or 10
     * or more channels, neither the overlay nor the learn check runs here.
     */
    private void addGuiderView() {
        if (!AppContents.getSettingInfo().commonGuide("tv_stb_channel_guide")) {
            checkNumFunctionLean();
            return;
        }
        if (mBtnList.size() >= 10 || mBtnList.isEmpty()) {
            return;
        }
        mGuideView = getLayoutInflater().inflate(R.layout.rm_channel_lean_guide_layout, null);
        mLeanGuideLayout = mGuideView.findViewById(R.id.lean_guide_layout);
        final View arroGuideView = mGuideView.findViewById(R.id.arrow_guide);
        mHintTextView = mGuideView.findViewById(R.id.hint_view);
        // The overlay sits on top of mContentLayout. Tapping its body hides it, records the guide
        // as closed, then runs the digit-learn check.
        mContentLayout.addView(mGuideView);

        mLeanGuideLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mGuideView.setVisibility(View.GONE);
                AppContents.getSettingInfo().commonGuideClose("tv_stb_channel_guide");
                checkNumFunctionLean();
            }
        });
        // The pre-draw listener is never removed, so the arrow follows the edit button before
        // every draw. Returning true lets each draw proceed.
        mEditBtn.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                initLeanBtnLocation(arroGuideView);
                return true;
            }
        });
    }

    /**
     * Places the arrow under the edit button. The right margin is half the arrow width minus 7dp,
     * and the top margin is the button's screen bottom minus 6dp. For example, with a 40px arrow
     * and dip2px giving 14 for 7dp, the right margin is 20 - 14 = 6px.
     */
    private void initLeanBtnLocation(View arroGuideView) {
        int[] location = new int[2];
        mEditBtn.getLocationOnScreen(location);

        int guideWidt = arroGuideView.getWidth();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arroGuideView.getLayoutParams();
        int rightMargin = (int) (guideWidt / 2f) - BLCommonUtils.dip2px(this, 7);
        int topMargin = location[1] + mEditBtn.getHeight() - BLCommonUtils.dip2px(this, 6);
        // Laid out again only when the place changed: a new layout in every pre-draw would ask
        // for the next frame at once, forever.
        if (layoutParams.rightMargin != rightMargin || layoutParams.topMargin != topMargin) {
            layoutParams.rightMargin = rightMargin;
            layoutParams.topMargin = topMargin;
            arroGuideView.setLayoutParams(layoutParams);
        }
    }

    /**
     * After confirmation, unlinks the scene from the "on" or "off" button. Both buttons are read
     * (or built fresh) and only the chosen one's extend is cleared. Both are then passed to the
     * task so the upload carries the full pair; the local database changes only if the server
     * accepts.
     */
    private void deleteBtn(final String funcation) {
        BLAlert.showDilog(this, R.string.str_common_hint,
                R.string.str_settings_place_confirm_delete_member, R.string.str_common_sure,
                R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        BLRmButtonInfo onInfo = queryButtnInfo("on");
                        BLRmButtonInfo offInfo = queryButtnInfo("off");
                        if (funcation.equals("off")) {
                            offInfo.setExtend(null);
                        }
                        else {
                            onInfo.setExtend(null);
                        }
                        new EditStbChannelTask(onInfo, offInfo).execute();
                    }
                });
    }

    /**
     * Loads the scene module whose id is in the button's extend. With no button, no id or a
     * database error, sceneInfo stays null and SceneEditActivity opens to create a new scene.
     */
    private void editSceneBtn(String function, int requestCode) {
        BLModuleInfo sceneInfo = null;
        try {
            BLRmButtonInfo btnInfo = new BLRmButtonInfoDao(getHelper()).queryBtnInfoByFuncation(mModuleInfo.getModuleId(), function);
            if (btnInfo != null && !TextUtils.isEmpty(btnInfo.getExtend())) {
                sceneInfo = new BLModuleInfoDao(getHelper()).queryForId(btnInfo.getExtend());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        toAddSceneActivity(sceneInfo, requestCode);
    }

    /**
     * Runs the linked scene when it has at least one device command. With no button, no scene id
     * or an empty command list, it opens scene creation instead. On SQLException nothing happens.
     */
    private void existOnOffBtn(String function, int requestCode) {
        try {
            BLRmButtonInfo btnInfo = new BLRmButtonInfoDao(getHelper()).queryBtnInfoByFuncation(mModuleInfo.getModuleId(), function);
            if (btnInfo != null && !TextUtils.isEmpty(btnInfo.getExtend())) {
                List<BLModuleDevInfo> executList = new BLModuleDevTableDao(getHelper()).queryModuleDevList(btnInfo.getExtend());
                if (!executList.isEmpty()) {
                    new BLSceneExecutAlert().executeScene(this, btnInfo.getName(), executList, false);
                    return;
                }
            }
            toAddSceneActivity(null, requestCode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null model means SceneEditActivity creates a scene. The default name is the module name, a
     * dash, and the open or close label chosen by the request code.
     */
    private void toAddSceneActivity(BLModuleInfo mBlModuleInfo, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mBlModuleInfo);
        intent.putExtra("INTENT_NAME", mModuleInfo.getName() + "-"
                + (requestCode == RES_CODE_ON ? getString(R.string.str_devices_tv_open) : getString(R.string.str_devices_tv_close)));
        intent.setClass(this, SceneEditActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Edit mode shows the delete badges and allows long-press drag, including the last item.
     * getCount drops the add cell once mInEditBtn is true.
     */
    protected void intoEditBtn() {
        mInEditBtn = true;
        mDelOnBtn.setVisibility(View.VISIBLE);
        mDelOffBtn.setVisibility(View.VISIBLE);
        mStbChannelAdapter.enableEdit(mInEditBtn);
        mChannelGridView.setLongDragEnable(true);
        mChannelGridView.setLastBtDragEnable(true);
        mEditBtn.setText(R.string.str_common_save);
    }

    /**
     * Leaves edit mode and turns drag off. mEditBtn exists only when mComponentName is null, hence
     * the guard before setting its text.
     */
    private void existEditBtn() {
        mInEditBtn = false;
        mDelOnBtn.setVisibility(View.GONE);
        mDelOffBtn.setVisibility(View.GONE);
        mStbChannelAdapter.enableEdit(mInEditBtn);
        mChannelGridView.existDrag(0);
        mChannelGridView.setLastBtDragEnable(false);
        mChannelGridView.setLongDragEnable(false);
        if(mComponentName == null) {
            mEditBtn.setText(R.string.str_common_edit);
        }
    }

    /**
     * A null button (a new channel) or one with a positive channel id opens the listed-channel
     * editor. A channel id of 0 or below marks a custom channel, which opens the custom editor.
     */
    private void toChannelActivity(BLRmButtonInfo btnInfo) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_BTN", btnInfo);
        intent.putExtra("INTENT_MODULE", mModuleInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_OBJECT", mModuleRelationInfo);
        if (btnInfo == null || btnInfo.getChannelId() > 0) {
            intent.setClass(this, RMStbChannelEditActivity.class);
        }
        else {
            intent.setClass(this, RMStbChannelCustomEditActivity.class);
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == RES_CODE_ON || requestCode == RES_CODE_OFF) && resultCode == RESULT_OK) {
            BLModuleInfo mBlModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            BLRmButtonInfo onInfo = queryButtnInfo("on");
            BLRmButtonInfo offInfo = queryButtnInfo("off");
            if (requestCode == RES_CODE_ON) {
                onInfo.setExtend(mBlModuleInfo.getModuleId());
            }
            else {
                offInfo.setExtend(mBlModuleInfo.getModuleId());
            }
            new EditStbChannelTask(onInfo, offInfo).execute();
        }
    }

    /**
     * Never returns null. If the on/off button is missing or the query fails, a new unsaved type-2
     * button is built for this module with the function and a default name. endsWith("on") gives
     * "on" the open label and "off" the close label.
     */
    private BLRmButtonInfo queryButtnInfo(String function) {
        BLRmButtonInfo btnInfo = null;
        try {
            btnInfo = new BLRmButtonInfoDao(getHelper()).queryBtnInfoByFuncation(mModuleInfo.getModuleId(), function);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (btnInfo == null) {
            btnInfo = new BLRmButtonInfo();
            btnInfo.setType(2);
            btnInfo.setName(getString(function.endsWith("on") ? R.string.str_devices_tv_open : R.string.str_devices_tv_close));
            btnInfo.setModuleId(mModuleInfo.getModuleId());
            btnInfo.setFunction(function);
        }
        return btnInfo;
    }

    /**
     * Column count is the screen width divided by 100dp; for example, 1080px with 100dp at 300px
     * gives 3 columns. Relation lookup errors are swallowed, which leaves mModuleRelationInfo
     * null.
     */
    private void init() {
        mChannelGridView.setAutoExitDrag(true);
        mChannelGridView.setNumColumns(BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 100));
        mStbChannelAdapter = new StbChannelAdapter();
        mChannelGridView.setAdapter(mStbChannelAdapter);
        try {
            if (mModuleRelationInfo == null) {
                mModuleRelationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        queryBtnList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a task dialog still showing, because onPostExecute returns early once the
        // activity is finishing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Checks every function in NUM_DIGIT_FUNCTION. If any of them has no IR code, the learn alert
     * is offered. A null list from a query error also counts as unlearned.
     */
    private void checkNumFunctionLean() {
        boolean numLeaned = true;
        for (String function : BLRMConstants.NUM_DIGIT_FUNCTION) {
            List<BLRmButtonCodeInfo> mCodeList = queryFunctionCodeList(function);
            if (mCodeList == null || mCodeList.isEmpty()) {
                numLeaned = false;
            }
        }
        if (numLeaned) {
            return;
        }
        showLeanAlert();
    }

    private void showLeanAlert() {
        BLAlert.showDilog(this, null, getString(R.string.str_channel_function_num_unlearn), getString(R.string.str_goto_unstudy), getString(R.string.str_common_cancel),
                new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        toStudy();
                    }
                });
    }

    /**
     * New TV/STB module types hold their own codes; for other types, the study target is the
     * module named by the relation's relation id. The study screen gets that module and the full
     * digit function array.
     */
    private void toStudy() {
        try {
            BLModuleInfo mTVModule;
            if (BLModuleType.isNewTvStb(mModuleInfo.getType())) {
                mTVModule = mModuleInfo;
            } else {
                ModuleRelationInfoDao mModuleRelationInfoDao = new ModuleRelationInfoDao(getHelper());
                // Two lookups: the relation by this module id, then the module by its relation id.
                mTVModule = new BLModuleInfoDao(getHelper()).queryForId(mModuleRelationInfoDao.queryForId(mModuleInfo.getModuleId()).getRelationId());
            }
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mTVModule);
            intent.putExtra("INTENT_ARRAY", BLRMConstants.NUM_DIGIT_FUNCTION);
            intent.setClass(this, RMBtnStduyGuideActivity.class);
            startActivity(intent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The channel number in extend becomes one code per character, and an empty result shows the
     * learn alert. In picker mode the codes, name and number go to DevCmdsTransferStationActivity
     * with FLAG_ACTIVITY_CLEAR_TOP. Otherwise the click is reported and the codes are sent to this
     * module's device.
     */
    private void sendBtn(BLRmButtonInfo btnInfo) {
        List<BLRmButtonCodeInfo> mCodeList = queryChannelCodeList(btnInfo.getExtend());
        if (mCodeList == null || mCodeList.isEmpty()) {
            showLeanAlert();
        }
        else {
            if(mComponentName != null){
                Intent intent = new Intent();
                intent.putExtra("INTENT_ARRAY", (ArrayList<BLRmButtonCodeInfo>) mCodeList);
                intent.putExtra("INTENT_CODE", btnInfo.getExtend());
                intent.putExtra("INTENT_NAME", btnInfo.getName());
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ACTION", mComponentName);
                intent.setClass(this, DevCmdsTransferStationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }else{
                BLAppDataUploadUtils.UserClick.onRmTvSelectChannel(mModuleInfo, btnInfo.getName(), btnInfo.getExtend());
                mRmsCodeUtils.execute(mModuleInfo.getDid(), mCodeList);
            }

        }
    }

    /**
     * Maps each character of the channel number to a function name, turns '.' into "dot", and
     * keeps the first code found for each. Characters with no code are skipped: for "12.5" with no
     * code for 2, the result is the codes for 1, dot and 5. Null or empty input gives an empty
     * list.
     */
    private List<BLRmButtonCodeInfo> queryChannelCodeList(String functions) {
        List<BLRmButtonCodeInfo> mCodeList = new ArrayList<BLRmButtonCodeInfo>();
        if (!TextUtils.isEmpty(functions)) {
            try {
                if (mModuleRelationInfo == null) {
                    mModuleRelationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
                }
                for (int index = 0; index < functions.length(); index++) {
                    String function = String.valueOf(functions.charAt(index));
                    if (function.equals(".")) {
                        function = "dot";
                    }
                    BLLog.i("RM Channel", "btn function:" + function);
                    List<BLRmButtonCodeInfo> mTempList = queryFunctionCodeList(function);
                    if (mTempList != null && !mTempList.isEmpty()) {
                        mCodeList.add(mTempList.get(0));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mCodeList;
    }

    /**
     * Types 24 and 25 read their own module's codes. Other types read the relation id's codes, so
     * mModuleRelationInfo must already be loaded. Returns null on SQLException.
     */
    public List<BLRmButtonCodeInfo> queryFunctionCodeList(String funtion) {
        try {
            return new BLRmButtonInfoDao(getHelper()).queryBtnIrCodeListByFuncation((mModuleInfo.getType() == 25 || mModuleInfo.getType() == 24) ? mModuleInfo.getModuleId() : mModuleRelationInfo.getRelationId(),
                    funtion);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears and refills the same list object, since the adapter and the task hold it, then
     * redraws the grid and empty state. On error the old contents stay.
     */
    private void queryBtnList() {
        try {
            List<BLRmButtonInfo> list = new BLRmButtonInfoDao(getHelper()).queryChannelBtnlist(mModuleInfo);
            mBtnList.clear();
            mBtnList.addAll(list);
            mStbChannelAdapter.notifyDataSetChanged();
            refreshView();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * An empty list shows the add-channel layout and hides the grid and, outside picker mode, the
     * edit button.
     */
    protected void refreshView() {
        mAddChannelLyaout.setVisibility(mBtnList.isEmpty() ? View.VISIBLE : View.GONE);
        mChannelGridView.setVisibility(mBtnList.isEmpty() ? View.GONE : View.VISIBLE);
        if (mComponentName == null) {
            mEditBtn.setVisibility(mBtnList.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * For types 24 and 25, the module's non-channel buttons, so the upload keeps them. Returns
     * null for other types or on error.
     */
    private List<BLRmButtonInfo> functionBtnList() {
        if (mModuleInfo.getType() == 25 || mModuleInfo.getType() == 24) {
            try {
                return new BLRmButtonInfoDao(getHelper()).queryBtnlistExceptChannel(mModuleInfo.getModuleId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Removes the local row by button id; called only after the server has accepted a delete.
     */
    private void deleteBtn(BLRmButtonInfo mBlRmButtonInfo) {
        try {
            new BLRmButtonInfoDao(getHelper()).deleteById(mBlRmButtonInfo.getButtonId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates every button in the list: the on/off pair, the channels in grid order and
     * any function buttons that were uploaded.
     */
    private void updateOrder(List<BLRmButtonInfo> btnList) {
        try {
            new BLRmButtonInfoDao(getHelper()).createOrUpdate(btnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (mInEditBtn) {
            mInEditBtn = false;
            existEditBtn();
            queryBtnList();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onMoreMenuItemClick(int index) {
    }

    @Override
    protected boolean showVoiceBtn() {
        return false;
    }

    @Override
    protected String[] titleMenu() {
        return null;
    }

    /**
     * Draws mBtnList plus an optional add cell, and reorders or removes items in mBtnList directly
     * as DragGridView drags.
     */
    private class StbChannelAdapter extends BaseAdapter implements DragGridViewBaseAdapter {
        /**
         * Position drawn invisible while it is being dragged; -1 hides nothing.
         */
        private int mHidePosition = -1;

        @Override
        public int getCount() {
            // For example, 4 channels give 5 cells in normal mode with no component, and 4 cells
            // in edit or picker mode.
            return mBtnList.size() + ((mInEditBtn == false && mComponentName == null) ? 1 : 0);
        }

        /**
         * Writes the activity's flag, then redraws so the count and the delete badges follow.
         */
        public void enableEdit(boolean edit) {
            mInEditBtn = edit;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;

            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_channel_item_layout, null);
                mHolder.channelIconView = (ImageView) convertView.findViewById(R.id.channel_icon_view);
                mHolder.deleteBtn = (ImageView) convertView.findViewById(R.id.btn_delete);
                mHolder.channelNameView = (TextView) convertView.findViewById(R.id.channel_name_view);
                mHolder.channelNumView = (TextView) convertView.findViewById(R.id.channel_num_view);
                convertView.setTag(mHolder);
            }
            else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            if (mHidePosition == position) {
                convertView.setVisibility(View.INVISIBLE);
            }
            else {
                convertView.setVisibility(View.VISIBLE);
            }

            // The add cell hides the texts and delete badge, leaving only the icon.
            if (mInEditBtn == false && position == mBtnList.size()) {
                mHolder.deleteBtn.setVisibility(View.INVISIBLE);
                mHolder.channelNameView.setVisibility(View.INVISIBLE);
                mHolder.channelNumView.setVisibility(View.INVISIBLE);
            }
            else {
                mHolder.channelNameView.setText(mBtnList.get(position).getName());
                mHolder.channelNameView.setVisibility(View.VISIBLE);
                mHolder.channelNumView.setVisibility(View.VISIBLE);
                mHolder.channelNumView.setText(mBtnList.get(position).getExtend());
                mHolder.deleteBtn.setVisibility(mInEditBtn ? View.VISIBLE : View.INVISIBLE);
            }
            // Positions are tagged on recycled views so the listeners below read the position
            // currently shown, not one captured when the view was created.
            mHolder.deleteBtn.setTag(position);
            mHolder.channelIconView.setTag(position);

            // Clearing first keeps a recycled view from showing the previous item's icon while the
            // new one loads.
            mHolder.channelIconView.setImageBitmap(null);
            // The add cell passes a null URI; the listeners then show the add icon by comparing
            // the view's tag with the list size. Channel icons are fetched by channel id, with the
            // default icon on failure or an empty bitmap.
            mImageLoaderUtils.displayImage(position == mBtnList.size() ? null : String.format(BLApiUrls.CHANNEL_ICON_URL(), mBtnList.get(position).getChannelId()),
                    mHolder.channelIconView, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if ((Integer) view.getTag() == mBtnList.size()) {
                                ((ImageView) view).setImageResource(R.drawable.rm_add_black);
                            }
                            else if (loadedImage == null) {
                                ((ImageView) view).setImageResource(R.drawable.stb_default_channel_icon);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if ((Integer) view.getTag() == mBtnList.size()) {
                                ((ImageView) view).setImageResource(R.drawable.rm_add_black);
                            }
                            else {
                                ((ImageView) view).setImageResource(R.drawable.stb_default_channel_icon);
                            }
                        }
                    });

            mHolder.deleteBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    int position = (Integer) v.getTag();
                    deleteBtnHint(position);
                }
            });
            return convertView;
        }

        /**
         * After confirmation, the chosen channel goes to the task as its delete parameter. The
         * task uploads the list without it and removes it locally only after the server accepts.
         */
        private void deleteBtnHint(final int position) {
            BLAlert.showDilog(RMStbChannelActivity.this, R.string.str_common_hint, R.string.str_settings_place_confirm_delete_member, R.string.str_common_sure, R.string.str_common_cancel,
                    new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            new EditStbChannelTask(null, null).execute(mBtnList.get(position));
                        }
                    });
        }

        @Override
        public void reorderItems(int oldPosition, int newPosition) {
            if (oldPosition != -1) {
                BLRmButtonInfo temp = mBtnList.get(oldPosition);
                if (oldPosition < newPosition) {
                    for (int i = oldPosition; i < newPosition; i++) {
                        Collections.swap(mBtnList, i, i + 1);
                    }
                }
                else if (oldPosition > newPosition) {
                    for (int i = oldPosition; i > newPosition; i--) {
                        Collections.swap(mBtnList, i, i - 1);
                    }
                }
                mBtnList.set(newPosition, temp);
            }
        }

        @Override
        public int getItemHeight() {
            return 0;
        }

        @Override
        public void setHideItem(int hidePosition) {
            this.mHidePosition = hidePosition;
            notifyDataSetChanged();
        }

        @Override
        public void removeItem(int position) {
            mBtnList.remove(position);
            notifyDataSetChanged();
        }

        private class ViewHolder {
            ImageView channelIconView;

            ImageView deleteBtn;

            TextView  channelNameView;

            TextView  channelNumView;
        }
    }

    /**
     * Uploads the module's full button set to the family service. On success it stores the new
     * family version and applies the change locally. With a parameter it deletes that channel;
     * without one it saves the on/off pair and the current order.
     */
    private class EditStbChannelTask extends AsyncTask<BLRmButtonInfo, Void, FamilyEditResult> {
        
        private BLRmButtonInfo       deleteBtnInfo = null;
        
        private List<BLRmButtonInfo> btnList = new ArrayList<>();
        
        private BLProgressDialog progressDialog;
        
        /**
         * @param onInfo Tv开 的按钮信息
         * @param offInfo Tv关 的按钮信息
         * */
        public EditStbChannelTask(BLRmButtonInfo onInfo, BLRmButtonInfo offInfo) {
            // Null means that button was not changed, so the stored one (or a fresh default) is
            // used. The on/off pair always leads btnList.
            BLRmButtonInfo on = onInfo == null ? queryButtnInfo("on") : onInfo;
            BLRmButtonInfo off = offInfo == null ? queryButtnInfo("off") : offInfo;
            btnList.add(on);
            btnList.add(off);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMStbChannelActivity.this, null);
            // Also kept on the activity so onDestroy can close it.
            mProgressDialog = progressDialog;
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLRmButtonInfo... params) {
            if (params != null && params.length > 0) {
                // Only the first parameter is used, as the channel to delete.
                deleteBtnInfo = params[0];
            }
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMStbChannelActivity.this);
            // Without a timestamp result whose error is 0, nothing is sent, and the null result
            // leaves everything local unchanged.
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setVersion(mFamilyInfo.getVersion());
                ModuleInfo module = new ModuleInfo();
                module.setModuleid(mModuleInfo.getModuleId());
                module.setFamilyid(mFamilyInfo.getFamilyId());
                module.setModuletype(mModuleInfo.getType());
                module.setFollowdev(mModuleInfo.getFollowDev());
                module.setName(mModuleInfo.getName());
                module.setIcon(mModuleInfo.getIconPath());
                module.setRoomid(mModuleInfo.getRoomId());
                // The relation record travels as the module's extend JSON, or null when it was not
                // loaded.
                module.setExtend(mModuleRelationInfo != null ? JSON.toJSONString(mModuleRelationInfo) : null);
                // Upload order: on, off, the channels in current grid order, then any function
                // buttons. remove drops the first element equal to deleteBtnInfo.
                btnList.addAll(mBtnList);
                if (deleteBtnInfo != null) {
                    btnList.remove(deleteBtnInfo);
                }
                List<BLRmButtonInfo> functionList = functionBtnList();
                if(functionList != null){
                    btnList.addAll(functionList);
                }
                
                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                content.setDid(mModuleInfo.getDid());
                content.setContent(JSON.toJSONString(btnList));
                module.getModuledev().add(content);
                param.setModuleinfo(module);
                String requestJson = JSON.toJSONString(param);
                // The body is the request JSON, AES-encrypted with the key from the timestamp
                // call. The header carries an MD5 of the same plaintext joined with a fixed salt
                // string, the timestamp and the user id.
                byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),requestJson);
                UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(requestJson + "FAMILY_SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp()+ AppContents.getUserInfo().getUserId()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(mFamilyInfo.getFamilyId());
                // Posts to the family's edit-module URL and parses the reply as FamilyEditResult;
                // a null reply leaves the local state as it was.
                return new FamilyHttpPostAccesser(RMStbChannelActivity.this).execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), headParam, data, FamilyEditResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // Once the activity is finishing, nothing local is updated; onDestroy dismisses the
            // dialog then.
            if(isFinishing()){
                return;
            }
            if (result != null && result.getError() == 0) {
                // Stores the server's new version so the next edit sends it through setVersion.
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                // A delete drops the channel from memory and the database. A save writes every
                // uploaded button, including the scene links and order, then leaves edit mode.
                if (deleteBtnInfo != null) {
                    mBtnList.remove(deleteBtnInfo);
                    deleteBtn(deleteBtnInfo);
                }
                else {
                    updateOrder(btnList);
                    existEditBtn();
                    mInEditBtn = false;
                }
                mStbChannelAdapter.notifyDataSetChanged();
                // After the last channel is deleted, edit mode ends, since the edit button is
                // hidden for an empty list.
                if(mBtnList.isEmpty()){
                    existEditBtn();
                }
                refreshView();
            }
            // Dismissed for failures as well, so the user can try again.
            progressDialog.dismiss();
        }
    }
}
