/*
 * Lets the user learn infrared codes for a TV remote panel module and save them. It builds a fixed
 * list of standard TV functions, adds the module's stored custom buttons, and shows each row with
 * its learn state. Learning runs as learn, then test on the device, then a yes/no confirmation,
 * and only a confirmed code goes into mModifyCodeMap. The adapter reads that map to mark rows, and
 * the save task reads it to merge codes into the stored buttons. Saving sends the whole button
 * list, encrypted, to the family module edit endpoint; on success it reports codes, rewrites local
 * tables, updates the family version and leaves.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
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
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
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
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen controller built on TitleActivity, which supplies the title bar, the right-hand button
 * and back().
 */
public class RMTvEditActivity extends TitleActivity {
    /**
     * Device that hosts the module, looked up in the device manager cache by the module's did;
     * every test send goes to it, and its did is written into the save request.
     */
    private BLDeviceInfo        mDeviceInfo;
    private RmStudyUtils        mRmStudyUtils;
    /**
     * Rows of the list: standard functions first, in the order added in init, then the module's
     * custom buttons. The adapter wraps this same list object.
     */
    private List<BLRmButtonInfo> mBtnList;
    /**
     * Learned but unsaved codes, mapping a row's button object to its hex code string. Putting the
     * same button again replaces its earlier code. Lookups use the key class's equals and
     * hashCode. An empty map makes Save simply go back.
     */
    private HashMap<BLRmButtonInfo,String> mModifyCodeMap;
    private BtnAmendAdapter     mBtnAmendAdapter;
    private ListView            mBtnListView;
    /**
     * Family from the home page's static field; its version goes into the edit request and is
     * replaced by the server's new version after a successful save.
     */
    private BLFamilyInfo        mBlFamilyInfo;
    /**
     * Module passed by the caller under INTENT_MODEL; its id scopes every database query here and
     * its fields are copied into the edit request.
     */
    private BLModuleInfo        mModuleInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModifyCodeMap = new HashMap<BLRmButtonInfo, String>();
        mBtnList = new ArrayList<BLRmButtonInfo>();
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_btn_study);
        setBackWhiteVisible();

        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        // The module must already be set, since the device is found by the module's did.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());

        mRmStudyUtils = RmStudyUtils.getInstance(this);

        // findView must come first, because both setListener and init use the list view it finds.
        findView();
        setListener();
        init();
    }

    private void findView() {
        mBtnListView = (ListView) findViewById(R.id.listview);
    }

    private void setListener() {
        // Save button: with nothing learned it returns at once, with no network call; otherwise
        // the save task does the work off the UI thread.
        setRightButtonOnClickListener(R.string.str_common_save, this.getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if(mModifyCodeMap.isEmpty()) {
                    back();
                    return;
                }
                // Runs on the application's shared executor rather than AsyncTask's default serial
                // queue.
                new SaveModifyCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    private void init() {
        mBtnListView.setDivider(null);//去掉分隔线
        mBtnListView.setBackgroundColor(Color.BLACK);//背景色设置为黑色

        // Standard rows carry only a function key and a display name looked up from that key, with
        // no button id or module id. They are new objects, so they are later matched to stored
        // buttons by function string (see inStudyBtn and queryBtnHasCodes).
        BLRmButtonInfo btn = null;
        btn = new BLRmButtonInfo();
        btn.setFunction("power");//电源部分
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("channel_up");//频道+
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("channel_down");//频道 -
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("volume_up"); //音量+
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("volume_down");//音量 -
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("mute");//静音
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("ok");//OK
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("up");//上
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("down");//下
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("left");//左
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("right");//右
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("tv_av");//av切换
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("back");//返回
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("exit");//退出
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("menu");//菜单
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("home");//主页
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("0");//0
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("1");//1
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("2");//2
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("3");//3
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("4");//4
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("5");//5
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("6");//6
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("7");//7
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("8");//8
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("9");//9
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);

        // Media and playback keys follow the digits; this order is the order shown on screen.
        btn = new BLRmButtonInfo();
        btn.setFunction("playback");//回看
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);
        btn = new BLRmButtonInfo();
        btn.setFunction("dot");//.
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);

        btn = new BLRmButtonInfo();
        btn.setFunction("fast_backward");//快退
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);

        btn = new BLRmButtonInfo();
        btn.setFunction("fast_forward");//快进
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);

        btn = new BLRmButtonInfo();
        btn.setFunction("play");//播放
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);

        btn = new BLRmButtonInfo();
        btn.setFunction("next");//下一个
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);

        btn = new BLRmButtonInfo();
        btn.setFunction("previous");//上一个
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);

        btn = new BLRmButtonInfo();
        btn.setFunction("pause");//暂停
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);

        btn = new BLRmButtonInfo();
        btn.setFunction("stop");//停止
        btn.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn.getFunction()));
        mBtnList.add(btn);



        // Stored custom buttons for this module are appended after the standard rows; on a
        // database error the list keeps only the standard rows.
        try {
            BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            mBtnList.addAll(rmButtonInfoDao.queryCustomBtnlist(mModuleInfo.getModuleId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The adapter holds mBtnList itself, so notifyDataSetChanged re-renders these same
        // objects.
        mBtnAmendAdapter = new BtnAmendAdapter(this, mBtnList);
        mBtnListView.setAdapter(mBtnAmendAdapter);
    }


    /**
     * Called from the save task's background thread after the server accepts the edit. It posts
     * learned codes only when the module's relation record exists and has a positive IR library
     * id. Any exception is printed and swallowed, so a failed upload never undoes the save.
     */
    private void uploadLeanIrda() {
        try {
            ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(getHelper());
            ModuleRelationInfo relationInfo = moduleRelationInfoDao.queryForId(mModuleInfo.getModuleId());
            if (relationInfo != null && relationInfo.getIrid() > 0) {
                // 上报学习记录
                UserHeadParam headParam = new UserHeadParam();
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());

                BLHttpPostAccessor accessor = new BLHttpPostAccessor(this);
                // Up to three attempts, stopping at the first reply with error 0. For example,
                // null, then error 1, then error 0 makes three requests; three failures just end
                // the loop.
                for (int i = 0; i < 3; i++) {
                    BaseResult baseResult = accessor.execute(BLApiUrls.UPLOAD_REVISE_IRDA(), headParam,
                            uploadLeanIrdaStr(relationInfo.getIrid()), BaseResult.class);
                    if (baseResult != null && baseResult.getError() == 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the body {"userid":…, "data":[{"code":[…], "function":…, "ircodeid":…}, …]} with one
     * element per learned entry. Buttons whose type is 1 are skipped, so only buttons of other
     * types, identified by function, are sent.
     */
    private String uploadLeanIrdaStr(long irdaid) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("userid", AppContents.getUserInfo().getUserId());
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<BLRmButtonInfo, String> codeEntry : mModifyCodeMap.entrySet()) {
                BLRmButtonInfo btnInfo = codeEntry.getKey();
                if (btnInfo.getType() == 1) {
                    continue;
                }
                String function = btnInfo.getFunction();
                String rmcode = codeEntry.getValue();
                JSONObject obj = new JSONObject();
                JSONArray col = new JSONArray();
                // The hex code becomes bytes, and each byte is stored as a signed Java int. For
                // example, "FF80" becomes the bytes 0xFF, 0x80 and then the array [-1, -128].
                byte[] codes = BLCommonUtils.hexStringToByte(rmcode);
                for (int i = 0; i < codes.length; i++) {
                    col.put((int)codes[i]);
                }
                obj.put("code", col);
                obj.put("function", function);
                obj.put("ircodeid", irdaid);

                jsonArray.put(obj);
            }
            jsonObject.put("data", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Replaces the module's stored buttons. It deletes every button of the module first, so
     * buttons missing from the new list do not linger, then writes the given list together with
     * each button's codes. Errors are only printed.
     */
    private void updateBtnCode(List<BLRmButtonInfo> btnList) {
        try {
            BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            rmButtonInfoDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
            rmButtonInfoDao.createOrUpdateBtnListWithCode(btnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges learned codes into the module's stored buttons and returns the stored list (the
     * btnlist object) with learned entries appended, or null if the first query fails. It works on
     * a copy of mModifyCodeMap, because matched entries are removed here while the original map is
     * still needed for the IR upload and the per-button reports after saving.
     */
    private List<BLRmButtonInfo> queryModuleAllCode() {
        HashMap<BLRmButtonInfo, String> modifyCodeMapCopy = new HashMap<BLRmButtonInfo, String>(mModifyCodeMap);
        List<BLRmButtonInfo> btnMasterList = null;
        try {
            BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
            List<BLRmButtonInfo> btnlist = rmButtonInfoDao.queryBtnlist(mModuleInfo.getModuleId());
            btnMasterList = btnlist;
            for (BLRmButtonInfo btnInFo : btnlist) {
                // For example, a stored "mute" button and a learned standard "mute" row both have
                // a type other than 1 and the same function, so they match.
                Map.Entry<BLRmButtonInfo, String> codeInfo = inStudyBtn(btnInFo);
                if (codeInfo == null) {
                    // A button with no learned code keeps its stored codes, loaded from the code
                    // table.
                    List<BLRmButtonCodeInfo> codeList = rmButtonCodeInfoDao.queryCodeListbyBtnId(btnInFo.getButtonId());
                    btnInFo.setCodeList(codeList);
                } else {
                    String irDa = codeInfo.getValue();
                    BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
                    buttonCodeInfo.setCode(irDa);
                    // A matched button gets the learned code added to its current code list, and
                    // its stored codes are not loaded from the code table in this branch.
                    btnInFo.getCodeList().add(buttonCodeInfo);

                    // Removing the matched entry from the copy marks it as used, so the second
                    // loop does not add it as a new button.
                    modifyCodeMapCopy.remove(codeInfo.getKey());
                }

            }

            // Whatever is left matches no stored button, for example a standard row never saved
            // before. Each one is tagged with this module's id and appended with its learned code
            // as its only code.
            for (Map.Entry<BLRmButtonInfo, String> modifyEntry : modifyCodeMapCopy.entrySet()) {
                BLRmButtonInfo btnInfo = modifyEntry.getKey();
                String irDa = modifyEntry.getValue();
                btnInfo.setModuleId(mModuleInfo.getModuleId());
                BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
                buttonCodeInfo.setCode(irDa);
                // Because row objects are reused across saves, this keeps each appended button at
                // exactly one code, the latest learned one.
                btnInfo.getCodeList().clear();//防止重复又因为list的缓存
                btnInfo.getCodeList().add(buttonCodeInfo);
                btnlist.add(btnInfo);
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Null when the button query threw before assignment.
        return btnMasterList;
    }

    /**
     * Linear search of the learned map for the entry that matches a stored button. Two buttons of
     * type 1 match by button id; two buttons of any other type match by function string; a type-1
     * button never matches a non-type-1 one. It returns the first hit in HashMap iteration order,
     * or null.
     */
    private Map.Entry<BLRmButtonInfo, String> inStudyBtn(BLRmButtonInfo btnInfo) {
        for (Map.Entry<BLRmButtonInfo, String> modifyEntry : mModifyCodeMap.entrySet()) {
            BLRmButtonInfo modifyBtn = modifyEntry.getKey();

            if (modifyBtn.getType() == 1
                    && btnInfo.getType() == 1) {
                if (modifyBtn.getButtonId() == btnInfo.getButtonId()) {
                    return modifyEntry;
                }
            } else if (modifyBtn.getType() != 1
                    && btnInfo.getType() != 1
                    && modifyBtn.getFunction().equals(btnInfo.getFunction())) {
                // The stored button's function is compared, not null-checked, so learned buttons
                // of these types need a function.
                return modifyEntry;
            }
        }
        return null;
    }

    /**
     * Asks the learning helper to capture an IR code from the device. When end() delivers the
     * code, a relearn is reported to analytics if isReStudy is set, and then the code goes to the
     * test dialog; nothing is stored yet.
     */
    private void intoStudyRmBtn(final BLRmButtonInfo btnInfo, final boolean isReStudy) {
        mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {

            @Override
            public void end(String irDa) {
                if (isReStudy) {
                    BLAppDataUploadUtils.UserClick.onRmPanelReLearn(mModuleInfo, btnInfo.getFunction(), btnInfo.getName(), irDa);
                }
                testStduyCode(btnInfo, irDa);
            }
        });
    }

    /**
     * Shows a dialog with a test button. Pressing it sends irDa to the device through
     * SendRmTvCodeTask, which closes this dialog and asks whether the TV reacted; the code is
     * recorded only on yes.
     */
    private void testStduyCode(final BLRmButtonInfo btnInfo, final String irDa) {
        View amendTestView = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout,null);
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, amendTestView, null, null,null);
        final Button testBtn = (Button) amendTestView.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SendRmTvCodeTask(alertDialog, testBtn, btnInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
            }
        });
    }

    /**
     * List adapter that draws each row's icon or label, its learn state and its learn button.
     */
    private class BtnAmendAdapter extends ArrayAdapter<BLRmButtonInfo> {
        private BLImageLoaderUtils mImageLoaderUtils;
        /**
         * Cache of whether a list position has stored codes, so scrolling does not query the
         * database each time. It is keyed by position and only ever filled in this class.
         */
        private HashMap<Integer, Boolean> mBtnCodeMap = new HashMap<Integer, Boolean>();

        public BtnAmendAdapter(Context context, List<BLRmButtonInfo> list) {
            // Resource and text-view ids are 0 because getView inflates its own row layout.
            super(context, 0, 0, list);
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_btn_item_amend_layout, null);
                holder.btnIconView = (ImageView) convertView.findViewById(R.id.btn_icon_view);
                holder.btnNameView = (TextView) convertView.findViewById(R.id.btn_name_view);
                holder.fontBtnView = (TextView) convertView.findViewById(R.id.btn_font_view);
                holder.stateLayout = (LinearLayout) convertView.findViewById(R.id.state_layout);
                holder.studyBtn = (Button) convertView.findViewById(R.id.btn_study);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set the view look

            holder.fontBtnView.setVisibility(View.GONE);
            // Each bind resets visibility, because a recycled view may have been switched to
            // text-only by showItemView for another function.
            holder.btnIconView.setVisibility(View.VISIBLE);

            // The framed background is reset too, since showItemView removes it for arrow rows.
            holder.btnIconView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            // Rows with a function get a built-in icon or label; rows without one load their
            // background image path through the image loader.
            if (getItem(position).getFunction() != null) {
                showItemView(holder.btnIconView, holder.fontBtnView, getItem(position));
            } else {
                mImageLoaderUtils.displayImage(getItem(position).getBackgroud(), holder.btnIconView, null);
            }

            holder.btnNameView.setText(getItem(position).getName());
            boolean hasCode = false;
            // A code learned in this session takes priority over the stored state when the row is
            // marked.
            if (mModifyCodeMap.containsKey(getItem(position))) {
                holder.stateLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
                holder.studyBtn.setText(R.string.str_devices_learn_successfully);
                holder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
            } else {
                holder.stateLayout.setBackgroundColor(getResources().getColor(R.color.gray));
                // The first bind of a position queries the database; later binds reuse the cached
                // answer.
                if (mBtnCodeMap.containsKey(position)) {
                    hasCode = mBtnCodeMap.get(position);
                } else {
                    hasCode = queryBtnHasCodes(getItem(position));
                    mBtnCodeMap.put(position, hasCode);
                }

                // A stored code gives the "learn again" label, otherwise the correction label;
                // both use the refresh icon.
                holder.studyBtn.setText(hasCode ? R.string.str_devices_learn_again: R.string.str_devices_remote_correction);
                holder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
            }

            // Rows learned in this session keep hasCode false, so learning them again is not
            // reported as a relearn. Only rows with stored codes report one.
            final boolean finalHasCode = hasCode;
            holder.studyBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    intoStudyRmBtn(getItem(position), finalHasCode);
                }
            });

            return convertView;
        }

        /**
         * Standard rows have no button id, so a row with a function is first swapped for the
         * stored button with that function in this module; a row without a function uses its own
         * button id. It returns true only if at least one code exists, and false for a missing
         * button or a database error.
         */
        private boolean queryBtnHasCodes(BLRmButtonInfo btnInfo) {
            try {
                BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
                if (!TextUtils.isEmpty(btnInfo.getFunction())) {
                    btnInfo = rmButtonInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(),
                            btnInfo.getFunction());
                }

                if (btnInfo != null) {
                    return !rmButtonCodeInfoDao.queryCodeListbyBtnId(btnInfo.getButtonId()).isEmpty();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Holds one row's child views, kept in the row view's tag so they are found once per
         * inflated view.
         */
        private class ViewHolder {
            public ImageView btnIconView;

            public TextView btnNameView;

            public TextView fontBtnView;

            public LinearLayout stateLayout;

            public Button studyBtn;

        }

        /**
         * Chooses the visual for a function. Some functions get a drawable, while the rest hide
         * the image and show the name as text instead. Functions not listed change nothing here.
         * The function must be non-null; getView checks this before calling.
         */
        private void showItemView(ImageView image, TextView text, BLRmButtonInfo info) {
            String function = info.getFunction();
            text.setText(info.getName());
            if (function.equals("power")) {
                image.setImageResource(R.drawable.rm_icon_power);
            } else if (function.equals("mute")) {
                image.setImageResource(R.drawable.icon_rm_mute);
            } else if (function.equals("tv_av")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("volume_up")) {
                image.setImageResource(R.drawable.rm_temp_add);
            } else if (function.equals("volume_down")) {
                image.setImageResource(R.drawable.rm_temp_sub);
            } else if (function.equals("back")) {
                image.setImageResource(R.drawable.icon_rm_return);
            } else if (function.equals("exit")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("menu")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("home")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("channel_up")) {
                image.setImageResource(R.drawable.rm_icon_wind_up);
            } else if (function.equals("channel_down")) {
                image.setImageResource(R.drawable.rm_icon_wind_down);
            } else if (function.equals("fast_forward")) {
                image.setImageResource(R.drawable.icon_fast_forward_normal);
            } else if (function.equals("fast_backward")) {
                image.setImageResource(R.drawable.icon_rewind_normal);
            } else if (function.equals("stop")) {
                image.setImageResource(R.drawable.icon_stop_normal);
            } else if (function.equals("play")) {
                image.setImageResource(R.drawable.icon_play_normal);
            } else if (function.equals("pause")) {
                image.setImageResource(R.drawable.icon_pause_normal);
            } else if (function.equals("next")) {
                image.setImageResource(R.drawable.icon_next_normal);
            } else if (function.equals("previous")) {
                image.setImageResource(R.drawable.icon_previous_normal);
            } else if (function.equals("up")) {
                // Arrow keys use their own selector drawable, so the framed background set in
                // getView is cleared.
                image.setBackgroundResource(0);
                image.setImageResource(R.drawable.rm_up_selector);
            } else if (function.equals("down")) {
                image.setBackgroundResource(0);
                image.setImageResource(R.drawable.rm_down_selector);
            } else if (function.equals("left")) {
                image.setBackgroundResource(0);
                image.setImageResource(R.drawable.rm_left_selector);
            } else if (function.equals("right")) {
                image.setBackgroundResource(0);
                image.setImageResource(R.drawable.rm_right_selector);
            } else if (function.equals("ok")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("0")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("1")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("2")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("3")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("4")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("5")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("6")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("7")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("8")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("9")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("playback")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("channel_length")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else if (function.equals("dot")) {
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Sends a just-learned code to the device so the user can check that the TV reacts, showing
     * "testing" on the dialog button while it runs.
     */
    private class SendRmTvCodeTask extends AsyncTask<String, Void, BLStdControlResult> {
        private AlertDialog alertDialog;
        private Button testBtn;
        private BLRmButtonInfo btnInfo;
        private String mIrDa;
        public SendRmTvCodeTask(AlertDialog alertDialog,Button testBtn,BLRmButtonInfo btnInfo) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
            this.btnInfo = btnInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testBtn.setText(R.string.str_devices_testing);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            // The code is kept in a field so the yes callback can record it against the button.
            mIrDa = params[0];
            BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(mIrDa);
            // Up to three control attempts; the first succeeded result is returned, so any
            // non-null result has succeeded. If all three fail, null leads to a network error
            // toast.
            for (int i = 0; i < 3; i++) {
                BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(),
                        mDeviceInfo.getDid(), null, controlParam);
                if(result != null && result.succeed()) {
                    return result;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // The test dialog closes on every outcome.
            alertDialog.dismiss();
            if (null == result) {
                BLCommonUtils.toastShow(RMTvEditActivity.this, R.string.str_err_network);
            } else if(!isFinishing() && result.succeed()){
                BLAlert.showDilog(RMTvEditActivity.this, null, getString(R.string.str_devices_tv_any_reaction), getString(R.string.str_common_yes),
                		getString(R.string.str_common_no), new BLDialogOnClickListener() {
							
							@Override
							public void onPositiveClick() {
								super.onPositiveClick();
								// Yes stores or replaces the code for this button and redraws the
								// list, so the row shows the learned state.
								mModifyCodeMap.put(btnInfo, mIrDa);
                                mBtnAmendAdapter.notifyDataSetChanged();
							}
							
							@Override
							public void onNegativeClick() {
								super.onNegativeClick();
								// No restarts learning for the same button; isReStudy is false, so
								// no relearn is reported.
								intoStudyRmBtn(btnInfo, false);
							}
						});
            }
        }
    }

    /**
     * Saves all learned codes: it merges them, gets a timestamp and key, posts the encrypted
     * module edit, and on success uploads to the IR library. Then on the UI thread it updates
     * local data and reports each learned button.
     */
    private class SaveModifyCodeTask extends AsyncTask<Void, Void, FamilyEditResult> {
        /**
         * The merged list is built in the background and reused in onPostExecute, so the local
         * tables get the same list that was sent.
         */
        List<BLRmButtonInfo> mBtList;
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks the screen until the task ends; it is dismissed on every outcome in
            // onPostExecute.
            blProgressDialog = BLProgressDialog.createDialog(RMTvEditActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            // The merge reads the database before any network call.
            mBtList = queryModuleAllCode();
            // The timestamp reply supplies both the timestamp and the encryption key; if it is
            // missing or reports an error, the task returns null and the learned codes stay
            // unsaved.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMTvEditActivity.this);
            //参数
            if (timestampResult == null || timestampResult.getError() != 0) {
                return null;
            }
            CreateModuleParam createModuleParam = new CreateModuleParam();
            createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
            createModuleParam.setVersion(mBlFamilyInfo.getVersion());

            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setModuleid(mModuleInfo.getModuleId());
            moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
            moduleInfo.setFamilyid(mModuleInfo.getFamilyId());
            moduleInfo.setModuletype(mModuleInfo.getType());
            moduleInfo.setName(mModuleInfo.getName());
            moduleInfo.setRoomid(mModuleInfo.getRoomId());
            moduleInfo.setIcon(mModuleInfo.getIconPath());
            moduleInfo.setExtend(mModuleInfo.getExtend());

            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            // The whole merged button list, with codes, is serialized as one JSON string for this
            // device.
            moduleContent.setContent(JSON.toJSONString(mBtList));
            moduleContent.setDid(mDeviceInfo.getDid());

            moduleInfo.getModuledev().add(moduleContent);

            createModuleParam.setModuleinfo(moduleInfo);

            String paramString = JSON.toJSONString(createModuleParam);
            // The request body is the parameter JSON encrypted with the key from the timestamp
            // reply.
            byte[] requestBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), paramString);

            // The signature is MD5 over the plaintext JSON, a fixed string, the timestamp and the
            // user id, in that order. It must use the same JSON string that was encrypted.
            UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(paramString + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            headParam.setLoginsession(AppContents.getUserInfo().getSession());
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            headParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(RMTvEditActivity.this);
            FamilyEditResult familyEditResult = familyHttpPostAccesser.execute(BLApiUrls.Family.EDIT_MODULE(), mBlFamilyInfo.getFamilyId(), headParam,
                    requestBytes, FamilyEditResult.class);

            // The IR library upload runs only after the server accepts the edit, and its outcome
            // does not change the result returned.
            if (familyEditResult != null && familyEditResult.getError() == 0) {
                uploadLeanIrda();
            }

            return familyEditResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult familyEditResult) {
            super.onPostExecute(familyEditResult);
            blProgressDialog.dismiss();
            // On null or an error nothing else happens: the map keeps its codes and the screen
            // stays open, so the user can press Save again.
            if (null != familyEditResult && familyEditResult.getError() == 0) {
                // The version returned by the server replaces the local family version before the
                // family is stored again.
                mBlFamilyInfo.setVersion(familyEditResult.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                // The local button tables are rewritten to match what the server accepted.
                updateBtnCode(mBtList);

                // Both values default to empty. brandId stays empty when the module's extend JSON
                // cannot be parsed.
                String brandId = "";
                String pid = "";

                ModuleRelationInfo extendInfo = null;
                try {
                    // A parse failure or a missing brand id throws here, is caught, and leaves
                    // brandId empty; extendInfo stays null if parsing itself fails.
                    extendInfo = JSON.parseObject(mModuleInfo.getExtend(), ModuleRelationInfo.class);
                    brandId = String.valueOf(extendInfo.getBrandid());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Custom panel modules take the pid from their extend data; other module types map
                // their type to a pid.
                if (mModuleInfo.getType() == BLModuleType.RM_CUSTONM_PANEL_TYPE && extendInfo != null) {
                    pid = extendInfo.getPid();
                } else {
                    pid = BLCommonUtils.rmModuleType2Pid(mModuleInfo.getType());
                }

                // One report per learned button, including type-1 buttons that the IR upload
                // skips.
                for (BLRmButtonInfo studiedBtn : mModifyCodeMap.keySet()) {
                    BLAppDataUploadUtils.RMDevice.onButtonStudy(pid, mDeviceInfo.getDid(), brandId,
                            studiedBtn.getFunction(), mModifyCodeMap.get(studiedBtn));
                }

                // Leaves the screen only after a successful save.
                back();
            }
        }
    }

}
