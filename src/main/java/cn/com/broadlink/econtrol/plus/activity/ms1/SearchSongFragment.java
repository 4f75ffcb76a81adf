/*
 * Lists song search results and lets the user bind a tapped song as a play-list source. On view
 * creation it copies the host search activity's bind info and did. If the search field has text,
 * it runs GetXiaMiMusicTask, whose result replaces the contents of mSongInfoList, which the list
 * adapter shares, before the adapter is refreshed. Tapping a row builds a one-entry
 * "source-setting" request for that song and hands it to the activity's bound unit, which shows
 * the bind alert. The fragment casts its activity, so it only works inside MS1XiamiSearchActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.adapter.ms1.XiaMiSongAdapter;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1TaobaoUtil;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1SearchSongResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1SongInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiamiSearchParam;

import java.util.ArrayList;
import java.util.List;

public class SearchSongFragment extends BaseFragment{

    private MS1XiamiSearchActivity mXiamiSearchActivity;
    private ListView mSongListView;
    private XiaMiSongAdapter mXiaMiSongAdapter;
    
    /**
     * Backing list held by mXiaMiSongAdapter; the task clears and refills it in place so the
     * adapter keeps the same reference.
     */
    private List<MS1SongInfo> mSongInfoList = new ArrayList<MS1SongInfo>();
    private MS1BindSourceResult                 currentBindInfo;
    private String    did;
    
    public SearchSongFragment(){
        
    }
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ms1_search_song_layout, container, false);
        mXiamiSearchActivity = (MS1XiamiSearchActivity) getActivity();
        // Read once here; the click handler later passes these same values to the alert.
        currentBindInfo = mXiamiSearchActivity.currentBindInfo;
        did = mXiamiSearchActivity.did;
        findView(view);
        setListener();
        mXiaMiSongAdapter = new XiaMiSongAdapter(getActivity(), mSongInfoList);
        mSongListView.setAdapter(mXiaMiSongAdapter);
        
        String searchKey = mXiamiSearchActivity.mSearchView.getText().toString();
        // The search runs once per view creation and only for non-empty text.
        if (!TextUtils.isEmpty(searchKey)) {
            new GetXiaMiMusicTask().execute(searchKey);
        }

        return view;
    }
    
    private void findView(View view){
        mSongListView = (ListView) view.findViewById(R.id.listview);
    }
    
    private void setListener(){
        mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 BindSoureInfo bindSoureInfo = new BindSoureInfo();
                 bindSoureInfo.setName(getString(R.string.source_xiami) + "-" + mSongInfoList.get(position).getSong_name());
                 bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                 bindSoureInfo.setSource(mXiamiSearchActivity.mBindSourceName);
                 // The song id goes into the JSON text without quotes, so song id 77 gives
                 // XIAMI:{"feature":12,"id":77}.
                 bindSoureInfo.setUrl(String.format("XIAMI:{\"feature\":12,\"id\":%1$s}", mSongInfoList.get(position).getSong_id()));
                 List<BindSoureInfo> bindSoureInfos = new ArrayList<BindSoureInfo>();
                 bindSoureInfos.add(bindSoureInfo);
                 MS1BindSourceResult bindSourceResult = new MS1BindSourceResult();
                 bindSourceResult.setCommand("source-setting");
                 bindSourceResult.setMap(bindSoureInfos);
                 mXiamiSearchActivity.mBoundUnit.showBoundSourceAlert(mXiamiSearchActivity, currentBindInfo, bindSourceResult, did);
             }
         });
    }
    
    class GetXiaMiMusicTask extends AsyncTask<String, Void, MS1SearchSongResult>{

        @Override
        protected MS1SearchSongResult doInBackground(String... params) {
            MS1TaobaoUtil util = new MS1TaobaoUtil();
            MS1XiamiSearchParam searchParam = new MS1XiamiSearchParam();
            searchParam.setKey(params[0]);
            // Blocking request on the worker thread; the songs-search method name is sent together
            // with the key, and the parsed result, or null, goes to onPostExecute.
            return util.getResult(searchParam, "alibaba.xiami.api.search.songs.get", MS1SearchSongResult.class);
        }
        
        @Override
        protected void onPostExecute(MS1SearchSongResult result) {
            super.onPostExecute(result);
            // If any level of the response is missing, the current rows stay as they are; only a
            // full response replaces them.
            if (result != null && result.getUser_get_response() != null && result.getUser_get_response().getData() != null && result.getUser_get_response().getData().getSongs() != null) {
                mSongInfoList.clear();
                // Songs come back wrapped in an object, and its inner data list supplies the rows.
                mSongInfoList.addAll(result.getUser_get_response().getData().getSongs().getData());
                mXiaMiSongAdapter.notifyDataSetChanged();
            }
        }
        
    }
    
}
