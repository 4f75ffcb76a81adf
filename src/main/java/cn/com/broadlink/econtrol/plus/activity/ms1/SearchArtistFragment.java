/*
 * Lists artist search results in a three-column grid and binds a tapped artist as a play-list
 * source on the device. Like the album search fragment, it copies the current binding, device id,
 * source name, bound unit and search text from its host MS1XiamiSearchActivity when its view is
 * created. GetXiaMiMusicTask runs the artist search off the main thread and, given a complete
 * response, swaps the contents of mSongInfoList, which backs XiaMiArtistAdapter. A tap turns the
 * artist's id into a single-entry source-setting request handed to the host's bound unit.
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
import cn.com.broadlink.econtrol.plus.adapter.ms1.XiaMiArtistAdapter;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1TaobaoUtil;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1ArtistInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1SearchArtistInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiamiSearchParam;

import java.util.ArrayList;
import java.util.List;

public class SearchArtistFragment extends BaseFragment {

    /**
     * Despite its name, this grid shows artists.
     */
    private GridView                     mSongListView;
    private MS1BindSourceResult          currentBindInfo;
    private XiaMiArtistAdapter           mXiaMiSongAdapter;
    /**
     * Holds MS1ArtistInfo entries and is shared with the adapter, so it must be changed in place
     * rather than reassigned.
     */
    private List<MS1ArtistInfo>          mSongInfoList = new ArrayList<MS1ArtistInfo>();
    private MS1XiamiSearchActivity       mXiamiSearchActivity;
    private String                       did;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ms1_xiami_collect_layout, container, false);
        // The cast requires the host to be an MS1XiamiSearchActivity; the binding and device id
        // are copied from it once here.
        mXiamiSearchActivity = (MS1XiamiSearchActivity) getActivity();
        currentBindInfo = mXiamiSearchActivity.currentBindInfo;
        did = mXiamiSearchActivity.did;
        findView(view);
        setListener();
        mXiaMiSongAdapter = new XiaMiArtistAdapter(getActivity(), mSongInfoList);
        mSongListView.setNumColumns(3);
        mSongListView.setAdapter(mXiaMiSongAdapter);
        // The search runs once per view creation and is skipped for empty text, leaving the grid
        // empty.
        String key = mXiamiSearchActivity.mSearchView.getText().toString();
        if (!TextUtils.isEmpty(key)) {
            new GetXiaMiMusicTask().execute(key);
        }
        return view;
    }

    private void findView(View view) {
        mSongListView = (GridView) view.findViewById(R.id.xiam1_collect_layout);
    }

    private void setListener() {
        mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BindSoureInfo info = new BindSoureInfo();
                // Name joins the source string resource and the artist name with a hyphen.
                info.setName(getString(R.string.source_xiami) + "-" + mSongInfoList.get(position).getArtist_name());
                info.setPbType(MS1Constat.PBType.PLAY_LIST);
                info.setSource(mXiamiSearchActivity.mBindSourceName);
                // The artist id fills the single placeholder; for example, id 77 gives
                // {"feature":13,"id":77}, with feature 13 here where the album fragment uses 11.
                info.setUrl(String.format("XIAMI:{\"feature\":13,\"id\":%1$s}", mSongInfoList.get(position)
                                .getArtist_id()));
                List<BindSoureInfo> list = new ArrayList<BindSoureInfo>();
                list.add(info);
                MS1BindSourceResult result = new MS1BindSourceResult();
                result.setCommand("source-setting");
                result.setMap(list);
                // The alert receives the binding and device id copied at view creation, plus this
                // one-entry request.
                mXiamiSearchActivity.mBoundUnit.showBoundSourceAlert(mXiamiSearchActivity, currentBindInfo, result,
                                did);
            }
        });

    }

    /**
     * Runs one artist search off the main thread with the search text as its only argument.
     */
    class GetXiaMiMusicTask extends AsyncTask<String, Void, MS1SearchArtistInfoResult> {

        @Override
        protected MS1SearchArtistInfoResult doInBackground(String... params) {
            MS1TaobaoUtil taobao = new MS1TaobaoUtil();
            MS1XiamiSearchParam param = new MS1XiamiSearchParam();
            param.setKey(params[0]);
            // Same call path as the album search, but with the artist search method name and
            // MS1SearchArtistInfoResult as the parse target.
            MS1SearchArtistInfoResult result = taobao.getResult(param, "alibaba.xiami.api.search.artists.get",
                            MS1SearchArtistInfoResult.class);
            return result;
        }

        @Override
        protected void onPostExecute(MS1SearchArtistInfoResult result) {
            super.onPostExecute(result);
            // Every level of the nested response is checked, since any of them may be null.
            if (result != null && result.getUser_get_response() != null
                    && result.getUser_get_response().getData() != null
                    && result.getUser_get_response().getData().getArtists() != null) {
                // Clearing first means a repeated search replaces the grid rather than adding to
                // it. A null or incomplete result keeps the previous list.
                mSongInfoList.clear();
                mSongInfoList.addAll(result.getUser_get_response().getData().getArtists());
                // The adapter shares mSongInfoList, so this redraws the grid with the new artists.
                mXiaMiSongAdapter.notifyDataSetChanged();
            }
        }

    }
}
