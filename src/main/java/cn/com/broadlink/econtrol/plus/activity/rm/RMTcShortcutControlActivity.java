/*
 * Gives quick on/off control of the TC panel module passed in as INTENT_MODEL. Each line button
 * and the all-on/all-off buttons carry a function tag; a click looks up the IR codes stored for
 * that module and tag and sends them to the module's device. The more button asks the device for
 * status in a background task and, on success, opens RMTcSwitchActivity with the parsed result and
 * leaves this screen. The module type decides how many line rows and whether the all row are
 * shown.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.sql.SQLException;
import java.util.List;

/**
 * TC 面板快捷控制界面
 */
public class RMTcShortcutControlActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout     mAllLayout;
    private LinearLayout       mLine2Layout;
    private LinearLayout       mLine3Layout;
    private Button             mAllOffBtn;         //全关
    private Button             mAllOnBtn;          //全开
    private Button             mMoreBtn;

    private ImageView          mLine1OnBtn;
    private ImageView          mLine1OffBtn;
    private ImageView          mLine2OnBtn;
    private ImageView          mLine2OffBtn;
    private ImageView          mLine3OnBtn;
    private ImageView          mLine3OffBtn;

    /**
     * From INTENT_MODEL; its did addresses the device and its module id keys the code lookup;
     * replaced when request 5 returns.
     */
    private BLModuleInfo       moduleInfo;
    /**
     * Obtained through getInstance and used for every code send on this screen.
     */
    private RmSendIrCodeUtils  mRMSendIrCodeUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tc_shortcut_control_layout);

        moduleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        mRMSendIrCodeUtils = RmSendIrCodeUtils.getInstance(RMTcShortcutControlActivity.this);

        findView();
        setListener();
        initView();
    }

    private void findView() {
        mAllLayout = (RelativeLayout) findViewById(R.id.all_layout);
        mLine2Layout = (LinearLayout) findViewById(R.id.line_2_layout);
        mLine3Layout = (LinearLayout) findViewById(R.id.line_3_layout);

        mAllOffBtn = (Button) findViewById(R.id.btn_line_all_off);
        mAllOnBtn = (Button) findViewById(R.id.btn_line_all_on);
        mMoreBtn = (Button) findViewById(R.id.btn_more);

        mLine1OnBtn = (ImageView) findViewById(R.id.btn_line_1_off);
        mLine1OffBtn = (ImageView) findViewById(R.id.btn_line_1_on);
        mLine2OnBtn = (ImageView) findViewById(R.id.btn_line_2_off);
        mLine2OffBtn = (ImageView) findViewById(R.id.btn_line_2_on);
        mLine3OnBtn = (ImageView) findViewById(R.id.btn_line_3_off);
        mLine3OffBtn = (ImageView) findViewById(R.id.btn_line_3_on);
    }

    /**
     * The eight control views share this activity's onClick; the more button has its own listener
     * because it starts a network task.
     */
    private void setListener() {
        mAllOffBtn.setOnClickListener(this);
        mAllOnBtn.setOnClickListener(this);
        mLine1OnBtn.setOnClickListener(this);
        mLine1OffBtn.setOnClickListener(this);
        mLine2OnBtn.setOnClickListener(this);
        mLine2OffBtn.setOnClickListener(this);
        mLine3OnBtn.setOnClickListener(this);
        mLine3OffBtn.setOnClickListener(this);

        mMoreBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                new QueryRmTempTask().execute();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 5 with RESULT_OK is handled; the returned module replaces moduleInfo,
        // so later sends and the title use it.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            moduleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            setTitle(moduleInfo.getName());
        }
    }

    private void initView() {
        setTitle(moduleInfo.getName());

        if (moduleInfo.getType() == 15) {
            mAllLayout.setVisibility(View.GONE);
            mLine2Layout.setVisibility(View.GONE);
            mLine3Layout.setVisibility(View.GONE);
        } else if (moduleInfo.getType() == 16) {
            mLine3Layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag is the function name looked up; a view with no tag or an empty
        // tag sends nothing.
        String tag = (String) v.getTag();

        if (!TextUtils.isEmpty(tag)) {
            List<BLRmButtonCodeInfo> tempList = queryCodeList(tag);
            // A null list, from a database error, or an empty one means there are no codes to
            // send, so nothing is sent.
            if (tempList != null && !tempList.isEmpty()) {
                mRMSendIrCodeUtils.execute(moduleInfo.getDid(), tempList);
            }
        }
    }

    private List<BLRmButtonCodeInfo> queryCodeList(String tag) {
        List<BLRmButtonCodeInfo> list = null;
        try {
            BLRmButtonInfoDao rmDao = new BLRmButtonInfoDao(getHelper());
            // Returns null, not an empty list, when the query throws SQLException.
            list = rmDao.queryBtnIrCodeListByFuncation(moduleInfo.getModuleId(), tag);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 查询室内温度值
     */
    private class QueryRmTempTask extends AsyncTask<Void, Void, BLStdControlResult> {
        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute.
         */
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = BLProgressDialog.createDialog(RMTcShortcutControlActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... devParams) {
            // Runs off the UI thread and asks the module's device for its "envtemp" status; a null
            // result is treated below as a network failure.
            return BLLetWrapperUtil.dnaCtrl(null, moduleInfo.getDid(), null, BLDevCtrDataUtils.getDevStatus("envtemp"));
        }

        @Override
        protected void onPostExecute(BLStdControlResult mBLStdControlResult) {
            super.onPostExecute(mBLStdControlResult);

            // If the activity is finishing, neither the dialog dismissal nor any toast or
            // navigation happens.
            if (isFinishing()) {
                return;
            }

            progressDialog.dismiss();

            // Three outcomes: null gives a network error toast, a failed result gives the message
            // for its status code, and success with status 0 opens the switch screen.
            if (mBLStdControlResult == null) {
                BLCommonUtils.toastShow(RMTcShortcutControlActivity.this, R.string.str_err_network);
            } else {
                if (!mBLStdControlResult.succeed()) {
                    BLCommonUtils.toastShow(RMTcShortcutControlActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(RMTcShortcutControlActivity.this, mBLStdControlResult.getStatus()));
                } else if (mBLStdControlResult != null && mBLStdControlResult.getStatus() == 0) {
                    Intent mIntent = new Intent(RMTcShortcutControlActivity.this, RMTcSwitchActivity.class);
                    mIntent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                    mIntent.putExtra("INTENT_MODEL", moduleInfo);
                    // The parsed data travels as INTENT_ACTION, with the room forwarded from this
                    // screen's own intent and the current module.
                    mIntent.putExtra("INTENT_ACTION", BLDevCtrDataUtils.rmTempParse(mBLStdControlResult
                            .getData()));
                    startActivity(mIntent);

                    // back() follows the start, so it runs only on the success path.
                    back();
                }
            }
        }
    }
}
