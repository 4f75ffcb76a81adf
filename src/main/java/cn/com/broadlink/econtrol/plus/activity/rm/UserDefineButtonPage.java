/*
 * A sliding bottom drawer lists the user-defined infrared buttons of one remote-control module,
 * lets the user learn and test new codes, and edits or deletes saved buttons. The host activity
 * must call setModuleInfoAndRoomInfo before any interaction, because the activity, the learning
 * helper, the device and the adapter are only set there. mBtnList is shared by the grid adapter,
 * the drawer listeners and the save task. A deletion removes the item locally, posts the module's
 * full button set to the family edit-module endpoint in SaveBtnTask, and on success writes the
 * list to the local database and clears mDeleteBtnList.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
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
import cn.com.broadlink.econtrol.plus.view.SlidingBottomView;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The layout is inflated into this RelativeLayout in the constructor. Until
 * setModuleInfoAndRoomInfo is called, mActivity and mAdapter are null, so click handlers and
 * queryDBBtnList must not run before then.
 */
public class UserDefineButtonPage extends RelativeLayout {

    /**
     * Custom buttons shown in the grid; it is reloaded from the database by queryDBBtnList and is
     * the list the adapter reads by position.
     */
    private List<BLRmButtonInfo>        mBtnList                   = new ArrayList<BLRmButtonInfo>();
    /**
     * Buttons removed in edit mode that still have to be deleted from the database once the server
     * save succeeds; it is cleared on entering edit mode and after a successful save.
     */
    private List<BLRmButtonInfo>        mDeleteBtnList             = new ArrayList<BLRmButtonInfo>();
    private ImageView                   mHandleImgView;
    private View                        mViewWrapper;
    private SlidingBottomView           mSlidingView;
    private TextView                    mBtnEdit;
    private Button                      mNoDataAddBtn;
    private GridView                    mBtnGridView;
    private BLFamilyInfo                mFamilyInfo;
    private BLModuleInfo                mModuleInfo;
    private BLRoomInfo                  mRoomInfo;
    private BLDeviceInfo                mDeviceInfo;
    /**
     * When true, a tap on a grid button opens the edit screen instead of sending its code, and
     * each cell shows its delete icon.
     */
    private boolean                     mEditStatus                = false;
    private ButtonListAdapter           mAdapter;
    /**
     * Holds the adapter count captured just before a reload, so smoothScrollToLastRow can tell
     * whether the list grew.
     */
    private int                         mAdapterBtnSize;
    public EControlApplication          mApplication;
    private LinearLayout                mHasDataView;
    private RelativeLayout              mNoDataView;
    private ImageButton                 mAddButton;
    private Activity                    mActivity;
    private RmStudyUtils                mRmStudyUtils;
    private BLProgressDialog            mProgressDialog;

    /**
     * Receives the button whose code should be sent when a grid button is tapped outside edit
     * mode; if it is null, the tap does nothing.
     */
    private SendIrCodeListener          mSendIrCodeListener;

    public void setSendIrCodeListener(SendIrCodeListener sendIrCodeListener) {
        mSendIrCodeListener = sendIrCodeListener;
    }

    /**
     * Implemented by the host to actually transmit a saved button's infrared code.
     */
    public interface SendIrCodeListener {
        public void sendCode(BLRmButtonInfo blRmButtonInfo);
    }

    public UserDefineButtonPage(Context context) {
        this(context, null);
    }

