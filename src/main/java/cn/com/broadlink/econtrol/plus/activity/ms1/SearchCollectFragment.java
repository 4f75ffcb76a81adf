/*
 * Shows the results of a collect search in a grid and lets the user bind one result as a play-list
 * source. When the view is built, the fragment copies the host search activity's current bind info
 * and did and reads its search text. A non-empty text starts GetXiaMiMusicTask, whose result
 * refills mCollectList on the main thread before the adapter that shares the list is refreshed. A
 * grid tap turns the chosen entry into a one-item "source-setting" request and passes it to the
 * activity's bound unit, which shows the bind alert. The host must be an MS1XiamiSearchActivity,
 * since setContentView casts to it.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.adapter.ms1.XiaMiCollectAdapter;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1TaobaoUtil;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiCollectInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiCollectResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiamiSearchParam;

import java.util.ArrayList;
import java.util.List;

public class SearchCollectFragment extends BaseFragment{

    private MS1XiamiSearchActivity mXiamiSearchActivity;
    private GridView  mCollectView;    
    private MS1BindSourceResult                 currentBindInfo;
    private String    did;
    
    /**
     * Shared by reference with mCollectAdapter, so it is changed in place and never reassigned;
     * the adapter only shows new rows after notifyDataSetChanged.
     */
    private List<MS1XiaMiCollectInfo> mCollectList = new ArrayList<MS1XiaMiCollectInfo>();

    private XiaMiCollectAdapter mCollectAdapter;
    
    public SearchCollectFragment(){
        
    }
    
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ms1_xiami_collect_layout, container, false);
        mXiamiSearchActivity = (MS1XiamiSearchActivity) getActivity();
        // Copied once per view creation; later changes to the activity's fields don't reach this
        // fragment.
        currentBindInfo = mXiamiSearchActivity.currentBindInfo;
        did = mXiamiSearchActivity.did;
        // findView must run before setListener and setAdapter, because both use mCollectView.
        findView(view);
        setListener();
        mCollectAdapter = new XiaMiCollectAdapter(getActivity(), mCollectList);
        mCollectView.setAdapter(mCollectAdapter);
        
        String searchKey = mXiamiSearchActivity.mSearchView.getText().toString();
        // With empty text no request is made and the grid stays empty.
        if (!TextUtils.isEmpty(searchKey)) {
            new GetXiaMiMusicTask().execute(searchKey);
        }

        return view;
    }
    
    private void findView(View view){
        mCollectView = (GridView) view.findViewById(R.id.xiam1_collect_layout);
    }
    
    private void setListener(){
        mCollectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 BindSoureInfo bindSoureInfo = new BindSoureInfo();
                 // The shown name is the source label, a dash and the collect name; a label X and
                 // a collect "Road Trip" give "X-Road Trip".
                 bindSoureInfo.setName(getString(R.string.source_xiami) + "-" + mCollectList.get(position).getCollect_name());
                 bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                 bindSoureInfo.setSource(mXiamiSearchActivity.mBindSourceName);
                 // The list id is inserted unquoted into the JSON text, so a list id of 123 gives
                 // XIAMI:{"feature":2,"id":123}.
                 bindSoureInfo.setUrl(String.format("XIAMI:{\"feature\":2,\"id\":%1$s}", mCollectList.get(position).getList_id()));
                 List<BindSoureInfo> bindSoureInfos = new ArrayList<BindSoureInfo>();
                 bindSoureInfos.add(bindSoureInfo);
                 // The alert gets the choice as a one-entry list under the "source-setting"
                 // command, along with the unchanged currentBindInfo and did.
                 MS1BindSourceResult bindSourceResult = new MS1BindSourceResult();
                 bindSourceResult.setCommand("source-setting");
                 bindSourceResult.setMap(bindSoureInfos);
                 mXiamiSearchActivity.mBoundUnit.showBoundSourceAlert(mXiamiSearchActivity, currentBindInfo, bindSourceResult, did);
             }
         });
    }
    
    class GetXiaMiMusicTask extends AsyncTask<String, Void, MS1XiaMiCollectResult>{

        @Override
        protected MS1XiaMiCollectResult doInBackground(String... params) {
            // Runs on a worker thread, so the blocking getResult call doesn't hold up the UI; it
            // may return null, which onPostExecute tolerates.
            MS1TaobaoUtil util = new MS1TaobaoUtil();
            MS1XiamiSearchParam searchParam = new MS1XiamiSearchParam();
            searchParam.setKey(params[0]);
            return util.getResult(searchParam, "alibaba.xiami.api.search.collects.get", MS1XiaMiCollectResult.class);
        }
        
        @Override
        protected void onPostExecute(MS1XiaMiCollectResult result) {
            super.onPostExecute(result);
            // A null or incomplete result leaves the grid as it is. Results replace the current list.
            if (result != null && result.getUser_get_response() != null
                    && result.getUser_get_response().getData() != null
                    && result.getUser_get_response().getData().getCollects() != null) {
                mCollectList.clear();
                mCollectList.addAll(result.getUser_get_response().getData().getCollects());
                // onPostExecute runs on the main thread, the only place mCollectList changes after
                // setup, so the adapter is notified here.
                mCollectAdapter.notifyDataSetChanged();
            }
        }
        
    }
}
