/*
 * Guides the user through learning infrared codes for a TV or set-top-box remote module, then
 * saves them to the family on the server and to the local database. On each resume, initData lists
 * every function of the module's TV or STB set that has no stored code, and the adapter shows one
 * row for each. A row's button starts learning through RmStudyUtils; testStduyCode and
 * SendRmTvCodeTask then send the learned code to the device, and if the user confirms the device
 * reacted, the code is put in mModifyCodeMap. Next or Skip checks which must-learn functions are
 * still missing, and SaveModifyCodeTask merges learned and stored codes, uploads the module,
 * rewrites local rows and opens the channel study screen. mModifyCodeMap is the state shared by
 * all of these: while it is non-empty the list is not rebuilt and Skip is hidden.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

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
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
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
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMTVorStbBtnStudyAcivity extends TitleActivity {
    
    /**
     * The six functions that must be learned before Next saves without a warning; they also decide
     * which section title each row falls under.
     */
    private final String[]                  mMustLeanBtnFunctions = new String[] { "power", "mute", "volume_up",
            "volume_down", "channel_up", "channel_down" };
                                                                                 
    private ListView                        mBtnListView;
    private TextView                        mAllBtnLearnedView;
    private Button                          mNextBtn;
    private List<String>                    mMustLeanFunctionList;
    private BtnAmendAdapter                 mBtnAmendAdapter;
    private BLModuleInfo                    mModuleInfo;
    private BLFamilyInfo                    mBlFamilyInfo;
    private BLDeviceInfo                    mDeviceInfo;
    private RmStudyUtils                    mRmStudyUtils;
    /**
     * Functions found without any code at the last rebuild of the list. Only these are checked by
     * the Next and save checks, never the full function set.
     */
    private List<String>                    mUnLeanFunctions      = new ArrayList<String>();
    /**
     * The function set for this module, chosen in init by module type; initData walks it in order,
     * so rows follow this order.
     */
    private String[]                        mBtnFunctins;
    /**
     * Codes learned and confirmed in this session but not saved yet, keyed by row and holding the
     * code string returned by learning. It is cleared only after a successful save, so a failed
     * save keeps them for another try.
     */
    private HashMap<BLRmButtonInfo, String> mModifyCodeMap        = new HashMap<BLRmButtonInfo, String>();
    /**
     * Backing list handed to the adapter; initData clears and refills this same object so the
     * adapter sees the new rows.
     */
    private List<BLRmButtonInfo>            mBtnList              = new ArrayList<BLRmButtonInfo>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.rm_tv_or_stb_btn_study_layout);
        setTitle(R.string.str_btn_study);
        setBodyImageResource(R.drawable.rm_black_temp_bg);
        setBackWhiteVisible();
        mMustLeanFunctionList = Arrays.asList(mMustLeanBtnFunctions);
        // The family is read from a static field on the home page; the save task sends its version
        // and id and writes the returned version back to it.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        // onCreate assumes the module was passed under "INTENT_MODEL", since its did is read on
        // the next line.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Device looked up from the cache by the module's did; learning and test sends both target
        // it.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mRmStudyUtils = RmStudyUtils.getInstance(this);
        // Views must be found before listeners and the adapter are set, and init must run before
        // onResume, because refreshDataView needs mBtnFunctins and the adapter.
        findView();
        setListener();
        init();
        setSwipeBackEnable(false);
    }
    
    private void findView() {
        mBtnListView = (ListView) findViewById(R.id.listview);
        mNextBtn = (Button) findViewById(R.id.btn_next);
        mAllBtnLearnedView = (TextView) findViewById(R.id.all_btns_leaned_view);
    }
    
    private void setListener() {
        // Skip calls skipAlert(false), which always shows the warning; its negative choice opens
        // the channel screen without saving anything.
        setRightButtonOnClickListener(R.string.str_boot_page_smart_skip, -1, 0, new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                skipAlert(false);
            }
        });
        
        mNextBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // When no must-learn function is left, skipAlert(true) either saves or warns about
                // optional ones; otherwise a hint names the missing must-learn functions.
                List<String> unLenBtn = btnStudySuccessComplate();
                if (unLenBtn.isEmpty()) {
                    skipAlert(true);
                } else {
                    showUnLeanBtnHint(unLenBtn);
                }
            }
        });
    }
    
    /**
     * Display names are joined with commas and no trailing comma, so two missing functions give
     * "name1,name2". The dialog has only a continue button and no listener, so it just closes.
     */
    private void showUnLeanBtnHint(List<String> unLenBtn) {
        StringBuffer btnStr = new StringBuffer();
        for (int i = 0; i < unLenBtn.size(); i++) {
            btnStr.append(BLRMConstants.getRmBtnNameByFuncation(this, unLenBtn.get(i)));
            if (i != unLenBtn.size() - 1) {
                btnStr.append(",");
            }
        }
        
        BLAlert.showDilog(this,
                null,
                getString(R.string.str_must_btn_unlean_hint_format, btnStr),
                getString(R.string.str_continue_lean),
                null,
                null);
    }
    
    /**
     * Keeps each function that had no code at the last rebuild, is in the must-learn list and has
     * no learned entry. Example: missing [power, menu, mute] with power learned gives [mute]; menu
     * is dropped as it is not must-learn.
     */
    private List<String> btnStudySuccessComplate() {
        List<String> unLenBtn = new ArrayList<String>();
        for (String function : mUnLeanFunctions) {
            if (mMustLeanFunctionList.contains(function) && !inLeanMap(function)) {
                unLenBtn.add(function);
            }
        }
        
        return unLenBtn;
    }
    
    /**
     * True when every function missing at the last rebuild has a learned code; with no missing
     * functions it returns true straight away.
     */
    public boolean allBtnStudy() {
        for (String function : mUnLeanFunctions) {
            if (!inLeanMap(function)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Linear scan over the learned entries comparing function names; an empty map gives false.
     */
    public boolean inLeanMap(String function) {
        for (Map.Entry<BLRmButtonInfo, String> stringEntry : mModifyCodeMap.entrySet()) {
            BLRmButtonInfo rmButtonInfo = stringEntry.getKey();
            if (rmButtonInfo.getFunction().equals(function)) {
                return true;
            }
        }
        return false;
    }
    
    private void init() {
        // Module type 11 takes the TV function list; every other type takes the STB list.
        if (mModuleInfo.getType() == 11) {
            mBtnFunctins = BLRMConstants.TV_FUNCTION;
        } else {
            mBtnFunctins = BLRMConstants.STB_FUNCTION;
        }
        // The adapter gets mBtnList while it is still empty; onResume fills it.
        mBtnAmendAdapter = new BtnAmendAdapter(this, mBtnList);
        mBtnListView.setAdapter(mBtnAmendAdapter);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up codes that were stored while another screen was in
        // front.
        refreshDataView();
    }
    
    private void refreshDataView() {
        initData();
        mBtnAmendAdapter.notifyDataSetChanged();
        // An empty list means every function already has a stored code, so the all-learned text
        // replaces the list.
        mAllBtnLearnedView.setVisibility(mBtnList.isEmpty() ? View.VISIBLE : View.GONE);
        mBtnListView.setVisibility(mBtnList.isEmpty() ? View.GONE : View.VISIBLE);
    }
    
    private void initData() {
        // Once anything is learned the list is frozen: a rebuild would make fresh row objects and
        // reset mUnLeanFunctions, losing the link to the learned entries. Skip is hidden so only
        // Next remains.
        if (!mModifyCodeMap.isEmpty()) {
            getRightButton().setVisibility(View.GONE);
        } else {
            getRightButton().setVisibility(View.VISIBLE);
            mBtnList.clear();
            mUnLeanFunctions.clear();
            try {
                BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
                // A row is added only when the module has no code for the function. It is a new
                // object, not a database row, carrying just the function and its display name.
                for (String function : mBtnFunctins) {
                    List<BLRmButtonCodeInfo> codeList = dao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(),
                            function);
                    if (codeList == null || codeList.isEmpty()) {
                        BLRmButtonInfo btnInfo = new BLRmButtonInfo();
                        btnInfo.setFunction(function);
                        btnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, function));
                        mBtnList.add(btnInfo);
                        mUnLeanFunctions.add(function);
                    }
                }
            } catch (SQLException e) {
                // On a database error the list keeps whatever rows were added before the failure.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * With save set and every listed function learned, saving starts at once. Otherwise a warning
     * shows; continue just closes it, and the other choice saves if save is set and something was
     * learned, else opens the channel screen. Example: Next with nothing missing and nothing
     * learned finds allBtnStudy true and saves the stored buttons as they are.
     */
    private void skipAlert(boolean save) {
        
        if (save && allBtnStudy()) {
            new SaveModifyCodeTask().execute();
        } else {
            BLAlert.showDilog(this,
                    null,
                    getString(R.string.str_tv_btn_unlean_hint),
                    getString(R.string.str_continue_lean),
                    getString(R.string.str_next_no_study),
                    new BLDialogOnClickListener() {
                        @Override
                        public void onNegativeClick() {
                            super.onNegativeClick();
                            if (save && !mModifyCodeMap.isEmpty()) {
                                new SaveModifyCodeTask().execute();
                            } else {
                                toAddChannelActivity();
                            }
                        }
                    });
        }
        
    }
    
    /**
     * Opens the channel study screen for the STB channel module related to this module; with no
     * such relation nothing happens and the user stays here. This screen is not finished, and any
     * exception is only logged.
     */
    private void toAddChannelActivity() {
        try {
            ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
            ModuleRelationInfo relationInfo = dao.queryStbChannelModule(mModuleInfo.getModuleId());
            if (relationInfo != null) {
                
                BLModuleInfo moduleInfo = moduleInfoDao.queryForId(relationInfo.getModuleId());
                Intent intent = new Intent(this, RMTVorStbChannelStudyAcivity.class);
                intent.putExtra("INTENT_MODEL", moduleInfo);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Binds rows from mBtnList and reads the activity's learned map and must-learn list to choose
     * each row's state and section title.
     */
    private class BtnAmendAdapter extends ArrayAdapter<BLRmButtonInfo> {
        
        private BLImageLoaderUtils   mImageLoaderUtils;
        /**
         * Per-position cache of whether the row's button has stored codes, so the database is
         * queried once per position; it is keyed by position, not by button, and kept for the
         * adapter's lifetime.
         */
        private HashMap<Integer, Boolean> mBtnCodeMap = new HashMap<Integer, Boolean>();
        
        public BtnAmendAdapter(Context context, List<BLRmButtonInfo> objects) {
            super(context, 0, 0, objects);
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder viewHolder;
            // A new view is inflated only when there is none to recycle; its child views are kept
            // in a ViewHolder tag so later binds skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                
                convertView = getLayoutInflater().inflate(R.layout.rm_btn_item_amend_layout, null);
                viewHolder.btnIconView = (ImageView) convertView.findViewById(R.id.btn_icon_view);
                viewHolder.leanTitleView = (TextView) convertView.findViewById(R.id.lean_title_view);
                viewHolder.btnNameView = (TextView) convertView.findViewById(R.id.btn_name_view);
                viewHolder.fontBtnView = (TextView) convertView.findViewById(R.id.btn_font_view);
                viewHolder.stateLayout = (LinearLayout) convertView.findViewById(R.id.state_layout);
                viewHolder.studyBtn = (Button) convertView.findViewById(R.id.btn_study);
                viewHolder.titleDividerView = convertView.findViewById(R.id.title_divider_view);
                convertView.setTag(viewHolder);
                
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            // Icon, text and background are reset on every bind since a recycled view may carry
            // the previous row's state; showItemView then chooses icon or text.
            viewHolder.fontBtnView.setVisibility(View.GONE);
            viewHolder.btnIconView.setVisibility(View.VISIBLE);
            viewHolder.btnIconView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            
            // Rows with a function use the built-in look for that function; rows without one load
            // their background image path instead.
            if (getItem(position).getFunction() != null) {
                BLRMConstants.showItemView(viewHolder.btnIconView, viewHolder.fontBtnView, getItem(position));
            } else {
                mImageLoaderUtils.displayImage(getItem(position).getBackgroud(), viewHolder.btnIconView, null);
            }
            
            viewHolder.btnNameView.setText(getItem(position).getName());
            // A row learned in this session shows the success colour, label and hook icon,
            // whatever the database holds.
            if (mModifyCodeMap.containsKey(getItem(position))) {
                viewHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
                viewHolder.studyBtn.setText(R.string.str_devices_learn_successfully);
                viewHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
            } else {
                viewHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.gray));
                
                // The code lookup only chooses between the learn-again and remote-correction
                // labels.
                boolean hasCode;
                if (mBtnCodeMap.containsKey(position)) {
                    hasCode = mBtnCodeMap.get(position);
                } else {
                    hasCode = queryBtnHasCodes(getItem(position));
                    mBtnCodeMap.put(position, hasCode);
                }
                viewHolder.studyBtn.setText(hasCode ? R.string.str_devices_learn_again
                        : R.string.str_devices_remote_correction);
                viewHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
            }
            
            // The listener is replaced on every bind so a recycled view's button acts on its
            // current position.
            viewHolder.studyBtn.setOnClickListener(new OnSingleClickListener() {
                
                @Override
                public void doOnClick(View v) {
                    intoStudyRmBtn(getItem(position));
                }
            });
            
            // Each row gets the must-learn or optional title, but it is shown only where the group
            // differs from the row above. Example: rows [power, mute, menu] show titles at
            // positions 0 and 2 only.
            viewHolder.leanTitleView.setText(mMustLeanFunctionList.contains(getItem(position).getFunction()) ? R.string.str_will_learn
                    : R.string.str_btn_select_learn);
            
            // Section title is shown only where the must-learn group changes
            if (position != 0
                    && mMustLeanFunctionList.contains(getItem(position).getFunction()) == mMustLeanFunctionList
                            .contains(getItem(position - 1).getFunction())) {
                viewHolder.leanTitleView.setVisibility(View.GONE);
                viewHolder.titleDividerView.setVisibility(View.GONE);
            } else {
                viewHolder.leanTitleView.setVisibility(View.VISIBLE);
                viewHolder.titleDividerView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
        
        /**
         * A row with a function is swapped for the stored button found by module and function; a
         * row without one uses its own button id. Returns false when no stored button exists, it
         * has no codes, or the database throws.
         */
        private boolean queryBtnHasCodes(BLRmButtonInfo btnInfo) {
            try {
                BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
                BLRmButtonCodeInfoDao dao = new BLRmButtonCodeInfoDao(getHelper());
                if (!TextUtils.isEmpty(btnInfo.getFunction())) {
                    btnInfo = btnDao
                            .queryBtnInfoByFuncation(mModuleInfo.getModuleId(), btnInfo.getFunction());
                }
                
                if (btnInfo == null) {
                    return false;
                }
                
                return !dao.queryCodeListbyBtnId(btnInfo.getButtonId()).isEmpty();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return false;
        }
        
        /**
         * Child views of one row, kept as the view's tag.
         */
        private class ViewHolder {
            LinearLayout stateLayout;
            TextView     btnNameView;
            ImageView    btnIconView;
            TextView     leanTitleView;
            Button       studyBtn;
            TextView     fontBtnView;
            View titleDividerView;
        }
    }
    
    /**
     * Test-sends a learned code and keeps the dialog, button and row so the result handler can
     * close the dialog and record the code against the right row.
     */
    private class SendRmTvCodeTask extends AsyncTask<String, Void, BLStdControlResult> {
        private String         mIrDa;
        private Button         testBtn;
        private BLRmButtonInfo btnInfo;
        private AlertDialog    alertDialog;
        
        public SendRmTvCodeTask(AlertDialog alertDialog, Button testBtn, BLRmButtonInfo btnInfo) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
            this.btnInfo = btnInfo;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button shows testing while sending; it is not reset afterwards because the
            // dialog is dismissed on completion.
            testBtn.setText(R.string.str_devices_testing);
        }
        
        @Override
        protected BLStdControlResult doInBackground(String... params) {
            // The code is kept in a field so onPostExecute stores exactly the code that was sent.
            mIrDa = params[0];
            final BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(mIrDa);
            
            // Up to three sends, returning the first succeeded result; three null or failed
            // results give null.
            for (int i = 0; i < 3; i++) {
                BLStdControlResult result = BLLet.Controller.dnaControl(mDeviceInfo.getDid(),
                        null,
                        controlJson);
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
            // A non-null result here always succeeded, since doInBackground returns nothing else,
            // so null alone means all three sends failed.
            if (result == null) {
                BLCommonUtils.toastShow(RMTVorStbBtnStudyAcivity.this, R.string.str_err_network);
            } else if (result.succeed()) {
                BLAlert.showDilog(RMTVorStbBtnStudyAcivity.this,
                        null,
                        getString(R.string.str_devices_tv_any_reaction),
                        getString(R.string.str_common_yes),
                        getString(R.string.str_common_no),
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // Yes records the code for this row, replacing an earlier one for
                                // the same key, and hides Skip.
                                mModifyCodeMap.put(btnInfo, mIrDa);
                                mBtnAmendAdapter.notifyDataSetChanged();
                                if (!mModifyCodeMap.isEmpty()) {
                                    getRightButton().setVisibility(View.GONE);
                                }
                            }
                            
                            @Override
                            public void onNegativeClick() {
                                super.onNegativeClick();
                                // No starts learning again for the same row.
                                intoStudyRmBtn(btnInfo);
                            }
                        });
            }
        }
    }
    
    /**
     * Uploads the module with its merged button list, then the learned codes, and returns the
     * module edit result; local data changes only in onPostExecute and only on success.
     */
    private class SaveModifyCodeTask extends AsyncTask<Void, Void, FamilyEditResult> {
        
        private BLProgressDialog blProgressDialog;
        /**
         * Built in the background and reused in onPostExecute for the local write, so server and
         * database get the same list.
         */
        private List<BLRmButtonInfo> mBtList;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(RMTVorStbBtnStudyAcivity.this, null);
            blProgressDialog.show();
        }
        
        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            // Builds the upload body before anything else. mModifyCodeMap is left as it is, so a
            // failed save can be tried again and the IR upload sees every learned code.
            mBtList = queryModuleAllCode();
            
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMTVorStbBtnStudyAcivity.this);
            // The timestamp request supplies the key and timestamp; if it fails, null is returned
            // and onPostExecute just closes the progress dialog.
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family's current version; the returned version is stored in
                // onPostExecute.
                moduleParam.setVersion(mBlFamilyInfo.getVersion());
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setFamilyid(mModuleInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                // The whole merged button list, codes included, goes as JSON content for this
                // device.
                moduleContent.setContent(JSON.toJSONString(mBtList));
                moduleContent.setDid(mDeviceInfo.getDid());
                moduleInfo.getModuledev().add(moduleContent);
                
                moduleParam.setModuleinfo(moduleInfo);
                
                String json = JSON.toJSONString(moduleParam);
                // The body is AES-encrypted with the key from the timestamp request. The header
                // signature is MD5 over the same JSON, a fixed salt string, the timestamp and the
                // user id, so json must be the exact string that was encrypted.
                byte[] encryptBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "API_SIGN_SALT_PLACEHOLDER"
                                + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMTVorStbBtnStudyAcivity.this);
                FamilyEditResult editResult = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(),
                        mBlFamilyInfo.getFamilyId(),
                        baseHeadParam,
                        encryptBody,
                        FamilyEditResult.class);

                // The IR upload runs only after a successful edit, and its outcome does not change
                // the returned result.
                if (editResult != null && editResult.getError() == 0) {
                    uploadLeanIrda();
                }
                
                return editResult;
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // On success the new version is stored, the module's local buttons are rewritten and
            // the channel screen opens; the learned map is cleared last so the next resume
            // rebuilds the list and shows Skip. On failure the map stays for another try.
            if (result != null && result.getError() == 0) {
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                updateBtnCode(mBtList);
                toAddChannelActivity();
                mModifyCodeMap.clear();
            }
        }
    }
    
    /**
     * Runs only when the module has a relation row with a positive IR id; posts the learned codes
     * up to three times, stopping at the first success. Exceptions are only logged.
     */
    private void uploadLeanIrda() {
        try {
            final ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
            // The relation row is looked up by the module id as its id.
            ModuleRelationInfo relationInfo = dao.queryForId(mModuleInfo.getModuleId());
            if (relationInfo == null || relationInfo.getIrid() <= 0) {
                return;
            }
            
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(this);
            // Up to three attempts, stopping at the first success
            for (int i = 0; i < 3; i++) {
                BaseResult result = httpAccessor.execute(BLApiUrls.UPLOAD_REVISE_IRDA(),
                        baseHeadParam,
                        uploadLeanIrdaStr(relationInfo.getIrid()),
                        BaseResult.class);
                if (result != null && result.getError() == 0) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds {"userid", "data"} where each learned non-custom button gives {"code", "function",
     * "ircodeid"}. Code bytes go in as Java byte values, so a byte 0xFF appears as -1.
     */
    private String uploadLeanIrdaStr(long irId) {
        JSONObject irdaParam = new JSONObject();
        try {
            irdaParam.put("userid", AppContents.getUserInfo().getUserId());
            JSONArray array = new JSONArray();
            for (Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
                BLRmButtonInfo btnInfo = entry.getKey();
                if (btnInfo.getType() != 1) {
                    
                    String funcation = btnInfo.getFunction();
                    String code = entry.getValue();
                    
                    JSONObject jsonObject = new JSONObject();
                    JSONArray codeJsonArray = new JSONArray();
                    byte[] codeArray = BLCommonUtils.hexStringToByte(code);
                    for (int i = 0; i < codeArray.length; i++) {
                        codeJsonArray.put(codeArray[i]);
                    }
                    
                    jsonObject.put("code", codeJsonArray);
                    jsonObject.put("function", funcation);
                    jsonObject.put("ircodeid", irId);
                    array.put(jsonObject);
                }
            }
            // If anything throws, the object built so far is still returned and sent.
            irdaParam.put("data", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return irdaParam.toString();
    }
    
    /**
     * Replaces the module's local buttons: every row for the module is deleted, then the merged
     * list is written with its codes.
     */
    private void updateBtnCode(List<BLRmButtonInfo> btnList) {
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            btnDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
            btnDao.createOrUpdateBtnListWithCode(btnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Merges stored buttons with learned codes. Unlearned stored buttons get their stored codes
     * loaded, matched ones get the learned code added, and unmatched learned rows are appended.
     * Example: stored [power, menu] and learned [mute, power] give [power, menu, mute]. Returns
     * null on a database error.
     */
    private List<BLRmButtonInfo> queryModuleAllCode() {
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            BLRmButtonCodeInfoDao btnCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
            List<BLRmButtonInfo> btnList = btnDao.queryBtnlist(mModuleInfo.getModuleId());
            List<BLRmButtonInfo> matchedBtns = new ArrayList<BLRmButtonInfo>();
            for (BLRmButtonInfo btnInfo : btnList) {
                Map.Entry<BLRmButtonInfo, String> studyBtnMap = inStudyBtn(btnInfo);
                if (studyBtnMap == null) {
                    // Only buttons without a learned match load their stored codes; a matched
                    // button gets just the learned code added to its current list.
                    btnInfo.setCodeList(btnCodeInfoDao.queryCodeListbyBtnId(btnInfo.getButtonId()));
                } else {
                    String code = studyBtnMap.getValue();
                    BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
                    codeInfo.setCode(code);
                    btnInfo.getCodeList().add(codeInfo);
                    // The learned key is recorded so the second loop does not add it again.
                    matchedBtns.add(studyBtnMap.getKey());
                }
            }
            
            // The learned buttons not matched above have no stored row. They are tagged with this
            // module and given exactly one code, the learned one.
            for (Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
                BLRmButtonInfo btnInfo = entry.getKey();
                if (matchedBtns.contains(btnInfo)) {
                    continue;
                }
                String code = entry.getValue();
                // Rows built in initData carry no module id, so it is set before they join the
                // list.
                btnInfo.setModuleId(mModuleInfo.getModuleId());
                
                BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
                codeInfo.setCode(code);
                btnInfo.getCodeList().clear();
                btnInfo.getCodeList().add(codeInfo);
                btnList.add(btnInfo);
            }
            
            return btnList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    // Custom buttons (type 1) match by button id, the others by function
    private Map.Entry<BLRmButtonInfo, String> inStudyBtn(BLRmButtonInfo btnInfo) {
        // The first match in the map's iteration order wins; an empty map returns null.
        for (Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
            BLRmButtonInfo keyBtnInfo = entry.getKey();
            if (keyBtnInfo.getType() == 1 && btnInfo.getType() == 1) {
                if (keyBtnInfo.getButtonId() == btnInfo.getButtonId()) {
                    return entry;
                }
            } else if (keyBtnInfo.getType() != 1 && btnInfo.getType() != 1) {
                if (keyBtnInfo.getFunction().equals(btnInfo.getFunction())) {
                    return entry;
                }
            }
        }
        return null;
    }
    
    /**
     * Starts learning on the device; when learning ends with a code, the test dialog opens for the
     * same row.
     */
    private void intoStudyRmBtn(final BLRmButtonInfo btnInfo) {
        mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
            
            @Override
            public void end(String irDa) {
                testStduyCode(btnInfo, irDa);
            }
        });
    }
    
    /**
     * Shows the test dialog; each Test press sends the same code through SendRmTvCodeTask on
     * EControlApplication.FULL_TASK_EXECUTOR, and the task closes the dialog when it finishes.
     */
    private void testStduyCode(final BLRmButtonInfo btnInfo, final String irDa) {
        View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);
        
        final Button testBtn = (Button) view.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SendRmTvCodeTask(alertDialog, testBtn, btnInfo).executeOnExecutor(
                        EControlApplication.FULL_TASK_EXECUTOR,
                        irDa);
            }
        });
    }
}
