/*
 * Searches a local radio-channel database as the user types and binds a chosen channel as a play
 * source. Text changes are debounced through mCheckOutHandler: each non-empty change resets a 500
 * ms timer. When the timer fires, mRadioList is refilled from MS1NetRadioInfoDao, and mRadioList
 * backs the list adapter. Tapping a row wraps that channel in a one-item "source-setting" command.
 * The command is passed with the current binding ("INTENT_DATA") and device id ("INTENT_ID") to
 * MS1BoundUnit.showBoundSourceAlert. The cancel button closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MS1SearchNetRadioActivity extends TitleActivity {

    // 绑定的操作类
    private MS1BoundUnit          mM1BoundUnit;

    private M1NetSourceAdapter    mM1NetSourceAdapter;

    // 当前绑定的信息
    private MS1BindSourceResult   currentBindInfo;

    /**
     * Source name from the "INTENT_ACTION" extra; it is copied into every BindSoureInfo this
     * screen builds.
     */
    private String                mBindSourceName;
    
    /**
     * Device id from "INTENT_ID", passed unchanged to showBoundSourceAlert.
     */
    private String                did;

    private EditText              mKeyView;

    private Button                mCancelButton;

    private ListView              mSearchListView;
    
    /**
     * Shared between the search runnable, which refills it, and the adapter and click handler,
     * which read it by position.
     */
    private List<MS1NetRadioInfo>    mRadioList = new ArrayList<MS1NetRadioInfo>();

    private MS1NetRadioInfoDao       mNetRadioInfoDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_search_net_radio_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_common_search);

        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");

        // 初始化绑定控制类
        mM1BoundUnit = MS1BoundUnit.getInstance(this);
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra(
                "INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");
        findView();
        setListener();
        // The DAO is created in onCreate, before any typing can schedule a search.
        initDao();
        
        mM1NetSourceAdapter = new M1NetSourceAdapter(this, mRadioList );
        mSearchListView.setAdapter(mM1NetSourceAdapter);
    }

    private void findView() {

        mKeyView = (EditText) findViewById(R.id.search_view);
        mCancelButton = (Button) findViewById(R.id.btn_cancel);
        mSearchListView = (ListView) findViewById(R.id.temp_list);
    }
    
    private void setListener() {
        mCancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                finish();
            }
        });
        
        mKeyView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: search 500 ms after the last keystroke
                if(mKeyView.getText().toString().length() > 0){
                    // Cancelling before reposting keeps one pending search. For example, typing
                    // "a" then "b" within 500 ms runs a single query, 500 ms after "b".
                    mCheckOutHandler.removeCallbacks(mCheckOutRunnable);
                    mCheckOutHandler.postDelayed(mCheckOutRunnable, 500);
                }

            }
        });
        
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                BindSoureInfo bindSourceInfo = new BindSoureInfo();
                // position indexes mRadioList directly, since the adapter is built on that same
                // list.
                bindSourceInfo.setName(mRadioList.get(position).getChannelName());
                bindSourceInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                bindSourceInfo.setSource(mBindSourceName);
                // The channel address fills the template, so an address X gives the url
                // "IR:X:-:-".
                bindSourceInfo.setUrl(String.format("IR:%1$s:-:-", mRadioList.get(position).getChannelAddress()));
                
                List<BindSoureInfo> mBindSourceInfoList = new ArrayList<BindSoureInfo>();
                mBindSourceInfoList.add(bindSourceInfo);
                
                MS1BindSourceResult bindSourceResult = new MS1BindSourceResult();
                bindSourceResult.setCommand("source-setting");
                bindSourceResult.setMap(mBindSourceInfoList);

                // Confirmation and sending are left to MS1BoundUnit; this screen only builds the
                // command.
                mM1BoundUnit.showBoundSourceAlert(MS1SearchNetRadioActivity.this, currentBindInfo,
                        bindSourceResult, did);
            }
        });
    }
    
    /**
     * Created during construction on the UI thread, so it binds to that looper. The runnable
     * therefore runs there and may update the adapter directly.
     */
    Handler mCheckOutHandler = new Handler();
    Runnable mCheckOutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mRadioList.clear();
                // Reads the text when the timer fires, not when it was scheduled, so the query
                // uses the latest keyword. If the query throws, the list has already been cleared.
                mRadioList.addAll(mNetRadioInfoDao.queryRadioLike(mKeyView.getText().toString()));
                mM1NetSourceAdapter.notifyDataSetChanged();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    };

    private class M1NetSourceAdapter extends ArrayAdapter<MS1NetRadioInfo> {

        public M1NetSourceAdapter(Context context, List<MS1NetRadioInfo> source) {
            // Resource ids of 0 are passed because getView inflates its own row layout.
            super(context, 0, 0, source);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View listView;
            ViewHolder mViewHolder;
            // Rows are recycled; the ViewHolder tag avoids repeating findViewById for reused
            // views.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                listView = getLayoutInflater().inflate(R.layout.ms1_search_radio_item_layout, null);
                mViewHolder.name = (TextView) listView.findViewById(R.id.source_name);
                listView.setTag(mViewHolder);
            } else {
                listView = (View) convertView;
                mViewHolder = (ViewHolder) listView.getTag();
            }
            mViewHolder.name.setText(getItem(position).getChannelName());
            return listView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView  name;
        }
    }
    
    /**
     * Builds the DAO on the helper from getHelper(). A SQLException is printed, and the field
     * stays null.
     */
    private void initDao(){
        try {
            mNetRadioInfoDao = new MS1NetRadioInfoDao(getHelper());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
