/*
 * Menu for choosing what to bind as a device's music source. It reads the bind info, device id,
 * source key and device from its intent, shows the current source label, and loads the device's
 * module record from the intent or the database. The music-list row builds and shows a bind
 * request directly. The rank, radio and collect rows open sub-screens with the same extras. The
 * search row opens a history screen that carries a prepared search Intent.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MS1XiaMiSourceActivity extends TitleActivity implements View.OnClickListener {
   
    private View                               mSearchView;
    private TextView                           mSelectBoundView;
    
    private Context                           mContext = null;
    
    private RelativeLayout                     mMusicListLayout = null;
    private RelativeLayout                     mRankLayout = null;
    private RelativeLayout                     mRadionLayout = null;
    private RelativeLayout                     mCollectLayout = null;
    
    /**
     * Filled from INTENT_ACTION, as is mBindSourceName. This copy is forwarded to sub-screens,
     * while mBindSourceName names the source in bind requests and picks the label.
     */
    private String                             mCurrentKey  = "";
    public BLDeviceInfo                        mDeviceInfo  = null;
    public BLModuleInfo                        mModuleInfo  = null;
   
    private MS1BindSourceResult                currentBindInfo;
    private String                             did;
    private String                             mBindSourceName;
    
    private String                             mSourceName;
    
    private MS1BoundUnit   ms1BoundUnit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_xiami_layout);
        setTitle(R.string.source_xiami);
        setBackWhiteVisible();
        mCurrentKey = getIntent().getStringExtra("INTENT_ACTION");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // getSoureName looks up the firmware version by mDeviceInfo's did, so this line must
        // follow the read of INTENT_DEVICE above it.
        mSourceName = getSoureName(mBindSourceName);
        findView();
        initView();
        initData();
    }

    private void findView() {
        mSearchView = this.findViewById(R.id.search_view);
        mSelectBoundView = (TextView) this.findViewById(R.id.select_bound_source_name);
        mMusicListLayout = (RelativeLayout) this.findViewById(R.id.layout_music_list);
        mRankLayout = (RelativeLayout) this.findViewById(R.id.layout_rank);
        mRadionLayout = (RelativeLayout) this.findViewById(R.id.layout_radio);
        mCollectLayout = (RelativeLayout) this.findViewById(R.id.layout_collect);
        
        mMusicListLayout.setOnClickListener(this);
        mRankLayout.setOnClickListener(this);
        mRadionLayout.setOnClickListener(this);
        mCollectLayout.setOnClickListener(this);
        
        mSearchView.setOnClickListener(this);
    }

    private void initView() {
        mSelectBoundView.setText(getString(R.string.format_m1_bound_source,getString(R.string.music),mSourceName));
    }

    private void initData() {
        mContext = this;
        // Reads the same extra again; queryDeviceModule below depends on mDeviceInfo.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        queryDeviceModule();
        // ms1BoundUnit is assigned only here; the music-list branch of onClick uses it, and
        // initData runs in onCreate before any click.
        ms1BoundUnit = MS1BoundUnit.getInstance(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_music_list:
                BindSoureInfo info = new BindSoureInfo();
                info.setName(getString(R.string.source_xiami) + "-" + getString(R.string.recommend_music_list));
                info.setPbType(MS1Constat.PBType.PLAY_LIST);
                info.setSource(mBindSourceName);
                // A fixed URL with feature 7 and no other parameter. Rank items instead send
                // feature 4 with a type string.
                info.setUrl(String.format("XIAMI:{\"feature\":7}"));
                List<BindSoureInfo> list = new ArrayList<BindSoureInfo>();
                list.add(info);
                MS1BindSourceResult result = new MS1BindSourceResult();
                result.setCommand("source-setting");
                result.setMap(list);
                // The one-entry request goes to MS1BoundUnit together with the bind info and
                // device id taken from the intent.
                ms1BoundUnit.showBoundSourceAlert(mContext, currentBindInfo, result, did);
                break;
            case R.id.layout_rank:
                toActivity(MS1XiaMiRankActivity.class);
                break;
            case R.id.layout_radio:
                toActivity(MS1XiaMiRadioActivity.class);
                break;
            case R.id.layout_collect:
                toActivity(MS1XiaMiCollectActivity.class);
                break;
            // The search Intent is not started here. It rides as the INTENT_ACTION extra of the
            // history screen, which also gets the search hint, bind info and device.
            case R.id.search_view:
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mCurrentKey);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_DATA", currentBindInfo);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                // This dereferences mDeviceInfo, so this branch needs a device in the intent.
                intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                intent.setClass(mContext, MS1XiamiSearchActivity.class);
                Intent historyIntent = new Intent();
                historyIntent.putExtra("INTENT_HINT", getString(R.string.input_xiami_search_key));
                historyIntent.setClass(mContext, MS1SearcheHistoryActivity.class);
                historyIntent.putExtra("INTENT_DATA", currentBindInfo);
                historyIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
                historyIntent.putExtra("INTENT_ACTION", intent);
                startActivity(historyIntent);
                break;
            default:
                break;
        }
    }
    
    /**
     * Each sub-screen gets the same four extras, which include the INTENT_DATA, INTENT_ID and
     * INTENT_ACTION keys that MS1XiaMiRankActivity reads in onCreate.
     */
    private <T > void toActivity(Class<T> cls) {
        Intent intent = new Intent();
        intent.setClass(mContext, cls);
        intent.putExtra("INTENT_DATA", currentBindInfo);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ACTION", mCurrentKey);
        intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
        startActivity(intent);
    }
    
    /**
     * 查询设备模块
     */
    private void queryDeviceModule() {
        // With no device there is no did to look up, so mModuleInfo stays null and is forwarded as
        // null to the search screen.
        if (mDeviceInfo == null) {
            return;
        } else {
            // An INTENT_MODEL extra takes precedence. Only when it is absent is the database
            // queried, taking the first module row for the did. An empty result or an SQLException
            // leaves it null.
            mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
            if(mModuleInfo == null){
                try {
                    BLModuleInfoDao mModuleInfoDao = new BLModuleInfoDao(getHelper());
                    List<BLModuleInfo> moduleInfoList = mModuleInfoDao.queryModuleInfoByDeviceId(mDeviceInfo.getDid());
                    if (!moduleInfoList.isEmpty()) {
                        mModuleInfo = moduleInfoList.get(0);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a source key to its display label by finding the key's index in MS1Constat.SOURCE_ARRAY
     * and reading that index from a string array. This needs both label arrays to be ordered like
     * SOURCE_ARRAY. A key that is not found keeps index 0, so the first label is shown.
     */
    private String getSoureName(String source) {
        String soureName = null;
        int soure_i = 0;
        // Firmware 71 or higher reads labels from the v71 array; for example, version 70 falls to
        // m1_source_array. Both branches use the same index search.
        if (AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid()) >= 71) {
            String[] array = getResources().getStringArray(R.array.m1_source_v71_array);
            for (int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++) {
                if (source.equals(MS1Constat.SOURCE_ARRAY[i])) {
                    soure_i = i;
                    break;
                }
            }
            soureName = array[soure_i];
        } else {
            String[] array = getResources().getStringArray(R.array.m1_source_array);
            for (int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++) {
                if (source.equals(MS1Constat.SOURCE_ARRAY[i])) {
                    soure_i = i;
                    break;
                }
            }
            soureName = array[soure_i];
        }
        return soureName;
    }
    
}
