/*
 * Lists the folders and files of one directory on the device's SD card, fetched page by page
 * through MS1BoundUnit.getMS1Sd, and turns a tap into a play-list source binding. onCreate builds
 * mM1GetSDPathParam with page 0 and the directory path from the intent, then queries. Each
 * successful response updates mPage and mTotalPage and appends its folders, then its files, to
 * mSDCardPathList, the adapter's list. Pulling down fetches the following page instead of
 * reloading. A tapped folder opens an alert whose click starts this same activity for that folder,
 * with the same extras.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.ms1.MS1SDCardSourceAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1GetSDPathParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1GetSDPathResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1SDInfo;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MS1SDSoureListActivity extends TitleActivity {

    private ListView                                                     mSourceList;
    private MS1SDCardSourceAdapter                                          mM1SourceAdapter;
    private TextView                                                     mPageNameView;
    private String                                                       mBindSourceName;
    private ScrollView                                                   mScrollView      = null;
    /**
     * One parameter object serves every query. Only its page changes afterwards, and its value
     * stays the directory path from INTENT_POSITION.
     */
    private MS1GetSDPathParam                                               mM1GetSDPathParam;
    /**
     * Its sd field decides, in querySDCardFile, whether the device is asked at all.
     */
    private M1QueryDeviceInfoResult                                      mQueryDeviceInfoResult;
    private MS1BindSourceResult                                             currentBindInfo;
    private MS1BoundUnit                                                    mM1BoundUnit;
    private PtrClassicFrameLayout                                        mPullToRefreshScrollView;
    private List<MS1SDInfo>                                                 mSDCardPathList  = new ArrayList<MS1SDInfo>();
    public BLDeviceInfo                                             mDeviceInfo      = null;
    public BLModuleInfo                                             mModuleInfo      = null;
    private String                                                       mSourceName;
    /**
     * Page number from the last successful response, counted from 0. mTotalPage is that response's
     * total, 0 until one arrives.
     */
    private int                                                          mPage            = 0;
    private int                                                          mTotalPage       = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_sd_list_layout);
        setBackWhiteVisible();
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        mM1BoundUnit = MS1BoundUnit.getInstance(this);
        mM1GetSDPathParam = new MS1GetSDPathParam();
        mM1GetSDPathParam.setPage(mPage);
        mM1GetSDPathParam.setValue(getIntent().getStringExtra("INTENT_POSITION"));
        mQueryDeviceInfoResult = (M1QueryDeviceInfoResult) getIntent().getSerializableExtra("INTENT_MS1_STATUS");
        // mDeviceInfo must be set before getSoureName below runs, since that method reads its did.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        mSourceName = getSoureName(mBindSourceName);

        findView();
        setListener();

        mM1SourceAdapter = new MS1SDCardSourceAdapter(this, mSDCardPathList);
        mSourceList.setAdapter(mM1SourceAdapter);
        initView();
        // Loads page 0 of the directory.
        querySDCardFile();

    }

    private void findView() {
        mPageNameView = (TextView) findViewById(R.id.page_name);
        mSourceList = (ListView) findViewById(R.id.source_listview);
        mPullToRefreshScrollView = (PtrClassicFrameLayout) findViewById(R.id.pull_sd_list);
        mScrollView = (ScrollView) findViewById(R.id.rotate_header_scroll_view);

    }

    private void setListener() {

        mSourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MS1SDInfo ms1SDInfo = mSDCardPathList.get(position);
                // Files and folders produce the same binding; a folder's alert additionally offers
                // opening that folder.
                if(ms1SDInfo.isFile()){
                    bindSouceInfo(ms1SDInfo);
                    
                }else {
                    bindFolderSouceInfo(ms1SDInfo);
                    
                }
            }
        });

        mPullToRefreshScrollView.setLastUpdateTimeRelateObject(this);
        mPullToRefreshScrollView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh starts only when the scroll view found in findView is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mScrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // With no page count yet, whether no response has arrived or the total is 0, page
                // 0 is requested again.
                if (mTotalPage <= 0) {
                    mPage = 0;
                    mM1GetSDPathParam.setPage(mPage);
                    querySDCardFile();
                    return;
                }

                // Pages are counted from 0, so the last one is mTotalPage - 1. With 3 pages and
                // mPage 1, page 2 is requested; at mPage 2 the pull just ends. mPage itself
                // changes only when a response arrives.
                if (mPage < mTotalPage - 1) {
                    mM1GetSDPathParam.setPage(mPage + 1);
                    querySDCardFile();
                } else {
                    mPullToRefreshScrollView.refreshComplete();
                }
            }
        });

    }

    /**
     * The name is the last path segment, so "/music/a.mp3" gives "a.mp3" and the URL
     * "SD:/music/a.mp3:-:-". A path ending in "/" such as "/music/" gives "music", since split
     * drops trailing empty strings.
     */
    private void bindSouceInfo(MS1SDInfo ms1SDInfo) {
        BindSoureInfo bindSoureInfo = new BindSoureInfo();
        String[] split = ms1SDInfo.getPath().split("/");
        bindSoureInfo.setName(split[split.length - 1]);
        bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
        bindSoureInfo.setSource(mBindSourceName);
        bindSoureInfo.setUrl(String.format("SD:%1$s:-:-", ms1SDInfo.getPath()));
        List<BindSoureInfo> bindSoureInfoList = new ArrayList<BindSoureInfo>();
        bindSoureInfoList.add(bindSoureInfo);

        MS1BindSourceResult reslut = new MS1BindSourceResult();
        reslut.setCommand("source-setting");
        reslut.setMap(bindSoureInfoList);

        mM1BoundUnit.showBoundSourceAlert(this, currentBindInfo, reslut, mDeviceInfo.getDid());
    }

    /**
     * Opens a new instance of this activity for a subfolder, passing on the binding, device and
     * status so the child queries and binds the same way. INTENT_NAME gets the text after the last
     * "/", which becomes the child's title, or the whole path when there is no "/".
     */
    private void toFolderActivity(String path) {
        Intent intent = new Intent();
        intent.setClass(MS1SDSoureListActivity.this, MS1SDSoureListActivity.class);
        intent.putExtra("INTENT_ACTION", mBindSourceName);
        intent.putExtra("INTENT_POSITION", path);
        intent.putExtra("INTENT_DATA", currentBindInfo);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_MS1_STATUS", mQueryDeviceInfoResult);
        intent.putExtra("INTENT_NAME", path.substring(path.lastIndexOf("/")+1));
        startActivity(intent);
    }
    
    private void bindFolderSouceInfo(final MS1SDInfo ms1SDInfo) {
        BindSoureInfo bindSoureInfo = new BindSoureInfo();
        String[] split = ms1SDInfo.getPath().split("/");
        bindSoureInfo.setName(split[split.length - 1]);
        bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
        bindSoureInfo.setSource(mBindSourceName);
        bindSoureInfo.setUrl(String.format("SD:%1$s:-:-", ms1SDInfo.getPath()));
        List<BindSoureInfo> bindSoureInfoList = new ArrayList<BindSoureInfo>();
        bindSoureInfoList.add(bindSoureInfo);

        MS1BindSourceResult reslut = new MS1BindSourceResult();
        reslut.setCommand("source-setting");
        reslut.setMap(bindSoureInfoList);

        // The extra listener is what lets the user browse into the folder instead of only binding
        // it.
        mM1BoundUnit.showTFFolderBoundSourceAlert(this , currentBindInfo, reslut, mDeviceInfo.getDid(), new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                toFolderActivity(ms1SDInfo.getPath());
                
            }
        });
    }

    private void initView() {
        String sdname = getIntent().getStringExtra("INTENT_NAME");
        // The top level arrives without INTENT_NAME and falls back to the default SD title.
        if (TextUtils.isEmpty(sdname)) {
            setTitle(R.string.source_sd);
        } else {
            setTitle(sdname);
        }
        mPageNameView.setText(getString(R.string.format_m1_bound_source, getString(R.string.music), getSoureName(mBindSourceName)));
    }

    /**
     * Maps a source key to its label by the key's position in MS1Constat.SOURCE_ARRAY, reading
     * that index from a string array picked by firmware version (71 or newer uses the v71 array).
     * A key that matches nothing falls back to index 0, and a null key fails on equals.
     */
    private String getSoureName(String arg) {
        String[] sourceArray = null;
        int index = 0;
        if (AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid()) >= 71) {
            sourceArray = this.getResources().getStringArray(R.array.m1_source_v71_array);
        } else {
            sourceArray = this.getResources().getStringArray(R.array.m1_source_array);
        }

        for (int j = 0; j < MS1Constat.SOURCE_ARRAY.length; j++) {
            if (arg.equals(MS1Constat.SOURCE_ARRAY[j])) {
                index = j;
                break;
            }
        }
        return sourceArray[index];
    }

    private void querySDCardFile() {

        // The device is queried only when sd is not 1. Otherwise the refresh header is just closed
        // so it does not keep spinning.
        if (mQueryDeviceInfoResult.getSd() != 1) {
            MS1BoundUnit.getInstance(this).getMS1Sd(MS1SDSoureListActivity.this, mDeviceInfo.getDid(),
                    mM1GetSDPathParam, new MS1BoundUnit.MS1ControlCallBack() {

                        @Override
                        public <T> void success(T msg) {
                            // The callback's message is turned into a string and parsed as JSON,
                            // so success depends on msg.toString() yielding the response JSON.
                            MS1GetSDPathResult resultMusicFolder = new Gson().fromJson(msg.toString(),
                                    MS1GetSDPathResult.class);

                            if (resultMusicFolder != null) {
                                // The total is used as a page count by onRefreshBegin, not as an
                                // item count.
                                mTotalPage = resultMusicFolder.getTotal();
                                mPage = resultMusicFolder.getPage();
                                // The new entries are appended without clearing, so successive
                                // pages accumulate in the list.
                                changData(resultMusicFolder);

                                mM1SourceAdapter.notifyDataSetChanged();
                            }

                            mPullToRefreshScrollView.refreshComplete();
                        }

                        @Override
                        public <T> void onfailed(T errmsg) {
                            mPullToRefreshScrollView.refreshComplete();
                            // On failure the list and paging state stay unchanged and a network
                            // error toast is shown.
                            BLCommonUtils.toastShow(MS1SDSoureListActivity.this, R.string.err_network);
                        }
                    });
        } else {
            mPullToRefreshScrollView.refreshComplete();
        }
    }

    /**
     * Adds one entry per folder, then one per file, flagged through setFile. A null folder or file
     * array is skipped.
     */
    private void changData(MS1GetSDPathResult resultMusicFolder) {
        if (resultMusicFolder.getDir() != null) {
            for (String dir : resultMusicFolder.getDir()) {
                MS1SDInfo ms1SDInfo = new MS1SDInfo();
                ms1SDInfo.setFile(false);
                ms1SDInfo.setPath(dir);
                mSDCardPathList.add(ms1SDInfo);
            }
        }
        
        if (resultMusicFolder.getFile() != null) {
            for (String file : resultMusicFolder.getFile()) {
                MS1SDInfo ms1SDInfo = new MS1SDInfo();
                ms1SDInfo.setFile(true);
                ms1SDInfo.setPath(file);
                mSDCardPathList.add(ms1SDInfo);
            }
        }
    }

}
