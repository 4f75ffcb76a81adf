/*
 * Searches albums for the host activity's query and shows them in a list that grows page by page
 * through pull-to-refresh. If the search text isn't empty, the first page is requested when the
 * view is built, and each pull asks for the page after the last one that succeeded. GetAlbumsTask
 * sends the request on a worker thread. On success it stores the response in mXiMaAlbumsResult for
 * paging and appends its albums to mAlbumsList, which the adapter shares. Tapping an album builds
 * a one-entry "source-setting" request and passes it to the activity's mXiamiBoundUnit; the host
 * must be an MS1XimaSearchActivity.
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
import android.widget.ScrollView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.adapter.ms1.XimaAlbumAdapter;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiMaAlbumsResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaSearchParam;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class XimaSearchAlbumFragment extends BaseFragment {

    private PtrClassicFrameLayout    mPullToRefreshScrollView;
    private ScrollView               mScrollView   = null;                                      // ScrollView to listen to for Pull event
    private ListView                 mAlbumListView;

    private HttpAccessor             mJsonAccessor;
    private List<MS1XiMaAlbumsResult.XiMaAlbumInfo> mAlbumsList   = new ArrayList<MS1XiMaAlbumsResult.XiMaAlbumInfo>();
    private XimaAlbumAdapter  mRadioAdapter;
    /**
     * Last successful response; its page number picks the next page to request, and null means
     * nothing has loaded yet.
     */
    private MS1XiMaAlbumsResult mXiMaAlbumsResult;
    private MS1XimaSearchActivity mXiamiSearchActivity;
    private MS1BindSourceResult                 currentBindInfo;
    /**
     * Captured once when the view is built; later edits to the search field aren't seen by later
     * pulls.
     */
    private String  mSearchKey;
    private String     did;
    
    public XimaSearchAlbumFragment(){
        
    }
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ms1_xima_album_layout, container, false);
        mXiamiSearchActivity = (MS1XimaSearchActivity) getActivity();
        currentBindInfo = mXiamiSearchActivity.currentBindInfo;
        did = mXiamiSearchActivity.did;
        mJsonAccessor = new HttpAccessor(getActivity(), 2);
        findView(view);
        setListener();
        mRadioAdapter = new XimaAlbumAdapter(getActivity(), mAlbumsList);
        mAlbumListView.setAdapter(mRadioAdapter);

        mSearchKey = mXiamiSearchActivity.mSearchView.getText().toString();
        if (!TextUtils.isEmpty(mSearchKey)) {
            // The first request always asks for page 1.
            new GetAlbumsTask().execute(1);
        }

        return view;
    }

    private void findView(View view) {
        mPullToRefreshScrollView = (PtrClassicFrameLayout) view.findViewById(R.id.pull_refresh_view);
        mScrollView = (ScrollView) view.findViewById(R.id.rotate_header_scroll_view);
        mAlbumListView = (ListView) view.findViewById(R.id.albumslist);
    }

    private void setListener() {
        mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 BindSoureInfo bindSoureInfo = new BindSoureInfo();
                 bindSoureInfo.setName(getString(R.string.ximalaya) + "-" + mAlbumsList.get(position).getTitle());
                 bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                 bindSoureInfo.setSource(mXiamiSearchActivity.mBindSourceName);
                 // The album id goes into the JSON text unquoted, so id 88 gives
                 // XIMALAYA:{"feature":1,"id":88}.
                 bindSoureInfo.setUrl(String.format("XIMALAYA:{\"feature\":1,\"id\":%1$s}", mAlbumsList.get(position).getId()));
                 List<BindSoureInfo> bindSoureInfos = new ArrayList<BindSoureInfo>();
                 bindSoureInfos.add(bindSoureInfo);
                 MS1BindSourceResult bindSourceResult = new MS1BindSourceResult();
                 bindSourceResult.setCommand("source-setting");
                 bindSourceResult.setMap(bindSoureInfos);
                 mXiamiSearchActivity.mXiamiBoundUnit.showBoundSourceAlert(mXiamiSearchActivity, currentBindInfo, bindSourceResult, did);
             }
         });

        mPullToRefreshScrollView.setLastUpdateTimeRelateObject(this);

        mPullToRefreshScrollView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull only starts when mScrollView, not the album list itself, can be pulled
                // down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mScrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Without a search key there is nothing to page, so the refresh header is closed
                // at once.
                if (TextUtils.isEmpty(mSearchKey)) {
                    frame.refreshComplete();
                    return;
                }
                // The next page is one past the last success: after page 2 has loaded, a pull
                // requests page 3, and before any success it requests page 1.
                new GetAlbumsTask().execute(mXiMaAlbumsResult == null ? 1 : mXiMaAlbumsResult.getPage() + 1);
            }
        });
    }

    class GetAlbumsTask extends AsyncTask<Integer, Void, MS1XiMaAlbumsResult> {

        @Override
        protected MS1XiMaAlbumsResult doInBackground(Integer... params) {
            // Each run builds a fresh parameter from the activity's mIemiString, the requested
            // page and mSearchKey.
            MS1XimaSearchParam searchParam = new MS1XimaSearchParam(mXiamiSearchActivity.mIemiString);
            searchParam.setPage(params[0]);
            searchParam.setQ(mSearchKey);

            mJsonAccessor.enableJsonLog(true);
            MS1XiMaAlbumsResult result = mJsonAccessor.execute(
                    BLApiUrls.MS1_XIMALAYA_HOST() + "/search/albums", searchParam, MS1XiMaAlbumsResult.class);

            return result;
        }

        @Override
        protected void onPostExecute(MS1XiMaAlbumsResult result) {
            super.onPostExecute(result);
            // The refresh header is closed before the result is checked, so a failed request
            // doesn't leave it open.
            mPullToRefreshScrollView.refreshComplete();
            // Only a non-null response with ret 0 counts. On failure mXiMaAlbumsResult keeps its
            // old page, so the next pull asks for the same page again.
            if (result != null && result.getRet() == 0) {
                mXiMaAlbumsResult = result;
                // Albums are appended, not replaced, so successive pages build up in the list.
                mAlbumsList.addAll(result.getAlbums());
                mRadioAdapter.notifyDataSetChanged();
            }
        }
    }
}
