/*
 * Lets the user pick values for a device's profile interfaces as part of a linkage, then passes
 * the choices on to DevCmdsTransferStationActivity. onCreate finds the device from the passed
 * module and loads its profile. It also parses interface descriptions from a UI string script,
 * then lists one row for each interface whose ifttt or act bits suit the mode in mType. Tapping a
 * row opens a bottom dialog of enumerated labels or stepped numeric values, and the picked raw
 * value goes into mParamValue keyed by interface id. In mode 0 the title-bar Save button sends the
 * map; in modes 1 and 2, and for three listed product ids, each pick sends it at once with a
 * trigger or condition code from the dialog.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInftsValueInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkDevParamSelectActivity extends TitleActivity {

    private LinearLayout        mContentView;
    private BLDevProfileInfo    mH5Profile;
    /**
     * Holds the "intfs" object of the UI script, keyed by interface id, where each entry has a
     * "name" and may have a "values" map from raw value string to label; stays null when the
     * script is missing or cannot be parsed.
     */
    private JSONObject          mPofileItfsDesJsonObject;	
    private BLModuleInfo        mModuleInfo;
    /**
     * Maps interface id to the raw integer value, not divided by the multiple; this map is what
     * gets sent on save.
     */
    private HashMap<String, Object> mParamValue = new HashMap<String, Object>();
    private BLDeviceInfo        mBLDeviceInfo;
    /**
     * Mode from the caller, 0 when absent: 0 saves through the Save button, 1 and 2 save on each
     * pick and offer trigger (1) or condition (2) choices for continuous values.
     */
    private int                 mType;
    /**
     * Not used here except to be passed on unchanged as INTENT_ACTION.
     */
    private String              mComponentName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_dev_param_select_layout);
        setBackWhiteVisible();
                
        mType = getIntent().getIntExtra("INTENT_TYPE", 0);
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName  = getIntent().getStringExtra("INTENT_ACTION");
        
        // initDta must run first because initView needs the profile and descriptions, and findView
        // must run before initView because addView appends to mContentView; initDta may call
        // finish, but the rest still runs and initView adds nothing while mH5Profile is null.
        initDta();
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mContentView = (LinearLayout) findViewById(R.id.table_content_layout);
    }

    private void setListener() {
        // Modes 1 and 2 get no Save button because every pick saves immediately.
        if(mType == 1 || mType == 2) {
            return;
        }
        
        setRightWhitTextBtnOnClickListener(getString(R.string.save), new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                saveSelectParams(0);
            }
        });
        
    }

    @SuppressLint("SdCardPath")
    private void initDta() {                
        // A sub-device id, when present, takes precedence over the module's did for the cache
        // lookup.
        String did = TextUtils.isEmpty(mModuleInfo.getSubDevId())? mModuleInfo.getDid():mModuleInfo.getSubDevId();
        mBLDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
        
        // Both a cached device and its H5 folder on disk are required before the profile is read.
        if(mBLDeviceInfo == null || !new File(BLStorageUtils.getH5Folder(mBLDeviceInfo.getPid())).exists()) {  
            BLCommonUtils.toastShow(this, R.string.str_common_file_not_exits); 
            finish();
            return;
        }
        
        mH5Profile = BLProfileTools.queryProfileInfoByPid(mBLDeviceInfo.getPid());
        
        if(mH5Profile == null) {
            back();
            return;
        }
        
        String levelString = BLFileUtils.getStringByFile(BLStorageUtils.uiStringJSPath(mBLDeviceInfo.getPid()));
        
        if(mH5Profile != null && !TextUtils.isEmpty(levelString)) {                        
            JSONObject jsonObject = null;
            // The script wraps a JSON object in other text, so only the span from the first "{"
            // through the last "}" inclusive is parsed; on a parse error the descriptions stay
            // null and no rows are added.
            String result = levelString.substring(levelString.indexOf("{"), levelString.lastIndexOf("}") + 1);
            
            try {
                jsonObject = new JSONObject(result);
                mPofileItfsDesJsonObject = jsonObject.getJSONObject("intfs");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        setTitle(mModuleInfo.getName());
        if (mH5Profile != null) {
        	// Computed once for the whole profile, so every interface is judged by the same
        	// format.
        	boolean isNewFormat = isNewProfileFormat();
        	
            // Only the first suid's interfaces are listed, in profile order, and an interface
            // without a description entry gets no row.
            for (String suid : mH5Profile.getSuids().get(0).getIntfsList()) {
            	if (meetCodition(isNewFormat, checkOutIftttValue(suid), checkOutIftttAct(suid))) {
 	                if (null != mPofileItfsDesJsonObject) {
 	                    JSONObject suidObject = mPofileItfsDesJsonObject.optJSONObject(suid);
 	                    if (suidObject != null) {
 	                        addView(suid, suidObject);
 	                    }
 	                }
	            }
            }
        }        
    }
    
    // 新格式看ifttt，旧格式看act：bit1用于动作，bit0用于触发/条件
    private boolean meetCodition(boolean isNewFormat, int ifttt, int act) {    	
    	// Worked cases in the new format: ifttt 2 (binary 10) passes only mode 0, ifttt 1 passes
    	// only modes 1 and 2, ifttt 3 passes all modes, and 0 or -1 passes none.
    	if (mType == 0 && ((isNewFormat && ifttt > 0 && ((ifttt >> 1) & 0x1) == 1) || 
    			(!isNewFormat && ((act >> 1) & 0x1) == 1))) {
    		return true;
    	}
    
    	if ((mType == 1 || mType == 2) && 
    			((isNewFormat && ifttt > 0 && (ifttt & 0x1) == 1) || 
    					(!isNewFormat && (act & 0x1) == 1))) {
    		return true;
    	}
    	
    	return false;
    }
        
    /**
     * True as soon as any interface of the first suid has a value entry whose ifttt is zero or
     * more; checkOutIftttValue returns -1 for an interface without a value entry, so a profile
     * with no entries counts as the old format.
     */
    public boolean isNewProfileFormat() {
    	boolean iftt = false;
    	
		for (String suid : mH5Profile.getSuids().get(0).getIntfsList()) {
			int ift = checkOutIftttValue(suid);
			
			if (ift >= 0) {
				iftt = true;
				break;
			}
		}
		
		return iftt;
    }

    /**
 	 * 根据suid拿IFTT的值
 	 */
    private int checkOutIftttValue(String subsubId) {
    	// This helper and the two below read only the first value entry of an interface.
    	List<BLDevProfileInftsValueInfo> infoList = mH5Profile.getSuids().get(0).getIntfValue(subsubId);
		
    	if(!infoList.isEmpty()) {
    		return infoList.get(0).getIfttt();
    	}
		
		return -1;
	}
    

    /**
 	 * 根据suid拿IFTT act的值
 	 */
    private int checkOutIftttAct(String subsubId) {
    	List<BLDevProfileInftsValueInfo> infoList = mH5Profile.getSuids().get(0).getIntfValue(subsubId);
		
    	if(!infoList.isEmpty()) {
    		return infoList.get(0).getAct();
    	}
		
		return -1;
	}
    
    /**
     * 根据suid拿数值参数
     */
    private List<Integer> checkOutIn(String subsubId) {
    	// The returned list puts the format in ins[0]: for format 1 the rest are the allowed raw
    	// values, and for format 2 ins[1..4] are min, max, step and multiple; null when the
    	// interface has no value entry.
    	List<BLDevProfileInftsValueInfo> infoList = mH5Profile.getSuids().get(0).getIntfValue(subsubId);
		
    	if(!infoList.isEmpty()) {
    		return infoList.get(0).getIn();
    	}
		return null;
	}

	/**
     * 添加列表，显示suid信息,suidDesJsonObject为其描述
     * @param suid
     * @param suidDesJsonObject
     */
    private void addView(final String suid,JSONObject suidDesJsonObject) {
        LayoutInflater factory = getLayoutInflater();
        View dialogGrid = factory.inflate(R.layout.link_dev_param_item_select_layout, null);
        TextView paramNameView = (TextView) dialogGrid.findViewById(R.id.param_name_view);
        TextView paramValueView = (TextView) dialogGrid.findViewById(R.id.param_value_view);
        JSONObject suidValuesObject = suidDesJsonObject.optJSONObject("values");
        final String title = suidDesJsonObject.optString("name");
        String valueStr = null;
        Integer valueInt = null;
        // The tag carries the interface id to the click handler.
        dialogGrid.setTag(suid);
        paramNameView.setText(title);        
        dialogGrid.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {                                
                String intfs = (String) v.getTag();
                showParamVaueSelectAlert(v, title, intfs);                
            }
        });
        
        if(suidValuesObject != null) { 
            List<Integer> ins = checkOutIn(suid);
            if(ins != null && !ins.isEmpty()) {
            	int type = ins.get(0);
            	
            	// Format 1 starts on the label of the first allowed value, ins[1].
            	if (type == 1) {
            		valueInt = ins.get(1);
            		valueStr = suidValuesObject.optString(String.valueOf(valueInt));
            	} else if (type == 2) {
            		valueInt = ins.get(1);
            		
            		// Format 2 starts at min divided by multiple, truncated for display, e.g. min
            		// 165 and multiple 10 give 16.5 and show "16", while valueInt keeps the raw
            		// 165.
            		float valueFloat = (float) valueInt / ins.get(4);
            		
            		valueStr =  String.valueOf((int)valueFloat);
            	                        
                }
                paramValueView.setText(valueStr);
            }            
        }
        
        // In mode 0 each row with a starting value is stored up front so Save also sends untouched
        // rows; modes 1 and 2 start empty so only the picked value is sent.
        if(mType != 2 && mType != 1 && valueInt != null) {
           mParamValue.put(suid, valueInt);
        }
        
        mContentView.addView(dialogGrid);
    }

    /**
     * 选择参数展示
     * @param view
     * @param title 标题
     * @param intfs 参数key值
     */
    @SuppressLint("InlinedApi") 
    private void showParamVaueSelectAlert(final View view, final String title, final String intfs) {
        final TextView paramValueView = (TextView) view.findViewById(R.id.param_value_view);
        String valueStr = null;
        final List<Integer> ins = checkOutIn(intfs);
        if (ins == null || ins.isEmpty()) {
            return;
        }
        final JSONObject suidValObj = mPofileItfsDesJsonObject.optJSONObject(intfs);
        final JSONObject suidValuesObject = suidValObj.optJSONObject("values");
        final int paramFormat = ins.get(0);
        String[] items = null;
        ContinuityTypeInfo continuityTypeInfo = null;
        if(paramFormat == 1) {
            items = new String[ins.size() - 1];
            for(int j = 1; j < ins.size(); j++) {
                valueStr = suidValuesObject.optString(String.valueOf(ins.get(j)));
                
                // items[j - 1] holds the label for ins[j], so list row k maps back to ins[k + 1]
                // in the callback.
                items[j - 1] = valueStr;
            } 
        } else if(paramFormat == 2) {
            continuityTypeInfo = new ContinuityTypeInfo();
            continuityTypeInfo.min = ins.get(1);
            continuityTypeInfo.max = ins.get(2);
            continuityTypeInfo.step = ins.get(3);
            continuityTypeInfo.multiple = ins.get(4);
        }
        // Formats other than 1 and 2 open no dialog.
        if (items == null && continuityTypeInfo == null) {
            return;
        }
        showAlert(title, paramFormat == 2 ? true:false, items != null ? items:continuityTypeInfo, new OnItemClikListener() {
        	@Override
        	public void clickItem(int tagInt, int deviceType) {
        		int paramInt = 0;
        		String paramStr = null;
        		// 计算select对应的参数
        		if (paramFormat == 1) {
        			paramInt = ins.get(tagInt + 1);
        			paramStr = suidValuesObject.optString(String.valueOf(paramInt));
        		} else if(paramFormat == 2) {
        			int min = ins.get(1);
        			int step = ins.get(3);
        			int multiple = ins.get(4);
        			// Example: min 160, step 5 and multiple 10 with row 3 give 175, which shows as
        			// "17.5" and is stored as 175.
        			paramInt = min + tagInt*step;
        			if (multiple == 1) {
        				paramStr = String.valueOf(paramInt);	
        			} else {
        				paramStr = String.valueOf((float)paramInt/multiple);
        			}
        		}
        		
                BLLog.d("BroadLink Linkage", mPofileItfsDesJsonObject.optJSONObject(intfs).optString("name") + ":" + paramStr + "->" + intfs + ":" + paramInt);
				paramValueView.setText(paramStr);
				// For these three product ids the map is emptied first so it holds only this pick,
				// and they save at once even in mode 0.
				if (mBLDeviceInfo.getPid().equals("0000000000000000000000005d9c0000") ||
						mBLDeviceInfo.getPid().equals("000000000000000000000000659c0000") ||
						mBLDeviceInfo.getPid().equals("0000000000000000000000005b9c0000")) {
					mParamValue.clear();					
				} 
				
				mParamValue.put(intfs, paramInt);
				 if(mType == 1 || mType == 2 || 
						 mBLDeviceInfo.getPid().equals("0000000000000000000000005d9c0000") ||
						 mBLDeviceInfo.getPid().equals("000000000000000000000000659c0000") ||
						 mBLDeviceInfo.getPid().equals("0000000000000000000000005b9c0000")) {
					 // deviceType is the code from the dialog's trigger or condition tag.
					 saveSelectParams(deviceType);
				 }
        	}
        });
    }

    /**
     * 保存选择结果
     * @param deviceType
     */
    private void saveSelectParams(int deviceType) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", getParamValueName());
        // HashMap is Serializable, so the whole map of raw values travels as one extra.
        intent.putExtra("INTENT_PARAM", mParamValue);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        // 0 when sent by the Save button, otherwise the code read from the dialog.
        intent.putExtra("INTENT_SENSOR_TRIGGER", deviceType);
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.setClass(this, DevCmdsTransferStationActivity.class);
        // This activity is not finished, so it stays on the back stack.
        startActivity(intent);
    }
    

    private String getParamValueName() {
        StringBuffer buffer = new StringBuffer();
        
        // HashMap iteration order is unspecified, so the parts of the name are not in a fixed
        // order.
        for(Map.Entry<String, Object> tempEntry : mParamValue.entrySet()) {
            String intfs = tempEntry.getKey();
            Object valObj = tempEntry.getValue();
            JSONObject suidDesJsonObject = mPofileItfsDesJsonObject.optJSONObject(intfs);
            JSONObject suidValuesObject = suidDesJsonObject.optJSONObject("values");
            // The label is looked up by the stored raw value; when none matches, the raw number is
            // used, e.g. stored 175 reads "175" even though the row showed "17.5".
            String valueStr = suidValuesObject != null ? suidValuesObject.optString(String.valueOf(valObj)) : null;
            // Only mode 0 puts the interface name in front, and every part ends with a space.
            if(mType == 0) {
                buffer.append(suidDesJsonObject.optString("name"));
            }
            if(TextUtils.isEmpty(valueStr)) {
                valueStr = String.valueOf(valObj);
            }
            buffer.append(valueStr).append(" "); 
            
        }
        return buffer.toString();
    }
    
    private Dialog showAlert(final String title, final boolean isCondition, final Object items, final OnItemClikListener alertDo) {    	
        final Dialog dlg = new Dialog(
                this, R.style.MMTheme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                LAYOUT_INFLATER_SERVICE);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_dev_param_value_select_layout, null);

        layout.setMinimumWidth(10000);
        
        final ListView list = (ListView) layout.findViewById(R.id.content_list);
        
        final TextView tileView = (TextView) layout.findViewById(R.id.title_view);
        
        final LinearLayout triggerView = (LinearLayout) layout.findViewById(R.id.trigger_view);
        
        final Button triggerUpView = (Button) layout.findViewById(R.id.trigger_up_view);
        
        final Button triggerDownView = (Button) layout.findViewById(R.id.trigger_down_view);
        
        final LinearLayout conditionLayout = (LinearLayout) layout.findViewById(R.id.condition_layout);
        
        final Button conditionBigLayout = (Button) layout.findViewById(R.id.condition_big_view);

        final Button conditionLatterLayout = (Button) layout.findViewById(R.id.condition_small_view);

        // Trigger and condition choices appear only for continuous values: condition in mode 2,
        // trigger in mode 1.
        conditionLayout.setVisibility(mType == 2 && isCondition ? View.VISIBLE:View.GONE);
        triggerView.setVisibility(mType == 1 && isCondition ? View.VISIBLE:View.GONE);
        
        tileView.setText(title);
        // The tags are the codes passed on as deviceType: trigger 0 (up, default) or 1 (down),
        // condition 2 (big, default) or 3 (small), and 4 for enumerated lists.
        triggerView.setTag(isCondition? 0:4);
        conditionLayout.setTag(isCondition? 2:4);
        conditionBigLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                conditionLayout.setTag(2);
                conditionBigLayout.setTextColor(getResources().getColor(R.color.bl_blue_color));
                conditionLatterLayout.setTextColor(getResources().getColor(R.color.bl_black_color));
            }
        });
        
        conditionLatterLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                conditionLayout.setTag(3);
                conditionBigLayout.setTextColor(getResources().getColor(R.color.bl_black_color));
                conditionLatterLayout.setTextColor(getResources().getColor(R.color.bl_blue_color));
            }
        });
        
        triggerUpView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                triggerView.setTag(0);
                triggerUpView.setTextColor(getResources().getColor(R.color.bl_blue_color));
                triggerDownView.setTextColor(getResources().getColor(R.color.bl_black_color));
            }
        });
        
        triggerDownView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                triggerView.setTag(1);
                triggerUpView.setTextColor(getResources().getColor(R.color.bl_black_color));
                triggerDownView.setTextColor(getResources().getColor(R.color.bl_blue_color));
            }
        });
        
        list.setAdapter(new AlertAdapter(this, items));
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int which, long id) {
                // Mode 2 reads the condition tag and every other mode the trigger tag; tapping a
                // row both picks the value and closes the dialog.
                int tagInt = (Integer) (mType == 2 ? conditionLayout:triggerView).getTag();
                alertDo.clickItem(which, tagInt);
                dlg.dismiss();
                list.requestFocus();
            }
        });
                
        TextView btnCancel = (TextView) layout.findViewById(R.id.cancel_text);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        
        dlg.setCanceledOnTouchOutside(true);
        dlg.setContentView(layout);
        dlg.show();
        
        Window dialogWindow = dlg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = -1000;
        // Continuous lists and lists longer than four rows get a fixed 300dp height, while shorter
        // lists wrap their content.
        if (items instanceof ContinuityTypeInfo || ((String[])items).length > 4) {
        	lp.height = BLCommonUtils.dip2px(this, 300);         
        }
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        
        return dlg;
    }
     
    private interface OnItemClikListener {
        void clickItem(int id, int deviceType);
    }
    
    /**
     * Mirrors ins[1..4] of a format 2 interface.
     */
    private class ContinuityTypeInfo {
        public int min;
        public int max;
        public int step;
        public int multiple;
    }
    
    private class AlertAdapter extends BaseAdapter {
        private String[] items;
        
        private ContinuityTypeInfo continuityTypeInfo;
        
        private int count;
        
        public AlertAdapter(Context context, Object items) {
            if(items instanceof ContinuityTypeInfo) {
                continuityTypeInfo = (ContinuityTypeInfo) items;
                // Integer division plus one, e.g. min 160, max 300 and step 5 give 29 rows. Row p
                // shows min + p * step.
                count = (continuityTypeInfo.max - continuityTypeInfo.min)/continuityTypeInfo.step + 1;
            } else {
                this.items = (String[]) items;
                count = this.items.length;
            }
            
        }
        
        @Override
        public int getCount() {
            return count;
        }

        @Override
        public String getItem(int position) {
            if(items != null) {
                return items[position];
            }
            if(continuityTypeInfo != null) {
                // With a multiple other than 1 the row value is divided as a float, e.g. 175 with
                // multiple 10 shows "17.5".
                if(continuityTypeInfo.multiple == 1) {
                    return String.valueOf(continuityTypeInfo.min +  position*continuityTypeInfo.step);
                } else {
                    return String.valueOf((float)(continuityTypeInfo.min +  position*continuityTypeInfo.step)/continuityTypeInfo.multiple);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("ViewHolder") 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            // Recycled row views keep their holder in the tag, so only new rows are inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = View.inflate(LinkDevParamSelectActivity.this, R.layout.bl_dialog_listview_item_layout, null);
                viewHolder.text = (TextView) view.findViewById(R.id.popup_text);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            
            viewHolder.text.setText(getItem(position));
            return view;
        }
        
        class ViewHolder {
            TextView text;
        }
        
    }
}
