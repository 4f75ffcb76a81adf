/*
 * Lets the user pick on or off for a device's power and, when its profile supports it, its night
 * light, as the parameters of a scene command. The choices live in mParamValue, keyed by interface
 * name with 1 for on and 0 for off; initData seeds it, each pick in the alert updates it, and
 * initView redraws the labels from it. Saving forwards the values, a display name built from the
 * labels, the module and the component name to the command transfer screen.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.HashMap;
import java.util.List;

public class SpParamSelectActivity extends TitleActivity {
	
	private LinearLayout          mPwrBtn;
	private LinearLayout          mNLightBtn;
	private TextView              mPwrStateView;
	private TextView              mNLightStateView;
	private BLModuleInfo mModuleInfo;
	/**
	 * Holds only the keys that apply: pwr always, ntlight only when the profile lists that
	 * interface, and the presence of ntlight is what makes saving add the light text.
	 */
	private HashMap<String,Integer> mParamValue = new HashMap<String, Integer>();
	private LinearLayout mNLightLayout;
	private String mComponentName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_inf_dev_param_select_layout);
		setBackWhiteVisible();
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mComponentName = getIntent().getStringExtra("INTENT_ACTION");
		findView();
		setListener();
		// initData must run before initView, which unboxes the pwr entry and would fail if it were
		// absent.
		initData();
		initView();
		setTitle(mModuleInfo.getName());
	}
	
	private void findView(){
		mPwrBtn = (LinearLayout) findViewById(R.id.btn_power);
		mNLightBtn = (LinearLayout) findViewById(R.id.btn_nlight_power);
		mNLightLayout = (LinearLayout) findViewById(R.id.nlight_layout);
		mPwrStateView = (TextView) findViewById(R.id.power_view);
		mNLightStateView = (TextView) findViewById(R.id.nlight_power_view);
	}
	
	private void setListener(){
        mPwrBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showPowerSelectAlert("pwr");
            }
        });
        
        mNLightLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				showPowerSelectAlert("ntlight");
			}
		});
        
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				saveSelectStatus();
				
			}
		});
	}
	
	private void saveSelectStatus(){
		String displayName = mPwrStateView.getText().toString();
		if(mParamValue.containsKey("ntlight")){
			// Example: with power on and light off, the name is the open label, then the light
			// label, then the close label, joined with no separators.
			displayName+=getString(R.string.str_appliances_more_light)+mNLightStateView.getText().toString();
		}
		Intent intent = new Intent();
		intent.putExtra("INTENT_NAME", displayName);
		intent.putExtra("INTENT_PARAM", mParamValue);
		
		intent.putExtra("INTENT_MODEL", mModuleInfo);
		intent.putExtra("INTENT_ACTION", mComponentName);
		intent.setClass(SpParamSelectActivity.this, DevCmdsTransferStationActivity.class);
		// CLEAR_TOP returns to an existing transfer-station activity in the task and removes the
		// screens stacked above it, this one included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		
	}
	
    private void showPowerSelectAlert(final String intfName){
    	BLListAlert.showAlert(this, null,new String[]{
    			getString(R.string.str_scene_batch_switch_open),getString(R.string.str_scene_batch_switch_close)
			},new BLListAlert.OnItemClickLister(){

				@Override
				public void onClick(int itemId) {
					// item 0 is "open" (1), anything else is "close" (0)
					if(itemId!=0){
						// Example: picking the second item for ntlight stores 0, and the redraw
						// below then shows the close label.
						mParamValue.put(intfName, 0);
					}else{
						mParamValue.put(intfName, 1);
					}
					initView();
				}
			});
    }
	
    private void initData(){
    	// Power defaults to on, so saving without touching anything sends pwr=1.
    	mParamValue.put("pwr", 1);
    	BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByDid(mModuleInfo.getDid());
		if(devProfileInfo!=null){
			List<BLDevSuidInfo> suids =  devProfileInfo.getSuids();
			// Only the first sub-unit of the profile is checked, and it is expected to exist. With
			// no profile the night-light row stays at its layout default and no ntlight key is
			// added.
			BLDevSuidInfo devSuidInfo = suids.get(0);
			List<String> intfsList = devSuidInfo.getIntfsList();
			
			if(intfsList.contains("ntlight")){
				mNLightLayout.setVisibility(View.VISIBLE);
				mParamValue.put("ntlight", 1);
			}
		}
    }
    
	private void initView(){
		if(mParamValue.get("pwr")==1){
			mPwrStateView.setText(R.string.str_scene_batch_switch_open);
		}else{
			mPwrStateView.setText(R.string.str_scene_batch_switch_close);
		}
		if(mParamValue.containsKey("ntlight")){
			if(mParamValue.get("ntlight")==1){
				mNLightStateView.setText(R.string.str_scene_batch_switch_open);
			}else{
				mNLightStateView.setText(R.string.str_scene_batch_switch_close);
			}
		}
		
	}

}