    public UserDefineButtonPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates and binds the child views first, then sets up drawer behaviour and click listeners;
     * initView and setListener need the fields that findView assigns.
     */
    public UserDefineButtonPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        findView();
        initView();
        setListener();
    }

    /**
     * Dismisses a progress dialog still open from SaveBtnTask when the view leaves the window,
     * including the case where onPostExecute returned early because the activity was finishing.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reads the current family from the home page's static field, looks up the cached device by
     * the module's device id, installs a new adapter and loads the buttons. mModuleInfo and
     * mActivity must already be set.
     */
    private void initData() {
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mApplication = (EControlApplication) mActivity.getApplication();
        mRmStudyUtils = RmStudyUtils.getInstance(mActivity);
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mAdapter = new ButtonListAdapter();
        mBtnGridView.setAdapter(mAdapter);
        queryDBBtnList();
    }

    /**
     * Entry point for the host: it stores the module, room and activity, then initialises all
     * data-dependent state. The activity must be a BaseActivity, because the database helper is
     * taken from it by a cast.
     */
    public void setModuleInfoAndRoomInfo(Activity activity, BLModuleInfo moduleInfo,
            BLRoomInfo roomInfo) {
        mModuleInfo = moduleInfo;
        mRoomInfo = roomInfo;
        mActivity = activity;
        initData();
    }

    /**
     * The add button in the empty view and the add button in the data view both start infrared
     * learning.
     */
    private void setListener() {
        mNoDataAddBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn();

            }
        });

        mAddButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn();
            }
        });

        mBtnEdit.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Entering edit mode discards any deletions left over from an earlier edit
                // session. Leaving it does not save anything, because each deletion already starts
                // its own save.
                if (!mEditStatus) {
                    setEditStatus(true);
                    mDeleteBtnList.clear();
                } else {
                    setEditStatus(false);
                }
            }
        });
    }

    /**
     * Heights measured on first draw, used to size the translucent shadow that fills the screen
     * space above the open drawer.
     */
    private int                        mHeadHeight;
    private int                        mContentHeight;
    private View                       mShadowView;
    private LinearLayout               mContentView;

    /**
     * Sizes the shadow view once layout is known, and keeps the arrow icon, shadow, edit label and
     * empty or data views in step with the drawer's open state.
     */
    private void initView() {
        final RelativeLayout.LayoutParams params = (LayoutParams) mShadowView.getLayoutParams();
        mHandleImgView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Each pre-draw listener removes itself, so the measurement runs only on
                        // the first draw and does not repeat every frame.
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        mHeadHeight = mHandleImgView.getMeasuredHeight();
                        return true;
                    }
                });

        mContentView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        mContentHeight = mContentView.getMeasuredHeight();
                        // Shadow height is the screen height minus the status bar, the drawer
                        // content and the handle. For example, with 1920, 60, 800 and 40 it
                        // becomes 1920 - 60 - 800 - 40 = 1020 pixels.
                        params.height = BLSettings.P_HEIGHT - BLSettings.STATUS_HEIGHT
                                - mContentHeight - mHeadHeight;
                        mShadowView.setLayoutParams(params);
                        return true;
                    }
                });

        // An alpha of 102 out of 255 makes the shadow background about 40 percent opaque.
        mShadowView.getBackground().setAlpha(102);
        // On open, the view switches between the grid with its edit label and the empty view
        // according to whether any button exists, and refreshes the grid.
        mSlidingView.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                mHandleImgView.setImageResource(R.drawable.icon_arrow_down);
                mShadowView.setVisibility(View.VISIBLE);
                if (mBtnList.size() > 0) {
                    mHasDataView.setVisibility(View.VISIBLE);
                    mNoDataView.setVisibility(View.GONE);
                    mBtnEdit.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mHasDataView.setVisibility(View.GONE);
                    mNoDataView.setVisibility(View.VISIBLE);
                    mBtnEdit.setVisibility(View.GONE);
                }
            }
        });

        // On close, the shadow and the edit label are hidden; edit mode itself stays as it was.
        mSlidingView.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                mHandleImgView.setImageResource(R.drawable.icon_arrow_up);
                mShadowView.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Inflates the layout with attachToRoot set to true, so the returned view is this page itself,
     * and all lookups search the inflated children.
     */
    private void findView() {
        mViewWrapper = LayoutInflater.from(getContext()).inflate(
                R.layout.user_define_button_layout, this, true);

        mHandleImgView = (ImageView) mViewWrapper.findViewById(R.id.handle_img);
        mSlidingView = (SlidingBottomView) mViewWrapper.findViewById(R.id.sliding_view);
        mBtnEdit = (TextView) mViewWrapper.findViewById(R.id.edit);

        mNoDataAddBtn = (Button) mViewWrapper.findViewById(R.id.add_button_none);

        mBtnGridView = (GridView) mViewWrapper.findViewById(R.id.btn_grid_view);
        mHasDataView = (LinearLayout) mViewWrapper.findViewById(R.id.data_view);
        mNoDataView = (RelativeLayout) mViewWrapper.findViewById(R.id.no_data_view);
        mAddButton = (ImageButton) mViewWrapper.findViewById(R.id.add_button);
        mShadowView = mViewWrapper.findViewById(R.id.shadow);
        mContentView = (LinearLayout) mViewWrapper.findViewById(R.id.content);

    }

    /**
     * Starts infrared learning on the module's device. When the learned code arrives, a test
     * dialog is shown for it.
     */
    private void intoStudyRmBtn() {
        mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {

            @Override
            public void end(String studyCode) {
                testStduyCode(studyCode);
            }
        });
    }

    /**
     * Sends a learned code to the device in the background, then asks the user whether the
     * appliance reacted. The button label shows a testing state while the task runs.
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        private AlertDialog alertDialog;
        private Button      testBtn;
        private String      mIrDa;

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
            // The code is kept in a field so onPostExecute can pass it on to the edit screen.
            mIrDa = params[0];
            BLStdControlResult result = null;
            BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(mIrDa);
            // 最多尝试发送三次
            for (int i = 0; i < 3; i++) {
                result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, controlParam);
                // Only a successful result leaves the loop early. If all three attempts fail, the
                // method returns null and no failed result is passed on.
                if (result != null && result.succeed()) {
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // The test dialog closes whatever the outcome; a null result means every attempt
            // failed and is reported as a network error.
            alertDialog.dismiss();
            if (result == null) {
                BLCommonUtils.toastShow(mActivity, R.string.str_err_network);
                return;
            }
            // A "yes" answer opens the edit screen with the module and the raw code so the new
            // button can be named. A "no" answer starts learning again.
            if (result.succeed()) {
                BLAlert.showDilog(mActivity, null,
                        mActivity.getString(R.string.str_devices_button_any_reaction),
                        mActivity.getString(R.string.str_common_yes),
                        mActivity.getString(R.string.str_common_no), new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                Intent intent = new Intent();
                                // Request code 6 is shared with the edit path in the grid, so the
                                // host handles both results the same way, for example by calling
                                // queryDBBtnList again.
                                intent.setClass(mActivity, UserDefineButtonEditActivity.class);
                                intent.putExtra("INTENT_MODULE", mModuleInfo);
                                intent.putExtra("INTENT_CODE", mIrDa);
                                mActivity.startActivityForResult(intent, 6);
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
     * Shows a custom dialog for the learned code. Each tap of its test button starts a new
     * SendStudyCodeTask on the application's shared executor rather than the default serial
     * executor.
     */
    private void testStduyCode(final String irDa) {
        View view = (View) mActivity.getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout,
                null);
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(mActivity, view, null, null,
                null);
        final Button testBtn = (Button) view.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                new SendStudyCodeTask(alertDialog, testBtn).executeOnExecutor(
                        EControlApplication.FULL_TASK_EXECUTOR, new String[] { irDa });
            }
        });

    }

    /**
     * Reloads the module's custom buttons from the database into mBtnList and chooses the data or
     * empty view. An SQL failure is only logged and leaves the previous list unchanged.
     */
    public void queryDBBtnList() {
        try {
            // This count must be read before mBtnList is replaced; otherwise the growth check in
            // smoothScrollToLastRow would always compare the new size with itself.
            mAdapterBtnSize = mAdapter.getCount();
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(
                    ((BaseActivity) mActivity).getHelper());
            List<BLRmButtonInfo> queryCustomBtnlist = blRmButtonInfoDao
                    .queryCustomBtnlistWithCode(mModuleInfo.getModuleId());
            mBtnList.clear();
            mBtnList.addAll(queryCustomBtnlist);
            mAdapter.notifyDataSetChanged();

            if (mBtnList.size() > 0) {
                mHasDataView.setVisibility(View.VISIBLE);
                mNoDataView.setVisibility(View.GONE);
                // The edit label and the auto-scroll only apply while the drawer is open; with the
                // drawer closed, the open listener shows the label later.
                if (mSlidingView.isOpened()) {
                    mBtnEdit.setVisibility(View.VISIBLE);
                    smoothScrollToLastRow();
                } else {
                    mBtnEdit.setVisibility(View.GONE);
                }
            } else {
                mHasDataView.setVisibility(View.GONE);
                mNoDataView.setVisibility(View.VISIBLE);
                mBtnEdit.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 滚动GridView
     */
    public void smoothScrollToLastRow() {
        // Scrolls only when there are more than 6 buttons and the last reload added some. For
        // example, going from 6 to 7 buttons scrolls to position 7, while a reload that leaves 8
        // buttons at 8 does not scroll.
        if (mBtnList.size() > 6) {
            if (mBtnList.size() > mAdapterBtnSize) {
                mBtnGridView.smoothScrollToPosition(mBtnList.size());
            }
        }
    }

    /**
     * Redraws the grid so the delete icons follow the new state, and switches the toggle label
     * between "edit" in black and "done" in yellow.
     */
    public void setEditStatus(boolean status) {
        mEditStatus = status;
        mAdapter.notifyDataSetChanged();
        if (!mEditStatus) {
            mBtnEdit.setText(mActivity.getString(R.string.str_common_edit));
            mBtnEdit.setTextColor(mActivity.getResources().getColor(R.color.bl_black_color));
        } else {
            mBtnEdit.setText(mActivity.getString(R.string.str_done));
            mBtnEdit.setTextColor(mActivity.getResources().getColor(R.color.bl_yellow_color));
        }
    }

    /**
     * Uploads the module with its full button set to the family server, then, on success, stores
     * the new family version and persists the local button changes.
     */
    private class SaveBtnTask extends AsyncTask<Void, Void, FamilyEditResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in a field so onPostExecute and onDetachedFromWindow can dismiss
            // it.
            mProgressDialog = BLProgressDialog.createDialog(mActivity, null);
            mProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(mActivity);
            // Without a timestamp result whose error is 0, nothing is sent and null is returned,
            // which onPostExecute treats as a failure.
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam creatModuleParam = new CreateModuleParam();
                creatModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                // The family version is sent with the request, and the version returned on success
                // replaces it locally.
                creatModuleParam.setVersion(mFamilyInfo.getVersion());
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());
                moduleInfo.setExtend(mModuleInfo.getExtend());

                ModuleInfo.ModuleContent moduleDev = new ModuleInfo.ModuleContent();
                moduleDev.setDid(mModuleInfo.getDid());
                // A null content means the database read failed, and the upload is abandoned
                // before anything is sent.
                String contentStr = contentCodeStr();
                if (contentStr == null) {
                    return null;
                }
                moduleDev.setContent(contentStr);
                moduleInfo.getModuledev().add(moduleDev);

                creatModuleParam.setModuleinfo(moduleInfo);
                // The JSON body is encrypted with the key from the timestamp result, and the
                // signature is computed over the same plain JSON.
                String creatFamilyJsonStr = JSON.toJSONString(creatModuleParam);
                byte[] sendMsgBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),
                        creatFamilyJsonStr);

                // The MD5 signature joins the JSON, a fixed string, the server timestamp and the
                // user id in that order, and it goes in the request header together with the same
                // timestamp.
                String signStr = BLEncryptUtils.MD5String(creatFamilyJsonStr
                        + "YOUR_SIGN_KEY" + timestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId());
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        signStr);
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
                // Posts the encrypted body to the edit-module endpoint with the family id and the
                // signed header, and parses the reply as a FamilyEditResult.
                FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(mActivity);
                return accesser.execute(
                        BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), userHeadParam,
                        sendMsgBytes, FamilyEditResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // When the activity is finishing, the method returns at once; the dialog is then
            // dismissed by onDetachedFromWindow.
            if (mActivity.isFinishing()) {
                return;
            }
            if (result != null && result.getError() == 0) {
                // The database is updated only after the server accepts the change. On failure,
                // mBtnList keeps the local removal but the database still holds the button, so the
                // next queryDBBtnList brings it back.
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(((BaseActivity) mActivity)
                        .getHelper(), mFamilyInfo);
                updateBtnList();
                mAdapter.notifyDataSetChanged();
            }
            // The progress dialog is dismissed on both success and failure.
            mProgressDialog.dismiss();
        }

        /**
         * 更新
         */
        private void updateBtnList() {
            // Writes every remaining button, then deletes the removed ones, and clears the pending
            // deletions only if both steps complete without an SQL error.
            try {

                BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(
                        ((BaseActivity) mActivity).getHelper());
                blRmButtonInfoDao.createOrUpdate(mBtnList);
                blRmButtonInfoDao.deleteBtnList(mDeleteBtnList);
                mDeleteBtnList.clear();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        /**
         * 获取contentcode字符串
         */
        private String contentCodeStr() {
            // The uploaded content is the module's non-custom buttons read from the database
            // followed by the in-memory custom buttons, so the server receives the module's
            // complete set in a single field.
            List<BLRmButtonInfo> list = new ArrayList<BLRmButtonInfo>();
            try {
                BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(
                        ((BaseActivity) mActivity).getHelper());
                List<BLRmButtonInfo> queryButtonlist = blRmButtonInfoDao
                        .queryUnCustomBtnlistWithCode(mModuleInfo.getModuleId());
                list.addAll(queryButtonlist);
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }

            // mBtnList already reflects the removal done in deleteButton, so the deleted button is
            // left out of the upload.
            list.addAll(mBtnList);

            return JSON.toJSONString(list);
        }

    }

    /**
     * Grid adapter backed directly by mBtnList; each notifyDataSetChanged call redraws the grid
     * from the current list and the current edit flag.
     */
    private class ButtonListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBtnList.size();
        }

        @Override
        public BLRmButtonInfo getItem(int position) {
            return mBtnList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the row view through a ViewHolder tag. Positions are stored in view tags, and the
         * listeners read them when tapped, so a recycled cell always acts on its current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(
                        R.layout.user_define_button_list_item_layout, null);
                holder.userButton = (Button) convertView.findViewById(R.id.user_button);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.btn_delete_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = null;
            if (getItem(position) != null) {
                name = getItem(position).getName();
            }
            // Names of 13 or more characters are cut to the first 12 plus "...". For example, a
            // 15-character name becomes its first 12 characters followed by the ellipsis.
            if (name != null && name.length() >= 13) {
                name = name.substring(0, 12) + "...";
            }
            holder.userButton.setText(name);
            holder.userButton.setTag(position);
            holder.userButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    Integer index = (Integer) v.getTag();
                    // Outside edit mode, a tap sends the button's code through the listener. In
                    // edit mode, it opens the edit screen for that button with request code 6.
                    if (!mEditStatus) {
                        if (null != mSendIrCodeListener) {
                            mSendIrCodeListener.sendCode(mBtnList.get(index));
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(mActivity, UserDefineButtonEditActivity.class);
                        intent.putExtra("INTENT_MODULE", mModuleInfo);
                        intent.putExtra("INTENT_OBJECT", mBtnList.get(index));
                        mActivity.startActivityForResult(intent, 6);
                    }
                }
            });

            holder.deleteView.setTag(position);
            // INVISIBLE rather than GONE keeps the icon's space, so cells do not change size when
            // edit mode is toggled.
            holder.deleteView.setVisibility(mEditStatus ? View.VISIBLE : View.INVISIBLE);
            holder.deleteView.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View view) {
                    Integer index = (Integer) view.getTag();
                    deleteBtnAlert(index);
                }
            });

            return convertView;
        }

        /**
         * Asks for confirmation; only the positive answer deletes the button, and cancelling
         * leaves the list unchanged.
         */
        private void deleteBtnAlert(final int position) {
            BLAlert.showDilog(mActivity, R.string.str_common_hint,
                    R.string.str_settings_place_confirm_delete_member, R.string.str_common_sure,
                    R.string.str_common_cancel, new BLDialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            deleteButton(position);
                        }
                    });
        }

        /**
         * Caches the two child views of a grid cell so a recycled cell is not searched again with
         * findViewById.
         */
        private class ViewHolder {
            Button    userButton;
            ImageView deleteView;
        }

        /**
         * 删除按钮
         */
        private void deleteButton(int index) {
            // Removing the last button switches to the empty view and leaves edit mode before the
            // list becomes empty.
            if (mBtnList.size() == 1) {
                mHasDataView.setVisibility(View.GONE);
                mNoDataView.setVisibility(View.VISIBLE);
                mBtnEdit.setVisibility(View.GONE);
                setEditStatus(false);
            }
            // The button is queued for deletion from the database and removed from the list that
            // is shown and uploaded, before the save task reads mBtnList.
            mDeleteBtnList.add(mBtnList.get(index));
            mBtnList.remove(mBtnList.get(index));
            notifyDataSetChanged();
            // Every single deletion starts its own server save, using the default serial AsyncTask
            // executor.
            new SaveBtnTask().execute();
        }

    }

}
