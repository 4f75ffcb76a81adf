/*
 * Shows the stations of one radio category in a paged list with pull-to-refresh and load-more, and
 * lets the user bind a tapped station as a play-list source on a device. onCreate reads the
 * category, current binding, source name and device from intent extras, then starts a refresh. The
 * refresh handler runs GetAlbumsTask for page 1 and the load-more handler runs it for the next
 * page. On success the task updates mRequerstPage, the last response and the shared mAlbumsList
 * that backs the adapter. A row tap builds a single-entry source-setting request from the category
 * id and station id and hands it to MS1BoundUnit.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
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
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.QtFmChannelListParam;
import cn.com.broadlink.econtrol.plus.http.data.QtFmRadioCategroyResult;
import cn.com.broadlink.econtrol.plus.http.data.QtFmStationListResult;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreContainer;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreListViewContainer;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class QtFmRadioStationListActivity extends TitleActivity {

    private QtFmChannelInfoAdapter              mRadioAdapter;
    private ListView                            mGridAlbumListView;
    /**
     * Last successful page response, null until a page succeeds; its total page count decides
     * whether load-more asks for another page.
     */
    private QtFmStationListResult               mXiMaAlbumsResult;
    /**
     * Backing list shared with the adapter: page 1 replaces its contents and later pages are
     * appended.
     */
    private List<QtFmStationListResult.QtFmStationInfo> mAlbumsList = new ArrayList<QtFmStationListResult.QtFmStationInfo>();
    /**
     * Binding currently set on the device, passed unchanged to the binding alert.
     */
    private MS1BindSourceResult                 currentBindInfo;
    private MS1BoundUnit                        mXiamiBoundUnit;
    private QtFmRadioCategroyResult.QtFmRadioCategroyInfo mCategoryTagInfo;
    private String                              mBindSourceName;
    private BLDeviceInfo                        mDeviceInfo;
    private PtrClassicFrameLayout               mPullToRefreshScrollView;
    private LoadMoreListViewContainer           mLoadMoreListView;
    /**
     * Number of the last page loaded successfully; it starts at 1 and only changes in
     * onPostExecute after a good response, so a failed request leaves it as it was and load-more
     * asks for the same page again.
     */
    private int                                 mRequerstPage  = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xima_album_layout);
        setBackWhiteVisible();
        mXiamiBoundUnit = MS1BoundUnit.getInstance(this);

        // These extras are required: mCategoryTagInfo is dereferenced for the title and for every
        // request, and mDeviceInfo on every row tap.
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        mCategoryTagInfo = (QtFmRadioCategroyResult.QtFmRadioCategroyInfo) getIntent().getSerializableExtra("INTENT_CONFIG");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        findView();
        setListener();

        // The adapter wraps mAlbumsList itself, so later edits to the list appear after
        // notifyDataSetChanged.
        mRadioAdapter = new QtFmChannelInfoAdapter(this, mAlbumsList);
        mGridAlbumListView.setAdapter(mRadioAdapter);
        setTitle(mCategoryTagInfo.getName());
        // Starts the refresh. The first page is requested only from onRefreshBegin, so the handler
        // must already be set in setListener.
        mPullToRefreshScrollView.setRefreshing();
    }

    private void findView() {
        mPullToRefreshScrollView = (PtrClassicFrameLayout) findViewById(R.id.pull_refresh_scrollview);
        mLoadMoreListView = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        mGridAlbumListView = (ListView) findViewById(R.id.albumslist);
    }

    private void setListener() {
        mGridAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BindSoureInfo info = new BindSoureInfo();
                // Display name joins the source-name string resource and the station name with a
                // hyphen.
                info.setName(getString(R.string.qingting_fm) + "-" + mAlbumsList.get(position).getName());
                info.setPbType(MS1Constat.PBType.PLAY_LIST);
                info.setSource(mBindSourceName);
                // Positional arguments put the category id in id1 and the station id in id2. For
                // example, category 5 and station 42 give the JSON part
                // {"feature":1,"id1":5,"id2":42}.
                info.setUrl(String.format("QINGTING:{\"feature\":1,\"id1\":%1$s,\"id2\":%2$s}",
                        mCategoryTagInfo.getId(), mAlbumsList.get(position).getId()));
                List<BindSoureInfo> list = new ArrayList<BindSoureInfo>();
                list.add(info);
                // The request carries just this one entry under the source-setting command; the
                // alert also gets the current binding and the device id.
                MS1BindSourceResult result = new MS1BindSourceResult();
                result.setCommand("source-setting");
                result.setMap(list);
                mXiamiBoundUnit.showBoundSourceAlert(QtFmRadioStationListActivity.this, currentBindInfo, result, mDeviceInfo.getDid());
            }
        });
        mPullToRefreshScrollView.setLastUpdateTimeRelateObject(this);
        mPullToRefreshScrollView.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Requests the first page with no progress dialog, since the pull
                // header already shows progress.
                new GetAlbumsTask(false).execute(1);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is judged on the ListView, not on the content view passed in, so refresh
                // only starts when the list itself can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridAlbumListView, header);
            }
        });
        mLoadMoreListView.useDefaultFooter();
        mLoadMoreListView.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Fetches the next page only after a page has loaded and while pages remain. With
                // totalpage 3 and page 2 loaded it requests page 3; with page 3 loaded it requests
                // nothing.
                if (mXiMaAlbumsResult != null && mRequerstPage < mXiMaAlbumsResult.getTotalpage()) {
                    new GetAlbumsTask(false).execute(mRequerstPage + 1);
                } else {
                    mPullToRefreshScrollView.refreshComplete();
                }
            }
        });
        // Sets the footer to not empty with more to load before anything is fetched, using the
        // same argument order as onPostExecute.
        mLoadMoreListView.loadMoreFinish(false, true);
    }

    /**
     * Telephony device id, sent as the deviceid parameter of every page request.
     */
    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Fetches one page of stations. The page number is the single execute argument, and the flag
     * chooses whether a progress dialog is shown; as an AsyncTask, each instance can be executed
     * only once.
     */
    class GetAlbumsTask extends AsyncTask<Integer, Void, QtFmStationListResult> {
        private BLProgressDialog myProgressDialog;
        private int page;
        private boolean showDialog;

        public GetAlbumsTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showDialog) {
                myProgressDialog = BLProgressDialog.createDialog(QtFmRadioStationListActivity.this, R.string.querying);
                myProgressDialog.show();
            }
        }

        @Override
        protected QtFmStationListResult doInBackground(Integer... params) {

            // Kept in a field so onPostExecute knows which page this result belongs to.
            page = params[0];
            HttpAccessor accessor = new HttpAccessor(QtFmRadioStationListActivity.this, 2);
            QtFmChannelListParam param = new QtFmChannelListParam();
            param.setId(mCategoryTagInfo.getId());
            param.setDeviceid(getIMEI());
            param.setPagesize(20);
            param.setCurpage(page);
            String url_param = BLApiUrls.MS1_QINGTING_HOST() + "/api/tongli/qtradiov2/items";
            // A null return is treated in onPostExecute the same as an error response.
            return accessor.execute(url_param, param, QtFmStationListResult.class);
        }

        @Override
        protected void onPostExecute(QtFmStationListResult stationListResult) {
            super.onPostExecute(stationListResult);
            if (myProgressDialog != null) {
                myProgressDialog.dismiss();
            }
            // The pull header is completed whether or not the request succeeded.
            mPullToRefreshScrollView.refreshComplete();
            // Only a non-null response with error number 0 changes state; otherwise the list,
            // mRequerstPage and mXiMaAlbumsResult keep their earlier values.
            if (stationListResult != null && stationListResult.getErrorno() == 0) {
                mRequerstPage = page;
                mXiMaAlbumsResult = stationListResult;
                // Page 1 only comes from a refresh, so it replaces the list instead of appending
                // to it.
                if (page == 1) {
                    mAlbumsList.clear();
                }
                mAlbumsList.addAll(mXiMaAlbumsResult.getData());
                mRadioAdapter.notifyDataSetChanged();
            }
            // The footer reports an empty result when no stations are held. It reports more data
            // while no page has succeeded yet or the last loaded page is below totalpage.
            mLoadMoreListView.loadMoreFinish(mAlbumsList.isEmpty(),
                    mXiMaAlbumsResult == null || mRequerstPage < mXiMaAlbumsResult.getTotalpage());
        }

    }

    /**
     * Shows each station with a circular icon, its name and its description, reading rows from
     * mAlbumsList.
     */
    private class QtFmChannelInfoAdapter extends ArrayAdapter<QtFmStationListResult.QtFmStationInfo> {
        class ViewHolder {
            ImageView icon;
            TextView  name, tags;
        }

        private BLImageLoaderUtils mBitmapUtils;
        private LayoutInflater          mInflater;

        public QtFmChannelInfoAdapter(Context context, List<QtFmStationListResult.QtFmStationInfo> objects) {
            super(context, 0, 0, objects);
            mBitmapUtils = BLImageLoaderUtils.getInstence(context);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // Rows are inflated once and then recycled; the ViewHolder tagged on each row keeps
            // its three child views, so findViewById runs only for new rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.xima_album_item_layout, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.album_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.album_name);
                viewHolder.tags = (TextView) convertView.findViewById(R.id.album_tags);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // When the picture loads, the listener replaces it with a circular copy made by
            // BLBitmapUtils.
            mBitmapUtils.displayImage(getItem(position).getPic(), viewHolder.icon,
                            new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (view != null && loadedImage != null) {
                                        ImageView imageView = (ImageView) view;
                                        imageView.setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                                    }
                                }
                            });
            viewHolder.name.setText(getItem(position).getName());
            viewHolder.tags.setText(getItem(position).getDesc());

            return convertView;
        }

    }


}
