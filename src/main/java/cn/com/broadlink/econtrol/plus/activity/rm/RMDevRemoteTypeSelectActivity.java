/*
 * Lets the user choose between an infrared remote (type 0) and a radio-frequency remote (type 1)
 * for a device, and returns that choice to the caller through setResult. When the INTENT_CLASS
 * extra names RmCustomActivity, either choice first opens the image library so the user can pick
 * an icon. The RF choice then also goes through the RF match page before the activity finishes.
 * The results come back in onActivityResult, keyed by request code. mRmChooseType and mIconPath
 * hold the choice and the icon path between those steps.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

/**
 * Description: 设备远程控制类型选择页面
 */
public class RMDevRemoteTypeSelectActivity extends TitleActivity {

    private RelativeLayout mRLIR;
    private RelativeLayout mRLRF;

    private BLDeviceInfo   mDeviceInfo;
    private String         mProfile;
    private String         mIntentClass;
    
    private final int REQUEST_RF_MATCH = 0x3E9;
    private static final int EDIT_ICON = 0x4;
    private String mIconPath;
    private int    mRmChooseType;//0红外，1是射频
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_dev_remote_type_select_layout);
        setTitle(R.string.str_title_remote_type);
        setBackWhiteVisible();
        findView();
        setListener();
        // The caller class is read once here and decides in both click handlers whether the icon
        // step runs; onNewIntent does not refresh it.
        mIntentClass = getIntent().getStringExtra("INTENT_CLASS");
        getIntentData(getIntent());
    }

    private void getIntentData(Intent data) {
        // INTENT_DEVICE must be present, because getPid is called on it at once and a missing
        // device would throw here.
        mDeviceInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
        mProfile = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The RF match page is started with INTENT_VALUE set to true, so an intent carrying that
        // flag keeps the current device info instead of reloading it.
        if(intent.getBooleanExtra("INTENT_VALUE", false)){
            return;
        }
        getIntentData(intent);
    }
    
    private void findView() {
        mRLIR = (RelativeLayout) findViewById(R.id.rl_ir);
        mRLRF = (RelativeLayout) findViewById(R.id.rl_rf);
    }

    private void setListener() {
        mRLIR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a RmCustomActivity caller picks an icon first; any other caller gets an IR
                // result at once.
                if (!TextUtils.isEmpty(mIntentClass) && mIntentClass.equals(RmCustomActivity.class.getName())){
                    mRmChooseType = 0;
                    //选择功能图标
                    toChooseIcon();
                    return;
                }
                // 返回到创建或编辑页面
                Intent data = new Intent();
                // Type 0 marks infrared, and the caller's INTENT_ARRAY is passed back unchanged.
                data.putExtra("INTENT_TYPE", 0);
                data.putExtra("INTENT_ARRAY", getIntent().getStringArrayExtra("INTENT_ARRAY"));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        mRLRF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mIntentClass) && mIntentClass.equals(RmCustomActivity.class.getName())){
                    mRmChooseType = 1;
                    //选择功能图标
                    toChooseIcon();
                    return;
                }

                //跳转到射频匹配页面
                toRFMatchPage();
            }
        });

    }

    /**
     * 跳转到射频匹配页面
     */
    private void toRFMatchPage(){
        // The result comes back under REQUEST_RF_MATCH and is handled in the first branch of
        // onActivityResult.
        Intent intent = new Intent(RMDevRemoteTypeSelectActivity.this, RMDevRFRemoteMatchActivity.class);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ARRAY", getIntent().getStringArrayExtra("INTENT_ARRAY"));
        intent.putExtra("INTENT_VALUE", true);
        startActivityForResult(intent, REQUEST_RF_MATCH);
    }

    /**
     * 跳转到选择功能图标页面
     */
    private void toChooseIcon(){
        UpdateTypeBean updateTypeBean = new UpdateTypeBean();
        updateTypeBean.setUpdateCmd(2);
        updateTypeBean.setIdType(String.valueOf(2));
        Intent intent = new Intent(this, ImageLibMainActivity.class);
        intent.putExtra("INTENT_TITLE", getString(R.string.str_choose_fuc_icon));
        intent.putExtra("imagelib_update_cmd", updateTypeBean);
        // The picked icon's path comes back in the INTENT_PHONE extra, and onActivityResult
        // handles it under EDIT_ICON.
        startActivityForResult(intent, EDIT_ICON);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Here INTENT_ARRAY is taken from the RF page's returned data, not from this activity's
        // own intent. The icon path is added only when an icon step came first, which happens only
        // in the RmCustomActivity flow.
        if (requestCode == REQUEST_RF_MATCH && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_TYPE", 1);
            intent.putExtra("INTENT_ARRAY", data.getStringArrayExtra("INTENT_ARRAY"));
            if (!TextUtils.isEmpty(mIconPath)){
                intent.putExtra("INTENT_PHONE", mIconPath);
            }
            setResult(RESULT_OK, intent);
            finish();
        }else if (requestCode == EDIT_ICON && resultCode == RESULT_OK){
            // The path is kept in a field so it is still there when the RF match result arrives.
            // For example, a custom caller taps RF, so mRmChooseType is 1; the chosen icon path is
            // stored, the match page opens, and the final result carries type 1 plus that path.
            // Results other than RESULT_OK leave the user on this page.
            mIconPath = data.getStringExtra("INTENT_PHONE");
            if(mRmChooseType == 1){

                toRFMatchPage();
                return;

            }
            // When this point is reached, mRmChooseType is 0, so the IR choice finishes with the
            // original INTENT_ARRAY.
            Intent intent = new Intent();
            intent.putExtra("INTENT_TYPE", mRmChooseType);
            intent.putExtra("INTENT_ARRAY", getIntent().getStringArrayExtra("INTENT_ARRAY"));
            if (!TextUtils.isEmpty(mIconPath)){
                intent.putExtra("INTENT_PHONE", mIconPath);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
