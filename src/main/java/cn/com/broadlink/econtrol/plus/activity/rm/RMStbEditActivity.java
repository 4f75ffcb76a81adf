/*
 * Lets the user re-learn the infrared codes of a set-top-box remote panel and save them to the
 * family module. On start it lists a fixed set of standard buttons, followed by the module's
 * custom buttons from the local database. An adapter marks each row as newly learned, stored
 * before, or never learned. A row's button starts IR learning on the device, and the learned code
 * is sent back through the device as a test. Only after the user confirms that the appliance
 * reacted is the code kept in mModifyCodeMap. Saving merges those codes with the stored ones and
 * posts the module to the family edit service with an encrypted, signed body; on success it
 * updates the local database, uploads the standard buttons' codes, reports each learned button and
 * closes the screen.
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the two AsyncTask subclasses do work off the main thread. Learned codes exist only in
 * mModifyCodeMap until SaveModifyCodeTask completes, so leaving the screen without saving discards
 * them.
 */
public class RMStbEditActivity extends TitleActivity {

    /**
     * Module received in the intent under "INTENT_MODEL". Its module id scopes every database
     * query here, and its fields fill the module sent on save.
     */
    private BLModuleInfo mModuleInfo;
    private ListView     mBtnListView;
    /**
     * Learned codes waiting to be saved, as hex strings, keyed by the very button objects held in
     * mBtnList so that the adapter can look rows up with getItem(position). Learning the same
     * button again replaces its earlier code, because put overwrites the value for an existing
     * key.
     */
    private HashMap<BLRmButtonInfo, String> mModifyCodeMap = new HashMap<BLRmButtonInfo, String>();
    /**
     * Row order is the standard buttons in the order init adds them, then the custom buttons
     * returned by the database.
     */
    private List<BLRmButtonInfo>            mBtnList       = new ArrayList<BLRmButtonInfo>();
    private BtnAmendAdapter                 mBtnAmendAdapter;
    private RmStudyUtils                    mRmStudyUtils;
    /**
     * Device found in the manager's cache by the module's did. It is used to learn codes, to send
     * test codes, and its did goes into the saved module content.
     */
    private BLDeviceInfo                    mDeviceInfo;
    /**
     * Family shared from HomePageActivity. Its version is sent with the edit request and replaced
     * by the version the server returns.
     */
    private BLFamilyInfo                    mBlFamilyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_btn_study);
        setBackWhiteVisible();
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Needs mModuleInfo from the previous line, so these two reads cannot be swapped.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mRmStudyUtils = RmStudyUtils.getInstance(this);
        findView();
        setListener();
        // init must run after findView, because it configures mBtnListView and sets its adapter.
        init();
    }

    private void findView() {
        mBtnListView = (ListView) findViewById(R.id.listview);
    }

    private void setListener() {

        // Right title button saves. When nothing was learned it only goes back; otherwise the save
        // runs on the application's shared executor.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white),
            new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    if (mModifyCodeMap.isEmpty()) {
                        back();
                    } else {
                        new SaveModifyCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }

                }
            });

    }

    /**
     * Builds the row list. Each standard button is created in memory with only a function key and
     * a localized name from BLRMConstants; no button id or type is set, so those rows are later
     * matched to stored rows by function. The module's custom buttons are appended after them.
     */
    private void init() {
        mBtnListView.setDivider(null);
        mBtnListView.setBackgroundColor(Color.BLACK);

        BLRmButtonInfo btn_power = new BLRmButtonInfo();
        btn_power.setFunction("power");
        btn_power.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_power.getFunction()));
        mBtnList.add(btn_power);

        BLRmButtonInfo btn_chanle_up = new BLRmButtonInfo();
        btn_chanle_up.setFunction("channel_up");
        btn_chanle_up.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_chanle_up.getFunction()));
        mBtnList.add(btn_chanle_up);

        BLRmButtonInfo btn_chanle_down = new BLRmButtonInfo();
        btn_chanle_down.setFunction("channel_down");
        btn_chanle_down.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_chanle_down.getFunction()));
        mBtnList.add(btn_chanle_down);

        BLRmButtonInfo btn_volume_up = new BLRmButtonInfo();
        btn_volume_up.setFunction("volume_up");
        btn_volume_up.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_volume_up.getFunction()));
        mBtnList.add(btn_volume_up);

        BLRmButtonInfo btn_volume_down = new BLRmButtonInfo();
        btn_volume_down.setFunction("volume_down");
        btn_volume_down.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_volume_down.getFunction()));
        mBtnList.add(btn_volume_down);

        BLRmButtonInfo btn_mute = new BLRmButtonInfo();
        btn_mute.setFunction("mute");
        btn_mute.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_mute.getFunction()));
        mBtnList.add(btn_mute);

        BLRmButtonInfo btn_ok = new BLRmButtonInfo();
        btn_ok.setFunction("ok");
        btn_ok.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_ok.getFunction()));
        mBtnList.add(btn_ok);

        BLRmButtonInfo btn_up = new BLRmButtonInfo();
        btn_up.setFunction("up");
        btn_up.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_up.getFunction()));
        mBtnList.add(btn_up);

        BLRmButtonInfo btn_down = new BLRmButtonInfo();
        btn_down.setFunction("down");
        btn_down.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_down.getFunction()));
        mBtnList.add(btn_down);

        BLRmButtonInfo btn_left = new BLRmButtonInfo();
        btn_left.setFunction("left");
        btn_left.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_left.getFunction()));
        mBtnList.add(btn_left);

        BLRmButtonInfo btn_right = new BLRmButtonInfo();
        btn_right.setFunction("right");
        btn_right.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_right.getFunction()));
        mBtnList.add(btn_right);

        BLRmButtonInfo btn_back = new BLRmButtonInfo();
        btn_back.setFunction("back");
        btn_back.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_back.getFunction()));
        mBtnList.add(btn_back);

        BLRmButtonInfo btn_exit = new BLRmButtonInfo();
        btn_exit.setFunction("exit");
        btn_exit.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_exit.getFunction()));
        mBtnList.add(btn_exit);

        BLRmButtonInfo btn_menu = new BLRmButtonInfo();
        btn_menu.setFunction("menu");
        btn_menu.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_menu.getFunction()));
        mBtnList.add(btn_menu);

        BLRmButtonInfo btn_home = new BLRmButtonInfo();
        btn_home.setFunction("home");
        btn_home.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_home.getFunction()));
        mBtnList.add(btn_home);

        BLRmButtonInfo btn_0 = new BLRmButtonInfo();
        btn_0.setFunction("0");
        btn_0.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_0.getFunction()));
        mBtnList.add(btn_0);

        BLRmButtonInfo btn_1 = new BLRmButtonInfo();
        btn_1.setFunction("1");
        btn_1.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_1.getFunction()));
        mBtnList.add(btn_1);

        BLRmButtonInfo btn_2 = new BLRmButtonInfo();
        btn_2.setFunction("2");
        btn_2.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_2.getFunction()));
        mBtnList.add(btn_2);

        BLRmButtonInfo btn_3 = new BLRmButtonInfo();
        btn_3.setFunction("3");
        btn_3.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_3.getFunction()));
        mBtnList.add(btn_3);

        BLRmButtonInfo btn_4 = new BLRmButtonInfo();
        btn_4.setFunction("4");
        btn_4.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_4.getFunction()));
        mBtnList.add(btn_4);

        BLRmButtonInfo btn_5 = new BLRmButtonInfo();
        btn_5.setFunction("5");
        btn_5.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_5.getFunction()));
        mBtnList.add(btn_5);

        BLRmButtonInfo btn_6 = new BLRmButtonInfo();
        btn_6.setFunction("6");
        btn_6.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_6.getFunction()));
        mBtnList.add(btn_6);

        BLRmButtonInfo btn_7 = new BLRmButtonInfo();
        btn_7.setFunction("7");
        btn_7.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_7.getFunction()));
        mBtnList.add(btn_7);

        BLRmButtonInfo btn_8 = new BLRmButtonInfo();
        btn_8.setFunction("8");
        btn_8.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_8.getFunction()));
        mBtnList.add(btn_8);

        BLRmButtonInfo btn_9 = new BLRmButtonInfo();
        btn_9.setFunction("9");
        btn_9.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_9.getFunction()));
        mBtnList.add(btn_9);

        BLRmButtonInfo btn_playback = new BLRmButtonInfo();
        btn_playback.setFunction("playback");
        btn_playback.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_playback.getFunction()));
        mBtnList.add(btn_playback);

        BLRmButtonInfo btn_dot = new BLRmButtonInfo();
        btn_dot.setFunction("dot");
        btn_dot.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_dot.getFunction()));
        mBtnList.add(btn_dot);

        BLRmButtonInfo btn_fast_backward = new BLRmButtonInfo();
        btn_fast_backward.setFunction("fast_backward");
        btn_fast_backward.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_fast_backward.getFunction()));
        mBtnList.add(btn_fast_backward);

        BLRmButtonInfo btn_fast_forward = new BLRmButtonInfo();
        btn_fast_forward.setFunction("fast_forward");
        btn_fast_forward.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_fast_forward.getFunction()));
        mBtnList.add(btn_fast_forward);

        BLRmButtonInfo btn_play = new BLRmButtonInfo();
        btn_play.setFunction("play");
        btn_play.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_play.getFunction()));
        mBtnList.add(btn_play);

        BLRmButtonInfo btn_next = new BLRmButtonInfo();
        btn_next.setFunction("next");
        btn_next.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_next.getFunction()));
        mBtnList.add(btn_next);

        BLRmButtonInfo btn_previous = new BLRmButtonInfo();
        btn_previous.setFunction("previous");
        btn_previous.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_previous.getFunction()));
        mBtnList.add(btn_previous);

        BLRmButtonInfo btn_pause = new BLRmButtonInfo();
        btn_pause.setFunction("pause");
        btn_pause.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_pause.getFunction()));
        mBtnList.add(btn_pause);

        BLRmButtonInfo btn_stop = new BLRmButtonInfo();
        btn_stop.setFunction("stop");
        btn_stop.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn_stop.getFunction()));
        mBtnList.add(btn_stop);

        // If the query fails, the screen still shows the standard buttons.
        try {
            BLRmButtonInfoDao infoDao = new BLRmButtonInfoDao(getHelper());
            mBtnList.addAll(infoDao.queryCustomBtnlist(mModuleInfo.getModuleId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mBtnAmendAdapter = new BtnAmendAdapter(this, mBtnList);

        mBtnListView.setAdapter(mBtnAmendAdapter);
    }

    /**
     * Runs on the background thread after the module edit succeeds. It sends the learned codes to
     * the revise-IR endpoint, but only when the module has a relation record with a positive irid.
     * It makes at most three attempts and stops at the first response whose error is 0. Any
     * exception ends the upload silently, and the save result does not depend on it.
     */
    private void uploadLeanIrda() {
        try {
            ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(getHelper());
            ModuleRelationInfo moduleRelationInfo = moduleRelationInfoDao.queryForId(mModuleInfo.getModuleId());
            // The relation record is looked up by module id. Without it, or with an irid of zero
            // or less, the codes have no IR code set to attach to.
            if (moduleRelationInfo == null || moduleRelationInfo.getIrid() <= 0) {
                return;
            }
            UserHeadParam userHeadParam = new UserHeadParam();
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(this);
            // The request body is rebuilt on every attempt from the current mModifyCodeMap.
            for (int i = 0; i < 3; i++) {
                BaseResult baseResult = httpPostAccessor.execute(BLApiUrls.UPLOAD_REVISE_IRDA(), userHeadParam,
                    uploadLeanIrdaStr(moduleRelationInfo.getIrid()), BaseResult.class);
                if (baseResult != null && baseResult.getError() == 0) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds {"userid":..., "data":[{"code":[...], "function":..., "ircodeid":irid}, ...]} from
     * mModifyCodeMap. Each hex code is converted to bytes, and each byte is put as a Java byte
     * widened to int, so it is signed: a byte 0xFF appears as -1 and 0x7F as 127. If an exception
     * occurs, the object built so far is still returned.
     */
    private String uploadLeanIrdaStr(long irid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", AppContents.getUserInfo().getUserId());
            JSONArray dataList = new JSONArray();
            for (Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
                BLRmButtonInfo btnInfo = entry.getKey();
                // custom buttons (type 1) are not uploaded
                if (btnInfo.getType() == 1) {
                    continue;
                }
                String function = btnInfo.getFunction();
                String code = entry.getValue();
                JSONObject btnObject = new JSONObject();
                JSONArray codeArr = new JSONArray();
                // A null code or a failing conversion throws here; the catch below then returns
                // the body without the "data" array.
                byte[] b = BLCommonUtils.hexStringToByte(code);
                for (int i = 0; i < b.length; i++) {
                    codeArr.put(b[i]);
                }
                btnObject.put("code", codeArr);
                btnObject.put("function", function);
                btnObject.put("ircodeid", irid);
                dataList.put(btnObject);
            }
            jsonObject.put("data", dataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Replaces the module's stored buttons with the merged list. The delete must run first;
     * running it after the write would erase the buttons just written. It is called only after the
     * server accepted the same list, so the local database matches what was uploaded.
     */
    private void updateBtnCode(List<BLRmButtonInfo> list) {
        try {
            BLRmButtonInfoDao infoDao = new BLRmButtonInfoDao(getHelper());
            infoDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
            infoDao.createOrUpdateBtnListWithCode(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges learned codes into the module's stored buttons. A stored button matched by inStudyBtn
     * gets the new code appended to the code list it came with from queryBtnlist. An unmatched
     * stored button loads its stored codes. Learned buttons with no stored row get the module id
     * and exactly one code, and are appended. Example: stored rows power and custom id 5, learned
     * power and mute: power gets the new code appended, id 5 keeps its codes, and mute is added as
     * a new entry. Returns null if the first query throws.
     */
    private List<BLRmButtonInfo> queryModuleAllCode() {
        // Works on a copy, because entries are removed while matching and onPostExecute still
        // reads mModifyCodeMap for reporting.
        HashMap<BLRmButtonInfo, String> mCodeMap = new HashMap<BLRmButtonInfo, String>(mModifyCodeMap);
        List<BLRmButtonInfo> list = null;
        try {
            BLRmButtonInfoDao infoDao = new BLRmButtonInfoDao(getHelper());
            BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
            list = infoDao.queryBtnlist(mModuleInfo.getModuleId());
            for (BLRmButtonInfo btnInfo : list) {
                Map.Entry<BLRmButtonInfo, String> entry = inStudyBtn(btnInfo);
                if (entry == null) {
                    btnInfo.setCodeList(codeInfoDao.queryCodeListbyBtnId(btnInfo.getButtonId()));
                } else {
                    String code = entry.getValue();
                    BLRmButtonCodeInfo blRmButtonCodeInfo = new BLRmButtonCodeInfo();
                    blRmButtonCodeInfo.setCode(code);
                    btnInfo.getCodeList().add(blRmButtonCodeInfo);
                    // Removes by the learned object (the map key), not by the stored button, since
                    // the copy is keyed by the learned objects.
                    mCodeMap.remove(entry.getKey());
                }

            }
            for (Map.Entry<BLRmButtonInfo, String> entry : mCodeMap.entrySet()) {
                BLRmButtonInfo btnInfo = entry.getKey();
                String code = entry.getValue();
                btnInfo.setModuleId(mModuleInfo.getModuleId());
                BLRmButtonCodeInfo blRmButtonCodeInfo = new BLRmButtonCodeInfo();
                blRmButtonCodeInfo.setCode(code);
                // The learned object may be a custom row that already carries codes from the
                // database, so it is cleared to hold only the new code.
                btnInfo.getCodeList().clear();
                btnInfo.getCodeList().add(blRmButtonCodeInfo);
                list.add(btnInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Finds the learned entry for a stored button by a linear scan and returns the first match, or
     * null. A type-1 button and a non-type-1 button never match each other, even if their ids or
     * functions are equal.
     */
    private Map.Entry<BLRmButtonInfo, String> inStudyBtn(BLRmButtonInfo btnInfo) {
        for (Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
            BLRmButtonInfo keyInfo = entry.getKey();
            // custom buttons (type 1) match by id, the others by function
            if ((keyInfo.getType() == 1) && (btnInfo.getType() == 1)) {
                if (keyInfo.getButtonId() == btnInfo.getButtonId()) {
                    return entry;
                }
            } else if ((keyInfo.getType() != 1)
                && (btnInfo.getType() != 1)) {
                if (keyInfo.getFunction().equals(btnInfo.getFunction())) {
                    return entry;
                }
            }

        }
        return null;
    }

    /**
     * Starts IR learning on the device. When a code arrives, a relearn event is reported only when
     * isReStudy is true, and then the code goes to the test dialog. isReStudy is the adapter's
     * "codes already stored" flag, and it is false when learning restarts after the user says the
     * test had no effect.
     */
    private void intoStudyRmBtn(final BLRmButtonInfo btnInfo, final boolean isReStudy) {
        mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
            @Override
            public void end(String ir) {
                if (isReStudy) {
                    BLAppDataUploadUtils.UserClick.onRmPanelReLearn(mModuleInfo, btnInfo.getFunction(), btnInfo.getName(), ir);
                }
                testStduyCode(btnInfo, ir);
            }
        });
    }

    /**
     * Shows the test dialog. Each tap on its test button sends the learned code through a new
     * SendRmTvCodeTask, which receives ir as its executor argument and closes the dialog when
     * done.
     */
    private void testStduyCode(final BLRmButtonInfo btnInfo, final String ir) {
        final View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);
        final Button testBtn = (Button) view.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                new SendRmTvCodeTask(alertDialog, testBtn, btnInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, ir);
            }

        });
    }

    /**
     * Binds one row per button in mBtnList and starts learning from the row's button.
     */
    private class BtnAmendAdapter extends ArrayAdapter<BLRmButtonInfo> {
        private BLImageLoaderUtils       mImageLoaderUtils;
        /**
         * Caches, by row position, whether the button already has stored codes, so the database is
         * queried once per position instead of on every bind. It is never cleared; positions stay
         * valid because mBtnList is not reordered after init.
         */
        private HashMap<Integer, Boolean> mBtnCodeMap  = new HashMap<Integer, Boolean>();

        public BtnAmendAdapter(Context context, List<BLRmButtonInfo> objects) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, 0, objects);
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder = null;
            if (convertView == null) {
                mHolder = new ViewHolder();
                // Inflates a new row only when there is no recycled view; recycled rows reuse the
                // holder stored in their tag.
                convertView = getLayoutInflater().inflate(R.layout.rm_btn_item_amend_layout, null);
                mHolder.btnIconView = (ImageView) convertView.findViewById(R.id.btn_icon_view);
                mHolder.btnNameView = (TextView) convertView.findViewById(R.id.btn_name_view);
                mHolder.fontBtnView = (TextView) convertView.findViewById(R.id.btn_font_view);
                mHolder.stateLayout = (LinearLayout) convertView.findViewById(R.id.state_layout);
                mHolder.studyBtn = (Button) convertView.findViewById(R.id.btn_study);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // Visibility and background are reset on every bind, because showItemView may have
            // hidden the icon or cleared its background for the row's previous button.
            mHolder.fontBtnView.setVisibility(View.GONE);
            mHolder.btnIconView.setVisibility(View.VISIBLE);
            mHolder.btnIconView.setBackgroundResource(R.drawable.rm_black_margin_selector);

            // A button without a function shows an image loaded from its getBackgroud path instead
            // of a built-in icon.
            if (getItem(position).getFunction() != null) {
                showItemView(mHolder.btnIconView, mHolder.fontBtnView, getItem(position));
            } else {
                mImageLoaderUtils.displayImage(getItem(position).getBackgroud(), mHolder.btnIconView, null);
            }
            mHolder.btnNameView.setText(getItem(position).getName());
            boolean hasCodes = false;
            // A button learned in this session shows "learned successfully" with a hook icon on
            // the study colour. Otherwise the row is gray, and the button text depends on whether
            // codes are stored: "learn again" if they are, "remote correction" if not.
            if (mModifyCodeMap.containsKey(getItem(position))) {
                mHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
                mHolder.studyBtn.setText(R.string.str_devices_learn_successfully);
                mHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
            } else {
                mHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.gray));
                if (mBtnCodeMap.containsKey(position)) {
                    hasCodes = mBtnCodeMap.get(position);
                } else {
                    hasCodes = queryBtnHasCodes(getItem(position));
                    mBtnCodeMap.put(position, hasCodes);
                }
                mHolder.studyBtn.setText(hasCodes ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
                mHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
            }
            // hasCodes stays false for rows learned in this session, so learning such a row again
            // does not report a relearn.
            final boolean finalHasCodes = hasCodes;
            mHolder.studyBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    // getItem(position) is read at click time, so the listener acts on the row's
                    // current button even after the view is recycled.
                    intoStudyRmBtn(getItem(position), finalHasCodes);
                }
            });

            return convertView;
        }

        /**
         * Standard buttons are built in memory with no id, so a button with a function is first
         * looked up in the database by module id and function. A button without a function is
         * checked by its own buttonId. Returns false when there is no stored row, the row has no
         * codes, or a query throws.
         */
        private boolean queryBtnHasCodes(BLRmButtonInfo btnInfo) {
            try {
                BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
                BLRmButtonInfo blRmButtonInfo = btnInfo;
                if (!TextUtils.isEmpty(blRmButtonInfo.getFunction())) {
                    blRmButtonInfo = blRmButtonInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), blRmButtonInfo.getFunction());
                }
                if (blRmButtonInfo != null) {
                    List<BLRmButtonCodeInfo> list = rmButtonCodeInfoDao.queryCodeListbyBtnId(blRmButtonInfo.getButtonId());
                    return !list.isEmpty();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Chooses the row icon by function. Text-style functions hide the icon and show fontView
         * with the button's name. The four arrows drop the framed background set in getView and
         * use their own selectors. Any other function keeps the state getView set. The caller only
         * passes buttons with a non-null function.
         */
        private void showItemView(ImageView view, TextView fontView, BLRmButtonInfo btnInfo) {
            String function = btnInfo.getFunction();
            fontView.setText(btnInfo.getName());
            if (function.equals("power")) {
                view.setImageResource(R.drawable.rm_icon_power);
            } else if (function.equals("mute")) {
                view.setImageResource(R.drawable.icon_rm_mute);
            } else if (function.equals("tv_av")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("volume_up")) {
                view.setImageResource(R.drawable.rm_temp_add);
            } else if (function.equals("volume_down")) {
                view.setImageResource(R.drawable.rm_temp_sub);
            } else if (function.equals("back")) {
                view.setImageResource(R.drawable.icon_rm_return);
            } else if (function.equals("channel_up")) {
                view.setImageResource(R.drawable.rm_icon_wind_up);
            } else if (function.equals("channel_down")) {
                view.setImageResource(R.drawable.rm_icon_wind_down);
            } else if (function.equals("up")) {
                view.setBackgroundResource(0);
                view.setImageResource(R.drawable.rm_up_selector);
            } else if (function.equals("down")) {
                view.setBackgroundResource(0);
                view.setImageResource(R.drawable.rm_down_selector);
            } else if (function.equals("left")) {
                view.setBackgroundResource(0);
                view.setImageResource(R.drawable.rm_left_selector);
            } else if (function.equals("right")) {
                view.setBackgroundResource(0);
                view.setImageResource(R.drawable.rm_right_selector);
            } else if (function.equals("ok")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("0")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("1")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("2")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("3")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("4")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("5")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("6")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("7")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("8")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("9")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("playback")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("exit")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("menu")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("home")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("channel_length")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("dot")) {
                view.setVisibility(View.GONE);
                fontView.setVisibility(View.VISIBLE);
            } else if (function.equals("fast_forward")) {
                view.setImageResource(R.drawable.icon_fast_forward_normal);
            } else if (function.equals("fast_backward")) {
                view.setImageResource(R.drawable.icon_rewind_normal);
            } else if (function.equals("stop")) {
                view.setImageResource(R.drawable.icon_stop_normal);
            } else if (function.equals("play")) {
                view.setImageResource(R.drawable.icon_play_normal);
            } else if (function.equals("pause")) {
                view.setImageResource(R.drawable.icon_pause_normal);
            } else if (function.equals("next")) {
                view.setImageResource(R.drawable.icon_next_normal);
            } else if (function.equals("previous")) {
                view.setImageResource(R.drawable.icon_previous_normal);
            }
        }

        /**
         * Kept in the row's tag so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView btnIconView;
            TextView btnNameView;
            TextView fontBtnView;
            Button studyBtn;
            LinearLayout stateLayout;
        }

    }

    /**
     * Shows a progress dialog, then in the background merges the codes, fetches a timestamp and
     * key, and posts the module edit. On success it also uploads the IR codes. onPostExecute
     * applies the result on the main thread. If the timestamp or the edit fails, the dialog
     * closes, the screen stays, and mModifyCodeMap is kept, so saving can be tried again.
     */
    private class SaveModifyCodeTask extends AsyncTask<Void, Void, FamilyEditResult> {

        private BLProgressDialog blProgressDialog;
        /**
         * Merged list carried from doInBackground to onPostExecute, so the database receives
         * exactly what was uploaded.
         */
        private List<BLRmButtonInfo> mBtList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(RMStbEditActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            // Merged before the request, so the serialized content and the later database write
            // use the same list.
            mBtList = queryModuleAllCode();
            // The timestamp result supplies both the encryption key and the timestamp used in the
            // signature; without an error-free result nothing is sent and null is returned.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMStbEditActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family version the client holds; the server replies with the next
                // version.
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
                // The whole merged button list, with codes, is serialized as the content of the
                // module's single device entry.
                moduleContent.setContent(JSON.toJSONString(mBtList));
                moduleContent.setDid(mDeviceInfo.getDid());
                moduleInfo.getModuledev().add(moduleContent);
                createModuleParam.setModuleinfo(moduleInfo);
                String dataJson = JSON.toJSONString(createModuleParam);
                // The encrypted body is what gets posted; the signature below is computed over the
                // plain JSON, not over the encrypted bytes.
                byte[] encryptBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), dataJson);
                // request signature: MD5 over body, salt, timestamp and user id
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(dataJson + "<SIGN_SALT>" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));

                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(RMStbEditActivity.this);
                FamilyEditResult editResult = accesser.execute(BLApiUrls.Family.EDIT_MODULE(), mBlFamilyInfo.getFamilyId(), userHeadParam, encryptBody, FamilyEditResult.class);
                if ((editResult != null) && (editResult.getError() == 0)) {
                    // The IR upload is sent only after the edit succeeded; its outcome does not
                    // change the result returned here.
                    uploadLeanIrda();
                }
                return editResult;
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // Closed in every case, before the result is checked.
            blProgressDialog.dismiss();
            if ((result != null) && (result.getError() == 0)) {
                // Stores the server's new version, so the next family edit sends the current
                // version.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                // The local database is rewritten only after the server accepted the same list.
                updateBtnCode(mBtList);

                String brandId = "";
                ModuleRelationInfo moduleRelationInfo = null;

                try {

                    // Reads the brand id from the module's extend JSON. If parsing fails or yields
                    // null, the call below throws inside the try, brandId stays "" and
                    // moduleRelationInfo stays null.
                    moduleRelationInfo = JSON.parseObject(mModuleInfo.getExtend(), ModuleRelationInfo.class);
                    brandId = String.valueOf(moduleRelationInfo.getBrandid());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                String pid = "";
                // For module type 27 the pid comes from the parsed relation record; otherwise, or
                // if parsing failed, it is derived from the module type.
                if ((mModuleInfo.getType() == 27 && moduleRelationInfo != null)) {
                    pid = moduleRelationInfo.getPid();
                } else {
                    pid = BLCommonUtils.rmModuleType2Pid(mModuleInfo.getType());
                }
                // One study event per learned button, each with that button's function and new
                // code.
                Set<BLRmButtonInfo> set = mModifyCodeMap.keySet();
                for (BLRmButtonInfo blRmButtonInfo : set) {
                    BLAppDataUploadUtils.RMDevice.onButtonStudy(pid, mDeviceInfo.getDid(),
                        brandId, blRmButtonInfo.getFunction(), mModifyCodeMap.get(blRmButtonInfo));
                }
                back();
            }
        }
    }

    /**
     * Sends the learned code through the device to check it. The task makes at most three attempts
     * and returns the first successful result, or null. Afterwards it closes the test dialog and
     * either shows a network error or asks whether the appliance reacted.
     */
    private class SendRmTvCodeTask extends AsyncTask<String, Void, BLStdControlResult> {
        private AlertDialog    alertDialog;
        private Button         testBtn;
        private BLRmButtonInfo btnInfo;
        private String         mIrDa;

        public SendRmTvCodeTask(AlertDialog alertDialog, Button testBtn, BLRmButtonInfo btnInfo) {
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
            // Kept so that the confirm handler can store the code that was actually tested.
            this.mIrDa = params[0];
            BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(params[0]);
            // The same control param is reused for every attempt.
            for (int i = 0; i < 3; i++) {
                BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(), mDeviceInfo.getDid(), null, param);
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
            // A null result means all three attempts failed; the code is not stored and the user
            // can learn the button again from the row.
            if (result == null) {
                BLCommonUtils.toastShow(RMStbEditActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {
                BLAlert.showDilog(RMStbEditActivity.this, null, getString(R.string.str_devices_tv_any_reaction),
                    getString(R.string.str_common_yes),
                    getString(R.string.str_common_no), new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // This is the only place where codes enter mModifyCodeMap, and only
                            // after the user confirms the test. The refresh turns the row to its
                            // "learned" state.
                            mModifyCodeMap.put(btnInfo, mIrDa);
                            mBtnAmendAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNegativeClick() {
                            super.onNegativeClick();
                            // The user said the appliance did not react, so learning restarts for
                            // the same button, with no relearn event reported.
                            intoStudyRmBtn(btnInfo, false);
                        }
                    });
            }
        }
    }

}
