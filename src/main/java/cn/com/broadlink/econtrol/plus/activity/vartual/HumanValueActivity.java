/*
 * Lists the possible states of one reading, chosen by the "INTENT_INDEX" extra, and lets the user
 * open the stored text for one state. The index selects a label array for the list. Tapping a row
 * turns the category and row position into a key such as "human_fatigue_2", and QueryTask reads
 * that key's value from the device. On success, HumanSetCmdActivity is opened with the device, the
 * key and the value so the value can be edited.
 */
package cn.com.broadlink.econtrol.plus.activity.vartual;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

public class HumanValueActivity extends TitleActivity {
	
	/**
	 * Category code: 0 emotion, 1 light, 2 temp, 3 fatigue, 4 hungry, 5 air, 6 noise, and any
	 * other value means sleep. A missing extra gives 0, which is emotion. initArray and
	 * toHumanValueActivity both use this mapping, so they must change together.
	 */
	private int mIndex;
	private ListView mParamsListView;
	private ParamsAdapter mParamsAdapter;
	
	private BLDeviceInfo mDevInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setBackWhiteVisible();
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIndex = getIntent().getIntExtra("INTENT_INDEX", 0);
        findView();
        setListener();
        mParamsAdapter = new ParamsAdapter(this, initArray());
        mParamsListView.setAdapter(mParamsAdapter);
	}
	
	private void findView(){
		mParamsListView = (ListView) findViewById(R.id.listview);
	}
	
	/**
	 * The list shows these labels in order, so a row's position equals the numeric suffix of the
	 * key built in toHumanValueActivity.
	 */
	private String[] initArray(){
		switch (mIndex) {
		case 0:
			return  getResources().getStringArray(R.array.human_emotion_array);
		case 1:
			return getResources().getStringArray(R.array.human_light_array);
		case 2:
			return getResources().getStringArray(R.array.human_temp_array);
		case 3:
			return getResources().getStringArray(R.array.human_fatigue_array);
		case 4:
			return getResources().getStringArray(R.array.human_hungry_array);
		case 5:
			return getResources().getStringArray(R.array.human_air_array);
		case 6:
			return getResources().getStringArray(R.array.human_noise_array);
		default:
			return  getResources().getStringArray(R.array.human_sleep_array);
		}
	}
	
	private void setListener(){
		mParamsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toHumanValueActivity(position);
            }
        });
	}
	
	/**
	 * Each branch builds "<category>_<position>", and the last key of each category catches any
	 * higher position. For mIndex 1 and position 3 the key is "human_light_3", while position 7
	 * would still give "human_light_4". An array longer than the branches allow therefore maps its
	 * extra rows onto that last key.
	 */
	private void toHumanValueActivity(int position){
		String key = "";
		switch (mIndex) {
		case 0:
			if(position==0){
				key = "human_emotion_0";
			}else if(position==1){
				key = "human_emotion_1";
			}else if(position==2){
				key = "human_emotion_2";
			}else{
				key = "human_emotion_3";
			}
			break;
		case 1:
			if(position==0){
				key = "human_light_0";
			}else if(position==1){
				key = "human_light_1";
			}else if(position==2){
				key = "human_light_2";
			}else if(position==3){
				key = "human_light_3";
			}else{
				key = "human_light_4";
			}
			break;
		case 2:
			if(position==0){
				key = "human_temp_0";
			}else if(position==1){
				key = "human_temp_1";
			}else if(position==2){
				key = "human_temp_2";
			}else if(position==3){
				key = "human_temp_3";
			}else{
				key = "human_temp_4";
			}
			break;
		case 3:
			if(position==0){
				key = "human_fatigue_0";
			}else if(position==1){
				key = "human_fatigue_1";
			}else{
				key = "human_fatigue_2";
			}
			break;
		case 4:
			if(position==0){
				key = "human_hungry_0";
			}else if(position==1){
				key = "human_hungry_1";
			}else if(position==2){
				key = "human_hungry_2";
			}else if(position==3){
				key = "human_hungry_3";
			}else{
				key = "human_hungry_4";
			}
			break;
		case 5:
			if(position==0){
				key = "human_air_0";
			}else if(position==1){
				key = "human_air_1";
			}else if(position==2){
				key = "human_air_2";
			}else{
				key = "human_air_3";
			}
			break;
		case 6:
			if(position==0){
				key = "human_noise_0";
			}else if(position==1){
				key = "human_noise_1";
			}else if(position==2){
				key = "human_noise_2";
			}else{
				key = "human_noise_3";
			}
			break;
		default:
			if(position==0){
				key = "human_sleep_0";
			}else if(position==1){
				key = "human_sleep_1";
			}else if(position==2){
				key = "human_sleep_2";
			}else{
				key = "human_sleep_3";
			}
			break;
		}
		new QueryTask().execute(key);
	}
	
	private class QueryTask extends AsyncTask<String, Void, BLStdControlResult> {
		private BLProgressDialog progressDialog;
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the value set in
		 * the background step visible to the UI-thread step.
		 */
		private String mKey;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(HumanValueActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(String... params) {
			mKey = params[0];
			// Builds a status query for this one key.
			BLStdControlParam paramIn = BLDevCtrDataUtils.getDevStatus(mKey,"");
			return BLLetWrapperUtil.dnaCtrl(mDevInfo.getPid(), mDevInfo.getDid(), null, paramIn);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Errors only show a toast, and the list stays open for another try.
			if (result == null) {
				BLCommonUtils.toastShow(HumanValueActivity.this, R.string.str_err_network);
			} else if (!result.succeed()) {
				BLCommonUtils.toastShow(HumanValueActivity.this, BLNetworkErrorMsgUtils.codeMessage(HumanValueActivity.this, result.getStatus()));
			} else {
				// The value is expected to be a String. A missing value is passed on as null,
				// which leaves HumanSetCmdActivity with no rows.
				Object object = BLDevCtrDataUtils.checkOutItfValue(result.getData(), mKey);
				Intent i = new Intent();
				i.putExtra("INTENT_DEVICE", mDevInfo);
				i.putExtra("INTENT_ID", mKey);
				i.putExtra("INTENT_VALUE", object == null ? null :(String) object);
				i.setClass(HumanValueActivity.this, HumanSetCmdActivity.class);
				startActivity(i);
			}
		}
	}
	
	private class ParamsAdapter extends ArrayAdapter<String>{

        public ParamsAdapter(Context context, String[] objects) {
            // The resource id is never used, because getView below inflates its own row layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.human_param_item_layout, null);
            
                viewHolder.valueView = (TextView) convertView.findViewById(R.id.value_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.valueView.setText(getItem(position));
            return convertView;
        }
        
        class ViewHolder{
            TextView valueView;
        }
    }
}
