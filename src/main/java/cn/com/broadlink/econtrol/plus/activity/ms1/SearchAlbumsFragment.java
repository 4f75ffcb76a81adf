/*
 * Shows album search results in a three-column grid inside MS1XiamiSearchActivity and binds a
 * tapped album as a play-list source. When its view is created, the fragment copies the current
 * binding, device id, source name, bound unit and search text from that host. If the text is not
 * empty, GetXiaMiMusicTask sends it as the search key on a background thread and, given a complete
 * response, fills the grid's list. A tap builds a single-entry source-setting request from the
 * album id and passes it to the host's bound unit.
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
import cn.com.broadlink.econtrol.plus.adapter.ms1.XiamiAlbumsAdapter;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1TaobaoUtil;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiamiAlbumsInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiamiAlbumsResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiamiSearchParam;

import java.util.ArrayList;
import java.util.List;

public class SearchAlbumsFragment extends BaseFragment {

    private XiamiAlbumsAdapter          mCollectAdapter;
    private GridView                    mCollectView;
    private MS1XiamiSearchActivity      mXiamiSearchActivity;
    private List<MS1XiamiAlbumsInfo>    mCollectList     = new ArrayList<MS1XiamiAlbumsInfo>();
    private MS1BindSourceResult         currentBindInfo;
    private String                      did;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ms1_xiami_collect_layout, container, false);
        // The cast requires the host to be an MS1XiamiSearchActivity. Its binding and device id
        // are read only once here, so if the host later reassigns them the fragment does not see
        // it.
        mXiamiSearchActivity = (MS1XiamiSearchActivity) getActivity();
        currentBindInfo = mXiamiSearchActivity.currentBindInfo;
        did = mXiamiSearchActivity.did;
        findView(view);
        setListener();
        mCollectAdapter = new XiamiAlbumsAdapter(getActivity(), mCollectList);
        mCollectView.setNumColumns(3);
        mCollectView.setAdapter(mCollectAdapter);
        // The search runs only when the view is created and only for non-empty text, so an empty
        // search box leaves the grid empty.
        String key = mXiamiSearchActivity.mSearchView.getText().toString();
        if (!TextUtils.isEmpty(key)) {
            new GetXiaMiMusicTask().execute(key);
        }
        return view;
    }

    private void findView(View view) {
        mCollectView = (GridView) view.findViewById(R.id.xiam1_collect_layout);
    }

    private void setListener() {
        mCollectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BindSoureInfo info = new BindSoureInfo();
                // Name joins the album source string resource and the album name with a hyphen.
                info.setName(getString(R.string.source_xiami) + "-" + mCollectList.get(position).getAlbum_name());
                info.setPbType(MS1Constat.PBType.PLAY_LIST);
                info.setSource(mXiamiSearchActivity.mBindSourceName);
                // The album id fills the single positional placeholder; for example, album id 123
                // gives the JSON part {"feature":11,"id":123}.
                info.setUrl(String.format("XIAMI:{\"feature\":11,\"id\":%1$s}", mCollectList.get(position)
                                .getAlbum_id()));
                List<BindSoureInfo> list = new ArrayList<BindSoureInfo>();
                list.add(info);
                MS1BindSourceResult result = new MS1BindSourceResult();
                result.setCommand("source-setting");
                result.setMap(list);
                // The host's bound unit shows the alert with the binding and device id copied at
                // view creation.
                mXiamiSearchActivity.mBoundUnit.showBoundSourceAlert(mXiamiSearchActivity, currentBindInfo, result, did);
            }
        });
    }

    /**
     * Runs one album search off the main thread; the search text is its only argument.
     */
    class GetXiaMiMusicTask extends AsyncTask<String, Void, MS1XiamiAlbumsResult> {

        @Override
        protected MS1XiamiAlbumsResult doInBackground(String... params) {
            MS1TaobaoUtil taobao = new MS1TaobaoUtil();
            MS1XiamiSearchParam param = new MS1XiamiSearchParam();
            param.setKey(params[0]);
            // The method-name string selects the album search call, and the reply is parsed into
            // MS1XiamiAlbumsResult.
            MS1XiamiAlbumsResult result = taobao.getResult(param, "alibaba.xiami.api.search.albums.get",
                            MS1XiamiAlbumsResult.class);
            return result;
        }

        @Override
        protected void onPostExecute(MS1XiamiAlbumsResult result) {
            super.onPostExecute(result);
            // A null or incomplete result leaves the grid as it is.
            if (result != null && result.getUser_get_response() != null
                    && result.getUser_get_response().getData() != null
                    && result.getUser_get_response().getData().getAlbums() != null) {
                // mCollectList is cleared before the results are added.
                mCollectList.clear();
                mCollectList.addAll(result.getUser_get_response().getData().getAlbums());
                // The adapter shares mCollectList, so this redraws the grid with the new albums.
                mCollectAdapter.notifyDataSetChanged();
            }
        }

    }
}
