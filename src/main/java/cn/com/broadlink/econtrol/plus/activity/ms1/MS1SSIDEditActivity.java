/*
 * Edits one stored Wi-Fi network of a device, or adds a new one, and writes the whole network list
 * back to the device. The caller passes the current list ("INTENT_ARRAY"), the device, and
 * optionally the entry and its index ("INTENT_ACTION", "INTENT_INDEX"). An index of -1 means a new
 * network is being added. On save, the code copies the list, puts the new or edited entry at the
 * front, and sends it as a "set-networkinfo" command through MS1BoundUnit. Only after the device
 * confirms does it return the updated list as the activity result and close.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1APInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1GetAPInfoReslut;
import cn.com.broadlink.econtrol.plus.http.data.MS1SaveSSOIDParam;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class MS1SSIDEditActivity extends TitleActivity{

    private EditText    mSSIDView;
    
    private BLPasswordEditView mPwdEdit;
    
    private MS1APInfo mM1APInfo;
    
    /**
     * Never null after onCreate: a missing extra is replaced by an empty result, so the add path
     * can copy from it.
     */
    private MS1GetAPInfoReslut mM1GetAPInfoReslut;
    
    // 设备信息
    public BLDeviceInfo mDeviceInfo = null;
    
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_ssid_edit_layout);
        setBackWhiteVisible();
        setTitle(R.string.wifi_link);
        
        mM1APInfo = (MS1APInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mM1GetAPInfoReslut = (MS1GetAPInfoReslut) getIntent().getSerializableExtra("INTENT_ARRAY");
        if(mM1GetAPInfoReslut == null){
            mM1GetAPInfoReslut = new MS1GetAPInfoReslut();
        }
        // The -1 default makes an absent index mean add mode, where mM1APInfo is rebuilt in
        // setSSID.
        mPosition = getIntent().getIntExtra("INTENT_INDEX", -1);
        
        // 获取设备信息
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra(
                "INTENT_DEVICE");
        findView();
        setListener();
        // Runs after findView, because initView writes into the views it looks up.
        initView();
    }
    
    private void findView(){
        mSSIDView = (EditText) findViewById(R.id.ssid_view);
        mPwdEdit = (BLPasswordEditView) findViewById(R.id.pwd_edit);
    }

    private void setListener() {
        
        setRightButtonOnClickListener(R.string.save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                setSSID();
            }
        });
 
    }
    
    private void setSSID() {
        // Only the SSID is required; an empty password is sent as an empty psk.
        if (TextUtils.isEmpty(mSSIDView.getText().toString())) {
            BLCommonUtils.toastShow(this,
                    R.string.err_null_name);
            return;
        }
        
        final MS1SaveSSOIDParam ms1SaveSSOIDParam = new MS1SaveSSOIDParam();
        ms1SaveSSOIDParam.setCommand("set-networkinfo");
        // Add mode. The new entry gets status 0 and goes before the existing ones; for example,
        // with [A, B] stored and C added, the list sent is [C, A, B].
        if(mPosition == -1){
            mM1APInfo = new MS1APInfo();
            mM1APInfo.setPsk(mPwdEdit.getEtPwd().getText().toString());
            mM1APInfo.setSsid(mSSIDView.getText().toString());
            mM1APInfo.setConstatus(0);
            List<MS1APInfo> ms1apInfoList = new ArrayList<MS1APInfo>();

            ms1apInfoList.addAll(mM1GetAPInfoReslut.getNetworkinfo());
            ms1apInfoList.add(0, mM1APInfo);
            ms1SaveSSOIDParam.setNetworkinfo(ms1apInfoList);
        } else {
            mM1APInfo.setPsk(mPwdEdit.getEtPwd().getText().toString());
            mM1APInfo.setSsid(mSSIDView.getText().toString());
            List<MS1APInfo> ms1apInfoList = new ArrayList<MS1APInfo>();
            ms1apInfoList.addAll(mM1GetAPInfoReslut.getNetworkinfo());
            // Relies on mPosition indexing the same list passed in "INTENT_ARRAY", as the list
            // screen sends both together.
            ms1apInfoList.remove(mPosition);
            ms1apInfoList.add(0, mM1APInfo);
            ms1SaveSSOIDParam.setNetworkinfo(ms1apInfoList);

        }
        ms1SaveSSOIDParam.setCommand("set-networkinfo");
        MS1BoundUnit.getInstance(this).setSSID(this, mDeviceInfo.getDid(), ms1SaveSSOIDParam, new MS1BoundUnit.MS1ControlCallBack() {
            
            @Override
            public <T> void success(T data) {
                // The callback data is not read. The list that was sent becomes the new state
                // returned to the caller.
                mM1GetAPInfoReslut.setNetworkinfo(ms1SaveSSOIDParam.getNetworkinfo());
                Intent i = new Intent();
                i.putExtra("INTENT_ARRAY", mM1GetAPInfoReslut);
                setResult(Activity.RESULT_OK, i);
                back();
                BLCommonUtils.toastShow(MS1SSIDEditActivity.this, R.string.save_success);
            }
            
            @Override
            public <T> void onfailed(T err) {
               BLCommonUtils.toastShow(MS1SSIDEditActivity.this, R.string.err_network);
            }
        });
       
        
    }

    /**
     * In add mode mM1APInfo is still null, so both fields start empty.
     */
    private void initView(){
        if(mM1APInfo != null){
            mSSIDView.setText(mM1APInfo.getSsid());
            mPwdEdit.getEtPwd().setText(mM1APInfo.getPsk());
        }
    }
}
