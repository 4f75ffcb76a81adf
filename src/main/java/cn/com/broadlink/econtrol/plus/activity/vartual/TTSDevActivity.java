/*
 * Lists text-to-speech entries for one device and either edits them or hands one on as a scene
 * command. Each time the screen resumes, QeuryCategroyTask asks the device for its "tts_library"
 * categories, rebuilds mTTSCmdList with those categories first, appends the commands saved in the
 * local database, and then refreshes the adapter that shares that list. With no INTENT_ACTION
 * extra the screen is in editing mode: an add button appears, and tapping a saved command opens
 * AddTTSCmdActivity. With INTENT_ACTION set, tapping any row packs its parameters into a map and
 * forwards them to DevCmdsTransferStationActivity. packContorlData and SendCmdTask build a direct
 * device control from one entry and send it off the UI thread.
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
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.dao.TTSCmdInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.TTSCmdInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTSDevActivity extends TitleActivity {
    
    /**
     * The adapter wraps this same list instance. An entry with a non-null category id is a device
     * category; any other entry is a saved command read from the database.
     */
    private List<TTSCmdInfo> mTTSCmdList = new ArrayList<TTSCmdInfo>();
    private CmdAdapter       mCmdAdapter;
    private BLDeviceInfo     mDevInfo;
    private ListView         mCmdListView;
    private BLModuleInfo mModuleInfo;
    /**
     * When non-null, the screen is in picking mode and this value is passed on unchanged to the
     * next activity.
     */
    private String             mComponentName;
    
    

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tts_dev_layout);
        setBackWhiteVisible();
        
        // The device extra is required, because the title falls back to its name and both
        // background tasks read its pid and did.
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        
        findView();
        setListener();

        // The list is still empty here and is filled by the task started in onResume; sharing the
        // instance means later clear/addAll calls only need notifyDataSetChanged.
        mCmdAdapter = new CmdAdapter(this, mTTSCmdList);
        mCmdListView.setAdapter(mCmdAdapter);
        
        
        if (mModuleInfo == null) {
            
            setTitle(mDevInfo.getName());
            
        } else {
            
            setTitle(mModuleInfo.getName());
        }
        
    }

    private void findView() {
        mCmdListView = (ListView) findViewById(R.id.cmd_listview);
    }

    private void setListener() {
        
        // Only editing mode gets the add button, which opens AddTTSCmdActivity without any
        // INTENT_DATA.
        if (mComponentName == null) {
            
            setRightButtonOnClickListener(R.string.str_common_add, getResources().getColor(R.color.bl_yellow_color), new OnSingleClickListener() {

                @Override
                public void doOnClick( View v ) {
                    Intent intent = new Intent();
                    intent.setClass(TTSDevActivity.this, AddTTSCmdActivity.class);

                    startActivity(intent);
                }
            });
            
        
        }
        
       
        
        mCmdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                
                if (mComponentName == null) {
                    
                    // Category rows come from the device, not the database, so in editing mode a
                    // tap on one does nothing.
                    if (mTTSCmdList.get(position).getCategroyId() != null) {

                        return;
                    }
                    
                    // Hands the tapped saved command to AddTTSCmdActivity, which is the same
                    // screen the add button opens.
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DATA", (Serializable) mTTSCmdList.get(position));

                    intent.setClass(TTSDevActivity.this, AddTTSCmdActivity.class);

                    startActivity(intent);
                    
                } else {
                    
                    // The keys are the device parameter names that packContorlData also uses: a
                    // category sends only tts_rdmply, and a saved command sends its text, source
                    // and speed.
                    HashMap<String, Object> cmdMap = new HashMap<String, Object>();
                    
                    if (mTTSCmdList.get(position).getCategroyId() != null) {

                        cmdMap.put("tts_rdmply", mTTSCmdList.get(position).getCategroyId());
                        
                    } else {
                        
                        cmdMap.put("tts_text", mTTSCmdList.get(position).getText());
                        cmdMap.put("tts_soure", mTTSCmdList.get(position).getSoures());
                        cmdMap.put("tts_speed", mTTSCmdList.get(position).getSpeed());
                        
                    }
                    
                    Intent intent = new Intent();
                    // For a category, getText holds the category name set in QeuryCategroyTask, so
                    // the name passed on is always the visible row label.
                    intent.putExtra("INTENT_NAME", mTTSCmdList.get(position).getText());
                    intent.putExtra("INTENT_PARAM", cmdMap);
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.setClass(TTSDevActivity.this, DevCmdsTransferStationActivity.class);
                    // With CLEAR_TOP, if DevCmdsTransferStationActivity is already in the task,
                    // the activities above it, including this one, are finished and that instance
                    // receives the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                }
                

            }

        });
    }

    /**
     * Starts with a "set" control. For a category, the whole object is replaced by the one that
     * BLDevCtrDataUtils.setDevStatus builds for tts_rdmply. Otherwise each name in params lines up
     * by position with one value list in vals (speed, text, source), so the two add orders must
     * stay in step.
     */
    private BLStdControlParam packContorlData(TTSCmdInfo item) {

        BLStdControlParam contorlParamData = new BLStdControlParam();
        contorlParamData.setAct("set");

        if (item.getCategroyId() != null) {
            contorlParamData = BLDevCtrDataUtils.setDevStatus("tts_rdmply", item.getCategroyId());
        } else {

            List<String> params = new ArrayList<String>();
            params.add("tts_speed");
            params.add("tts_text");
            params.add("tts_soure");

            contorlParamData.getParams().addAll(params);

            BLStdData.Value<Object> speedValue = new BLStdData.Value<Object>();
            speedValue.setVal(item.getSpeed());

            BLStdData.Value<Object> textValue = new BLStdData.Value<Object>();
            textValue.setVal(item.getText());
            
            BLStdData.Value<Object> soureValue = new BLStdData.Value<Object>();
            soureValue.setVal(item.getSoures());

            // Each value gets its own single-element list, so there is one list per parameter
            // name.
            ArrayList<BLStdData.Value> valuelist1 = new ArrayList<BLStdData.Value>();
            valuelist1.add(speedValue);

            ArrayList<BLStdData.Value> valuelist2 = new ArrayList<BLStdData.Value>();
            valuelist2.add(textValue);

            ArrayList<BLStdData.Value> valuelist3 = new ArrayList<BLStdData.Value>();
            valuelist3.add(soureValue);

            contorlParamData.getVals().add(valuelist1);
            contorlParamData.getVals().add(valuelist2);
            contorlParamData.getVals().add(valuelist3);

        }
        return contorlParamData;
    }

    /**
     * Shows a progress dialog, sends the control for the first argument on the background thread,
     * and dismisses the dialog afterwards. The device reply is not inspected.
     */
    private class SendCmdTask extends AsyncTask<TTSCmdInfo, Void, Void> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(TTSDevActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground( TTSCmdInfo... params ) {

            BLLetWrapperUtil.dnaCtrl(mDevInfo.getPid(), mDevInfo.getDid(), null, packContorlData(params[0]));

            return null;
        }

        @Override
        protected void onPostExecute( Void result ) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }

    }

    /**
     * Reads the device's tts_library status and rebuilds the shared list on the UI thread.
     */
    private class QeuryCategroyTask extends AsyncTask<Void, Void, BLStdControlResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(TTSDevActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground( Void... params ) {

            BLStdControlParam controlParamData = BLDevCtrDataUtils.getDevStatus("tts_library");

            return BLLetWrapperUtil.dnaCtrl(mDevInfo.getPid(), mDevInfo.getDid(), null, controlParamData);
        }

        @Override
        protected void onPostExecute( BLStdControlResult result ) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The list is cleared before the result is checked, so after a failed or null reply
            // the list holds only database rows.
            mTTSCmdList.clear();
            if (result != null && result.succeed()) {

                // Expects a JSON array string such as [{"id":"7","name":"News"}], which becomes
                // one entry with category id "7" and text "News". If a JSONException occurs, the
                // entries added before the bad element stay in the list.
                String category = (String) BLDevCtrDataUtils.checkOutItfValue(result.getData(), "tts_library");

                if (category != null) {
                    
                    try {
                        
                        JSONArray jsonArray = new JSONArray(category);
                        
                        for (int i = 0; i < jsonArray.length(); i++) {
                            
                            JSONObject obj = jsonArray.getJSONObject(i);
                            
                            String categoryID = obj.getString("id");
                            String categoryName = obj.getString("name");
                            
                           TTSCmdInfo categoryInfo = new TTSCmdInfo();

                            categoryInfo.setCategroyId(categoryID);
                            categoryInfo.setText(categoryName);
                            mTTSCmdList.add(categoryInfo);
                            
                        }
                        
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                    
                    
                }
                
            }
            
            // Saved commands are appended after the categories, and the adapter is notified once
            // both are in place.
            queryData();
            mCmdAdapter.notifyDataSetChanged();

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from AddTTSCmdActivity reloads both the
        // categories and the saved commands.
        new QeuryCategroyTask().execute();
    }
    
    
    /**
     * Appends without clearing, so it relies on the caller having cleared the list first. If an
     * SQLException occurs, the list keeps whatever it already holds.
     */
    private void queryData() {
        try {
            
            TTSCmdInfoDao dao = new TTSCmdInfoDao(getHelper());
            mTTSCmdList.addAll(dao.queryForAll());

        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }
    
    
    
    private class CmdAdapter extends ArrayAdapter<TTSCmdInfo> {

        public CmdAdapter( Context context, List<TTSCmdInfo> datas ) {
            // Resource 0 is passed because getView inflates tts_item_layout itself.
            super(context, 0, datas);
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            ViewHolder viewHolder;

            // A new row is inflated only when there is no recycled view. The ViewHolder stored in
            // the tag avoids repeating findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.tts_item_layout, null);

                viewHolder.ttsValueView = (TextView) convertView.findViewById(R.id.cmd_view);

                convertView.setTag(viewHolder);
            } else {

                viewHolder = (ViewHolder) convertView.getTag();

            }

            // Both kinds of row show getText: the category name or the command text.
            viewHolder.ttsValueView.setText(getItem(position).getText());

            return convertView;
        }

        class ViewHolder {

            TextView ttsValueView;

        }

    }
}
