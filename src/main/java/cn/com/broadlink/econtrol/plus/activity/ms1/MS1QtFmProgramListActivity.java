/*
 * Shows the programs of one radio channel as a paged list loaded over HTTP, and lets a tapped
 * program be bound as a play-list source through MS1BoundUnit. onCreate reads the channel, the
 * bind source name, the current binding and the device id from the intent. It then wires views and
 * listeners and starts a refresh, whose handler runs GetAlbumsTask for page 1. Load-more runs the
 * same task for the next page. Each successful task fills mAlbumsList, which the adapter displays,
 * and updates mRequerstPage and mXiMaAlbumsResult, which together decide whether more pages
 * remain.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1QtFmChannelListParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1QtFmChannelListResult.QtFmChannelInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1QtFmProGramListResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1QtFmProGramListResult.QtFmProgramInfo;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreContainer;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreListViewContainer;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class MS1QtFmProgramListActivity extends TitleActivity {

    private ListView                                          mGridAlbumListView;
    private QtFmProgramInfoAdapter                            mRadioAdapter;
    private PtrClassicFrameLayout                             mPullToRefreshScrollView;
    /**
     * Last successful page response, whose total page count ends load-more; null until a load
     * succeeds.
     */
    private MS1QtFmProGramListResult                             mXiMaAlbumsResult;
    private QtFmChannelInfo                                mCategoryTagInfo;
    private ScrollView                                        mScrollView    = null;
    private MS1BindSourceResult                                  currentBindInfo;
    private MS1BoundUnit                                         mXiamiBoundUnit;
    /**
     * Backing list shared with mRadioAdapter. ArrayAdapter keeps this same list, so changes made
     * by GetAlbumsTask appear after notifyDataSetChanged.
     */
    private List<QtFmProgramInfo>                          mAlbumsList    = new ArrayList<QtFmProgramInfo>();
    /**
     * Last page loaded successfully, counted from 1. A failed load leaves it unchanged, so the
     * same next page is asked for again.
     */
    private int                                               mRequerstPage  = 1;
    private String                                            mBindSourceName;
    private String                                            did;
    private LoadMoreListViewContainer                         mLoadMoreListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_xima_album_layout);
        setBackWhiteVisible();

        mXiamiBoundUnit = MS1BoundUnit.getInstance(this);

        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        // The channel extra feeds the title, the request id and the bound URL, so the activity
        // needs it to be present.
        mCategoryTagInfo = (QtFmChannelInfo) getIntent().getSerializableExtra("INTENT_CONFIG");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");

        findView();
        setListener();

        // The adapter is attached before the first refresh starts, because the refresh's task
        // calls notifyDataSetChanged on it.
        mRadioAdapter = new QtFmProgramInfoAdapter(this, mAlbumsList);
        mGridAlbumListView.setAdapter(mRadioAdapter);

        setTitle(mCategoryTagInfo.getName());
        // The first page is not loaded by a direct task call here but through the refresh handler
        // installed in setListener.
        mPullToRefreshScrollView.setRefreshing();
    }

    private void findView() {

        mPullToRefreshScrollView = (PtrClassicFrameLayout) findViewById(R.id.pull_refresh_view);
        mLoadMoreListView = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        mScrollView = (ScrollView) findViewById(R.id.rotate_header_scroll_view);

        mGridAlbumListView = (ListView) findViewById(R.id.albumslist);
    }

    private void setListener() {
        mGridAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception while building or showing the binding is caught and logged, and the
                // tap then does nothing.
                try {
                    BindSoureInfo bindSoureInfo = new BindSoureInfo();
                    bindSoureInfo.setName(getString(R.string.qingting_fm) + "-"
                            + mAlbumsList.get(position).getName());
                    bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                    bindSoureInfo.setSource(mBindSourceName);
                    // Both ids are inserted unquoted. For example, channel 10 and program 55 give
                    // QINGTING:{"feature":2,"id1":10,"id2":55}.
                    bindSoureInfo.setUrl(String.format("QINGTING:{\"feature\":2,\"id1\":%1$s,\"id2\":%2$s}",
                            mCategoryTagInfo.getId(), mAlbumsList.get(position).getId()));
                    List<BindSoureInfo> bindSoureInfoList = new ArrayList<BindSoureInfo>();
                    bindSoureInfoList.add(bindSoureInfo);

                    MS1BindSourceResult reslut = new MS1BindSourceResult();
                    reslut.setCommand("source-setting");
                    reslut.setMap(bindSoureInfoList);
                    mXiamiBoundUnit.showBoundSourceAlert(MS1QtFmProgramListActivity.this, currentBindInfo, reslut, did);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mPullToRefreshScrollView.setLastUpdateTimeRelateObject(this);
        mPullToRefreshScrollView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh is allowed only when the list cannot scroll further up, so pulling
                // from mid-list just scrolls it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridAlbumListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh fetches the first page. On success its items are put in place of the
                // list.
                new GetAlbumsTask(false).execute(1);
            }
        });

        mLoadMoreListView.useDefaultFooter();

        mLoadMoreListView.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Before any load has succeeded, the result is null and page mRequerstPage + 1 is
                // requested. Otherwise, with mRequerstPage 2 and 3 total pages, page 3 is fetched;
                // once at page 3, the footer is told no more pages remain.
                if (mXiMaAlbumsResult != null && mRequerstPage >= mXiMaAlbumsResult.getTotalpage()) {
                    mLoadMoreListView.loadMoreFinish(false, false);
                } else {
                    new GetAlbumsTask(false).execute(mRequerstPage + 1);
                }

            }
        });
        // Before any data arrives, the footer reports that more can be loaded, the same state the
        // code sets whenever the last page has not been reached.
        mLoadMoreListView.loadMoreFinish(false, true);
    }

    /**
     * Loads one page of up to 20 programs for the channel in mCategoryTagInfo. The page number
     * passed to execute is kept in page so onPostExecute can apply it.
     */
    class GetAlbumsTask extends AsyncTask<Integer, Void, MS1QtFmProGramListResult> {

        private BLProgressDialog myProgressDialog;
        private boolean          showDialog;
        private int              page;

        public GetAlbumsTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every caller here passes false, so no dialog is shown and myProgressDialog stays
            // null.
            if (showDialog) {
                myProgressDialog = BLProgressDialog.createDialog(MS1QtFmProgramListActivity.this, null);
                myProgressDialog.show();
            }
        }

        @Override
        protected MS1QtFmProGramListResult doInBackground(Integer... params) {
            page = params[0];
            HttpAccessor httpAccessor = new HttpAccessor(
                    MS1QtFmProgramListActivity.this, 2);
            MS1QtFmChannelListParam qtFmChannelListParam = new MS1QtFmChannelListParam();
            qtFmChannelListParam.setId(mCategoryTagInfo.getId());
            // getIMEI runs here on the background thread, and its value goes out as the request's
            // device id.
            qtFmChannelListParam.setDeviceid(getIMEI());
            qtFmChannelListParam.setPagesize(20);
            qtFmChannelListParam.setCurpage(page);
            return httpAccessor.execute(BLApiUrls.MS1_QINGTING_HOST() + "/api/tongli/qtradiov4/programs",
                    qtFmChannelListParam, MS1QtFmProGramListResult.class);
        }

        @Override
        protected void onPostExecute(MS1QtFmProGramListResult result) {
            super.onPostExecute(result);
            if (myProgressDialog != null) {
                myProgressDialog.dismiss();
            }
            // The refresh header is closed on success and on failure alike.
            mPullToRefreshScrollView.refreshComplete();
            // Errorno 0 counts as success. A null result or any other code keeps the list and page
            // as they were and leaves load-more enabled.
            if (result != null && result.getErrorno() == 0) {
                mRequerstPage = page;
                mXiMaAlbumsResult = result;
                // Page 1 comes from a refresh, so the old items are dropped; any later page is
                // appended after them.
                if (page == 1) {
                    mAlbumsList.clear();
                }
                mAlbumsList.addAll(result.getData());
                mRadioAdapter.notifyDataSetChanged();

                // For example, with totalpage 1, loading page 1 reaches the end and load-more
                // reports nothing left.
                if (mRequerstPage >= mXiMaAlbumsResult.getTotalpage()) {
                    mLoadMoreListView.loadMoreFinish(false, false);
                } else {
                    mLoadMoreListView.loadMoreFinish(false, true);
                }
            } else {
                mLoadMoreListView.loadMoreFinish(false, true);
            }
        }

    }

    /**
     * Reads the device id through TelephonyManager.getDeviceId, which needs the phone-state
     * permission.
     */
    private String getIMEI() {
        TelephonyManager telephoneManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephoneManager.getDeviceId();
    }

    /**
     * Each row shows only the program name and inflates its own layout.
     */
    private class QtFmProgramInfoAdapter extends ArrayAdapter<QtFmProgramInfo> {

        public QtFmProgramInfoAdapter(Context context, List<QtFmProgramInfo> objects) {
            // The resource ids are 0 because getView inflates its own row layout rather than using
            // ArrayAdapter's default view.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.ms1_qt_program_list_item_layout, null);

                holder.name = (TextView) convertView.findViewById(R.id.program_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(getItem(position).getName());
            return convertView;
        }

        class ViewHolder {
            TextView name;
        }
    }
}
