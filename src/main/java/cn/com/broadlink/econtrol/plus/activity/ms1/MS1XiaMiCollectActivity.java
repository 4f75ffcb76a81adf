/*
 * Shows recommended collections in a grid and lets the user bind one of them as a playlist source.
 * onCreate first fills mCollectList from a cached JSON file, so earlier data can show at once. It
 * then attaches the adapter over that same list and starts GetXiaMiMusicTask to fetch fresh data.
 * A successful fetch replaces the list in place and notifies the adapter. Tapping a cell builds a
 * one-entry source-setting request and hands it to MS1BoundUnit together with the current binding
 * and did.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.ms1.XiaMiCollectAdapter;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1TaobaoUtil;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiCollectInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiCollectResult;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MS1XiaMiCollectActivity extends TitleActivity {
    private MS1BindSourceResult   currentBindInfo;
    private String                did;
    private String                mBindSourceName;
    private XiaMiCollectAdapter   mCollectAdapter;
    private MS1BoundUnit          mXiamiBoundUnit;
    /**
     * Shared by loadLocalFile, the adapter and the fetch task; it is only mutated in place, so the
     * adapter keeps seeing the current contents.
     */
    private List<MS1XiaMiCollectInfo>    mCollectList   = new ArrayList<MS1XiaMiCollectInfo>();
    private GridView mCollectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_xiami_collect_layout);
        setBackWhiteVisible();
        setTitle(R.string.xiami_collect);
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        mXiamiBoundUnit = MS1BoundUnit.getInstance(this);
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");
        // Runs before the adapter is created, so the cached entries are already present on first
        // layout.
        loadLocalFile();
        findView();
        setListener();
        mCollectAdapter = new XiaMiCollectAdapter(this, mCollectList);
        mCollectView.setAdapter(mCollectAdapter);
        new GetXiaMiMusicTask().execute();
    }

    private void findView() {
        mCollectView = (GridView) findViewById(R.id.xiam1_collect_layout);
    }

    private void setListener() {
        mCollectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BindSoureInfo bindSourceInfo = new BindSoureInfo();
                // The name is the source label string, a dash, then the collection name.
                bindSourceInfo.setName(getString(R.string.source_xiami) +"-"+(mCollectList.get(position)).getCollect_name());
                bindSourceInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                bindSourceInfo.setSource(mBindSourceName);
                // Embeds the list id in the URL; for example, list id 123 yields
                // XIAMI:{"feature":2,"id":123}, with no quotes added around the id.
                bindSourceInfo.setUrl(String.format("XIAMI:{\"feature\":2,\"id\":%1$s}", mCollectList.get(position).getList_id()));
                List<BindSoureInfo> listBindSoureInfo = new ArrayList<BindSoureInfo>();
                listBindSoureInfo.add(bindSourceInfo);
                // Wraps the single entry in a source-setting command for MS1BoundUnit.
                MS1BindSourceResult bindSourceResult = new MS1BindSourceResult();
                bindSourceResult.setCommand("source-setting");
                bindSourceResult.setMap(listBindSoureInfo);
                mXiamiBoundUnit.showBoundSourceAlert(MS1XiaMiCollectActivity.this, currentBindInfo, bindSourceResult, did);
            }
        });
    }

    class GetXiaMiMusicTask extends AsyncTask<Void, Void, MS1XiaMiCollectResult> {
        @Override
        protected MS1XiaMiCollectResult doInBackground(Void... arg0) {
            MS1TaobaoUtil util = new MS1TaobaoUtil();
            // Uses the same directory and file name that loadLocalFile reads from.
            util.setSaveFile(true, BLStorageUtils.TEMP_PATH, "collect");
            return util.getResult("alibaba.xiami.api.collect.recommend.get", MS1XiaMiCollectResult.class);
        }

        @Override
        protected void onPostExecute(MS1XiaMiCollectResult result) {
            super.onPostExecute(result);
            // A null result or an error reply keeps the cached list. Updates are skipped once the
            // activity is finishing.
            if (result != null) {
                if (MS1XiaMiCollectActivity.this.isFinishing()) {
                    return;
                }
                if (result.getUser_get_response() == null || result.getUser_get_response().getData() == null
                        || result.getUser_get_response().getData().getCollects() == null) {
                    return;
                }
                mCollectList.clear();
                mCollectList.addAll(result.getUser_get_response().getData().getCollects());
                mCollectAdapter.notifyDataSetChanged();
            }
        }

    }
    /**
     * Reads TEMP_PATH/collect and, when it holds text, parses it with Gson and copies its collects
     * into mCollectList. Any exception thrown while reading, parsing or walking the nested
     * response objects is logged and not rethrown.
     */
    private void loadLocalFile(){
        try {
            String json = BLFileUtils.getStringByFile(BLStorageUtils.TEMP_PATH + File.separator + "collect");
            if (!TextUtils.isEmpty(json)) {
                MS1XiaMiCollectResult collectInfo = new Gson().fromJson(json, MS1XiaMiCollectResult.class);
                if (collectInfo != null) {
                    mCollectList.clear();
                    mCollectList.addAll(collectInfo.getUser_get_response().getData().getCollects());
                }
            }
        } catch (Exception e) {
            BLLog.i(">>>>>xiami collect", e.getMessage(), e);
        }
    }
}
