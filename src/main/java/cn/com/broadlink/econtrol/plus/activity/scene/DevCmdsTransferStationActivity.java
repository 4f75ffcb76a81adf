/*
 * Receives a scene command chosen on a device settings screen, turns it into a list of BLStdData
 * commands, forwards everything to the screen named in INTENT_ACTION and closes itself. The device
 * comes from the intent or, if absent, from the database by the module's sub-device ID or did. The
 * command list comes from one source, checked in order: IR button codes, then a parameter map,
 * then an H5 JSON string. The activity shows no layout, and onCreate does all the work.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTimerModuleSetActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.sdk.data.controller.BLStdData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中转站，主要是接收场景设置界面传过来的数据，再由中转站跳转到设置界面
 * 
 */
public class DevCmdsTransferStationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentData(getIntent());
    }

    private void getIntentData(Intent intent) {
        String name = intent.getStringExtra("INTENT_NAME");
        BLModuleInfo module = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        BLDeviceInfo device = (BLDeviceInfo) intent.getSerializableExtra("INTENT_DEVICE");
        // Here INTENT_ACTION holds the fully qualified class name of the screen to open next, not
        // a command.
        String componentName = intent.getStringExtra("INTENT_ACTION");
        // INTENT_CODE is forwarded unchanged, but under the INTENT_ACTION key of the outgoing
        // intent.
        String deviceCmd = intent.getStringExtra("INTENT_CODE");
        ArrayList<BLRmButtonCodeInfo> codes = (ArrayList<BLRmButtonCodeInfo>) intent.getSerializableExtra("INTENT_ARRAY");
        HashMap<String, Object> paramMap = (HashMap<String, Object>) intent.getSerializableExtra("INTENT_PARAM");
        String deviceCmdJsonList = intent.getStringExtra("INTENT_DATA");// H5设置界面的命令，用json字符串存放，该字符串是一个ArrayList<BLStdData>的json
        ArrayList<BLStdData> cmdArrayList = null;
        if (device == null) {
            // 接收出的也有可能是子设备，所以子设备的ID有可能放在subDevId
            String id = TextUtils.isEmpty(module.getSubDevId()) ? module.getDid() : module.getSubDevId();
            // A failed query is only logged, so device can still be null and is forwarded as null.
            try {
                BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
                device = dao.queryForId(id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Every target except these two gets the module or device name in front of the command
        // name, with no separator: module "Bedroom AC" and name "Open" give "Bedroom ACOpen".
        if(!componentName.equals(LinkDevParamSelectActivity.class.getName()) && !componentName.equals(RMTimerModuleSetActivity.class.getName())){
            if(module != null){
                name = module.getName()+name;
            }else if(device != null){
                name = device.getName()+name;
            }
        }
        // Only the first non-empty source is used. If none is given, cmdArrayList stays null and
        // is sent as a null INTENT_DATA extra.
        if (codes != null) {
            cmdArrayList = parseIrCodeList(codes);
        }else if(paramMap != null){
            cmdArrayList = parseDeviceCmd(paramMap);
        }else if(!TextUtils.isEmpty(deviceCmdJsonList)) {
            cmdArrayList = parseH5DevCmd(deviceCmdJsonList);
        }
        Intent viewIntent = new Intent();
        viewIntent.putExtra("INTENT_MODEL", module);
        viewIntent.putExtra("INTENT_DEVICE",device);
        viewIntent.putExtra("INTENT_ARRAY", codes);
        viewIntent.putExtra("INTENT_DATA",cmdArrayList);
        viewIntent.putExtra("INTENT_NAME", name);
        viewIntent.putExtra("INTENT_ACTION", deviceCmd);
        // The sensor trigger value is passed through, and 4 is used when the caller sent none.
        viewIntent.putExtra("INTENT_SENSOR_TRIGGER",intent.getIntExtra("INTENT_SENSOR_TRIGGER", 4));
        viewIntent.setClassName(this, componentName);
        // With CLEAR_TOP, if the target is already in the task, the activities above it are closed
        // and it receives this intent.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(viewIntent);
        // Finishing right away keeps this blank activity out of the back stack.
        finish();
    }

    /**
     * Each JSON object becomes one BLStdData whose params and vals line up by index. For example,
     * {"params":["pwr","temp"],"vals":[1,26]} gives params [pwr,temp] and vals [[{idx 1, val
     * 1}],[{idx 1, val 26}]].
     */
    private ArrayList<BLStdData> parseH5DevCmd(String deviceCmdJsonList) {

        ArrayList<BLStdData> dataArrayList = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(deviceCmdJsonList);
            for(int i = 0; i < jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                JSONArray params = jsonObject.optJSONArray("params");
                JSONArray vals = jsonObject.optJSONArray("vals");
                String funcName = jsonObject.optString("name");
                BLStdData data = new BLStdData();
                for (int j=0; j<params.length(); j++) {
                    data.getParams().add(params.getString(j));
                    ArrayList<BLStdData.Value> valueArraList = new ArrayList<BLStdData.Value>();
                    BLStdData.Value value = new BLStdData.Value();
                    value.setIdx(1);
                    // opt returns null when vals is shorter than params, so that parameter gets a
                    // null value.
                    value.setVal(vals.opt(j));
                    valueArraList.add(value);
                    data.getVals().add(valueArraList);
                }
                dataArrayList.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataArrayList;
    }

    /**
     * Builds one BLStdData per button code, each with the single parameter "irda" and the code
     * string as its only value, with no idx set.
     */
    private ArrayList<BLStdData> parseIrCodeList(ArrayList<BLRmButtonCodeInfo> list){
        ArrayList<BLStdData> dataArrayList = new ArrayList<BLStdData>();
        for(BLRmButtonCodeInfo buttonCode : list){
            BLStdData data = new BLStdData();
            data.getParams().add("irda");
            ArrayList<BLStdData.Value> valueArraList = new ArrayList<BLStdData.Value>();
            BLStdData.Value value = new BLStdData.Value();
            value.setVal(buttonCode.getCode());
            valueArraList.add(value);
            data.getVals().add(valueArraList);
            dataArrayList.add(data);
        }
        return dataArrayList;
    }

    /**
     * Puts all map entries into one BLStdData, one parameter per key. The order follows HashMap
     * iteration, not the order the caller inserted them.
     */
    private ArrayList<BLStdData> parseDeviceCmd(HashMap<String, Object> paramMap){
        ArrayList<BLStdData> dataArrayList = new ArrayList<BLStdData>();
        BLStdData data = new BLStdData();
        Iterator iter = paramMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object val = entry.getValue();
            data.getParams().add((String) entry.getKey());
            ArrayList<BLStdData.Value> valueArraList = new ArrayList<BLStdData.Value>();
            BLStdData.Value value = new BLStdData.Value();
            value.setIdx(1);
            value.setVal(val);
            valueArraList.add(value);
            data.getVals().add(valueArraList);
        }
        dataArrayList.add(data);
        return dataArrayList;
    }
}
