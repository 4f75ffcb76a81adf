/*
 * Loads the channels of one category page by page and binds a tapped channel to the device as a
 * play-list source. onCreate reads the category, source key, current binding and device id from
 * the Intent, attaches the adapter to mAlbumsList, then triggers pull-to-refresh, whose handler
 * loads page 1; the load-more handler requests the next page. Each successful GetAlbumsTask
 * records its page and result in mRequerstPage and mXiMaAlbumsResult, which decide whether more
 * pages remain. A tap builds a one-item source-setting request and hands it to MS1BoundUnit, whose
 * callback opens MS1QtFmProgramListActivity for that channel.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1QtCategoryResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1QtFmChannelListParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1QtFmChannelListResult;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreContainer;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreListViewContainer;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class MS1QtFmChannelListActivity extends TitleActivity {

    /**
     * Shared by the adapter, the click handler and GetAlbumsTask; page 1 replaces its contents and
     * later pages append to it.
     */
    private List<MS1QtFmChannelListResult.QtFmChannelInfo> mAlbumsList = new ArrayList<MS1QtFmChannelListResult.QtFmChannelInfo>();

    private QtFmChannelInfoAdapter mRadioAdapter;

    /**
     * Last page loaded successfully. It starts at 1 and changes only in a successful
     * onPostExecute, so a failed request for page n+1 leaves it at n and the next scroll retries
     * that page.
     */
    private int mRequerstPage = 1;

    private MS1QtCategoryResult.QtCategoryInfo mCategoryTagInfo;

    private PtrClassicFrameLayout mPullToRefreshScrollView;

    private LoadMoreListViewContainer mLoadMoreListView;

    /**
     * Latest successful result, null until the first success; its total page count bounds
     * load-more.
     */
    private MS1QtFmChannelListResult mXiMaAlbumsResult;

    private MS1BoundUnit mM1BoundUnit;

    private String mBindSourceName;
    private ListView mGridAlbumListView;

    private String did;

    private MS1BindSourceResult currentBindInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ms1_xima_album_layout);

        setBackWhiteVisible();

        mM1BoundUnit = MS1BoundUnit.getInstance(this);

        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        // Required extra: its name becomes the title and its id is sent with every page request,
        // so a missing category throws here in onCreate.
        mCategoryTagInfo = (MS1QtCategoryResult.QtCategoryInfo) getIntent().getSerializableExtra(
                "INTENT_CONFIG");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");

        findView();

        setListener();

        mRadioAdapter = new QtFmChannelInfoAdapter(this, mAlbumsList);

        mGridAlbumListView.setAdapter(mRadioAdapter);

        setTitle(mCategoryTagInfo.getName());

        // Starts the first load by triggering the refresh handler, which requests page 1, instead
        // of running a task directly.
        mPullToRefreshScrollView.setRefreshing();
    }

    private void findView() {

        mPullToRefreshScrollView = (PtrClassicFrameLayout) findViewById(R.id.pull_refresh_view);

        mLoadMoreListView = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);

        mGridAlbumListView = (ListView) findViewById(R.id.albumslist);
    }

    private void setListener() {
        mGridAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Any exception while building or showing the binding is caught and dropped, so
                // the tap then has no visible effect.
                try {
                    bindSouceInfo(mAlbumsList.get(position));

                } catch (Exception e) {

                }
            }
        });
        // 设置下拉刷新处理
        mPullToRefreshScrollView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull-down refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridAlbumListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout view) {
                // A refresh always asks for page 1 without a dialog; the pull header is the
                // progress indicator.
                new GetAlbumsTask(false).execute(1);
            }
        });

        mLoadMoreListView.useDefaultFooter();
        mLoadMoreListView.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Stops before requesting past the last page: with totalpage 3 and mRequerstPage 3
                // the footer is told there is no more data. Before any success the check is
                // skipped and page 2 is requested.
                if (mXiMaAlbumsResult != null) {
                    if (mRequerstPage >= mXiMaAlbumsResult.getTotalpage()) {
                        mLoadMoreListView.loadMoreFinish(false, false);
                        return;
                    }
                }
                new GetAlbumsTask(false).execute(mRequerstPage + 1);
            }
        });
        // Initial footer state: list not empty and more data available, so scrolling to the end
        // can trigger a load.
        mLoadMoreListView.loadMoreFinish(false, true);
    }

    class GetAlbumsTask extends AsyncTask<Integer, Void, MS1QtFmChannelListResult> {

        private BLProgressDialog myProgressDialog;

        /**
         * The constructor overrides this default, and both call sites in this class pass false, so
         * these loads show no dialog.
         */
        private boolean showDialog = true;
        private int page;

        public GetAlbumsTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showDialog) {
                myProgressDialog = BLProgressDialog.createDialog(MS1QtFmChannelListActivity.this, null);
                myProgressDialog.show();
            }
        }

        @Override
        protected MS1QtFmChannelListResult doInBackground(Integer... performs) {
            // The requested page is kept in a field so onPostExecute knows which page this result
            // belongs to.
            page = performs[0];
            HttpAccessor accessor = new HttpAccessor(MS1QtFmChannelListActivity.this, 2);
            MS1QtFmChannelListParam param = new MS1QtFmChannelListParam();
            param.setId(mCategoryTagInfo.getId());
            param.setDeviceid(getIMEI());
            // Pages hold 20 items, and curpage is the one-based page number received from execute.
            param.setPagesize(20);
            param.setCurpage(page);
            // The parameter object is sent to the items path with the result type for parsing; a
            // null return means the request or parsing failed.
            MS1QtFmChannelListResult addResult = accessor.execute(BLApiUrls.MS1_QINGTING_HOST() + "/api/tongli/qtradiov4/items",
                    param, MS1QtFmChannelListResult.class);
            return addResult;

        }

        @Override
        protected void onPostExecute(MS1QtFmChannelListResult result) {
            super.onPostExecute(result);
            if (myProgressDialog != null) {
                myProgressDialog.dismiss();
            }
            // Called on every outcome so the pull-to-refresh header stops spinning even after a
            // failure.
            mPullToRefreshScrollView.refreshComplete();

            if (result != null && result.getErrorno() == 0) {

                // The page number and result are committed only on success, which keeps the
                // load-more check in sync with what is shown.
                mRequerstPage = page;
                mXiMaAlbumsResult = result;
                // Page 1 replaces the list and other pages append. A refresh after three pages
                // clears 60 rows and shows the first 20 again.
                if (page == 1) {
                    mAlbumsList.clear();
                }
                mAlbumsList.addAll(result.getData());
                mRadioAdapter.notifyDataSetChanged();

                // More data is reported only while the last loaded page is below the total page
                // count.
                if (mRequerstPage >= mXiMaAlbumsResult.getTotalpage()) {
                    mLoadMoreListView.loadMoreFinish(false, false);
                } else {
                    mLoadMoreListView.loadMoreFinish(false, true);
                }
            } else {
                // A failure keeps hasMore true so the next scroll to the bottom retries the same
                // page.
                mLoadMoreListView.loadMoreFinish(false, true);
            }
        }

    }

    /**
     * Builds a single-entry source-setting request. The entry's name is the localized service
     * label and the channel name joined by a hyphen, its type is PLAY_LIST, its source is the key
     * from the Intent, and its url puts the channel id into id1 of a fixed template with feature 3
     * and id2 0. For channel id 42 the url ends with {"feature":3,"id1":42,"id2":0}.
     */
    private void bindSouceInfo(final MS1QtFmChannelListResult.QtFmChannelInfo channelInfo) {

        BindSoureInfo bindSoureInfo = new BindSoureInfo();

        bindSoureInfo.setName(getString(R.string.qingting_fm) + "-" + channelInfo.getName());
        bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
        bindSoureInfo.setSource(mBindSourceName);
        bindSoureInfo.setUrl(String.format("QINGTING:{\"feature\":3,\"id1\":%1$s,\"id2\":0}", channelInfo.getId()));

        List<BindSoureInfo> itemList = new ArrayList<BindSoureInfo>();
        itemList.add(bindSoureInfo);

        MS1BindSourceResult bindSourceResult = new MS1BindSourceResult();
        bindSourceResult.setCommand("source-setting");
        bindSourceResult.setMap(itemList);

        // MS1BoundUnit shows the alert for device did with the current binding and the new
        // request; the listener passed here opens the program list for this channel with the same
        // extras this screen received.
        mM1BoundUnit.showTFFolderBoundSourceAlert(this, currentBindInfo, bindSourceResult, did,
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {

                        Intent intent = new Intent();
                        intent.setClass(MS1QtFmChannelListActivity.this, MS1QtFmProgramListActivity.class);
                        intent.putExtra("INTENT_CONFIG", channelInfo);
                        intent.putExtra("INTENT_ACTION", mBindSourceName);
                        intent.putExtra("INTENT_DATA", currentBindInfo);
                        intent.putExtra("INTENT_ID", did);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Passes 0 as the resource ids because getView inflates its own row layout.
     */
    private class QtFmChannelInfoAdapter extends ArrayAdapter<MS1QtFmChannelListResult.QtFmChannelInfo> {

        private BLImageLoaderUtils mBitmapUtils;
        private LayoutInflater mInflater;

        public QtFmChannelInfoAdapter(Context context, List<MS1QtFmChannelListResult.QtFmChannelInfo> data) {
            super(context, 0, 0, data);
            // Shared image loader used to fetch channel covers asynchronously.
            mBitmapUtils = BLImageLoaderUtils.getInstence(context);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            ViewHolder holder = null;

            // Inflates a row only when no recycled view is offered, otherwise reuses the cached
            // ViewHolder.
            if (convertView == null) {
                holder = new ViewHolder();

                view = mInflater.inflate(R.layout.ms1_xima_album_item_layout, null);
                holder.icon = (ImageView) view.findViewById(R.id.album_icon);
                holder.name = (TextView) view.findViewById(R.id.album_name);
                holder.tags = (TextView) view.findViewById(R.id.album_tags);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The cover loads asynchronously; when it completes, the bitmap is cropped to a circle
            // before it is set, and the null checks skip a missing view or bitmap.
            mBitmapUtils.displayImage(this.getItem(position).getCover(), holder.icon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (null != view && null != loadedImage) {
                        ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                    }
                }

            });

            holder.name.setText(this.getItem(position).getName());
            // The second line shows the item's display name.
            holder.tags.setText(this.getItem(position).getDisplayname());

            return view;
        }

        /**
         * Caches the three child views of a row so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView icon;
            TextView name;
            TextView tags;
        }

    }

    /**
     * Returns the telephony device id, sent as deviceid with every page request; it is called from
     * doInBackground, off the main thread.
     */
    private String getIMEI() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getDeviceId();
    }

}
