/*
 * Searches tracks over HTTP using the search text from the hosting MS1XimaSearchActivity and lists
 * them, one page at a time. setContentView copies the bind info, did and search text from the host
 * activity, wires the views and listeners, and requests page 1 only if the text is not empty. Each
 * pull-to-refresh asks for the page after the last successful one. GetAlbumsTask appends each page
 * to the list that the adapter reads, so results build up. Tapping a track wraps it as a single
 * bind source and hands it to the host activity's bound-source alert.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaSearchParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaVoiceResult;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class XimaSearchVoiceFragment extends BaseFragment {

    private ListView                        mAlbumListView;

    /**
     * Backed directly by mAlbumsList, so adding to that list and calling notifyDataSetChanged is
     * enough to show new tracks.
     */
    private XimaTrackAdapter                mRadioAdapter;
    
    private HttpAccessor          mJsonAccessor;

    /**
     * Taken from the host activity at creation and passed on unchanged when a track is bound.
     */
    private MS1BindSourceResult currentBindInfo;

    private MS1XimaSearchActivity mXiamiSearchActivity;

    /**
     * Read once in setContentView, so every later page request uses this same text, even if the
     * host's search box changes.
     */
    private String                  mSearchKey;

    /**
     * Used only to decide whether a pull gesture may start.
     */
    private ScrollView mScrollView        = null;
    
    private String              did;
    
    private PtrClassicFrameLayout mPullToRefreshScrollView;

    /**
     * Tracks from every page loaded so far; nothing in this class clears it.
     */
    private List<MS1XimaVoiceResult.TrackInfo> mAlbumsList               = new ArrayList<MS1XimaVoiceResult.TrackInfo>();

    /**
     * The last response with ret 0. It stays null until the first success, and its page number
     * drives the next request.
     */
    private MS1XimaVoiceResult mXiMaAlbumsResult;
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ms1_xima_album_layout, container, false);

        // The cast requires the host to be MS1XimaSearchActivity; any other host throws
        // ClassCastException here.
        mXiamiSearchActivity = (MS1XimaSearchActivity) getActivity();
        currentBindInfo = mXiamiSearchActivity.currentBindInfo;
        did = mXiamiSearchActivity.did;
        
        mJsonAccessor = new HttpAccessor(getActivity(), 2);
        
        findView(view);
        setListener();
        
        mRadioAdapter = new XimaTrackAdapter(getActivity(), mAlbumsList);
        mAlbumListView.setAdapter(mRadioAdapter);
        
        mSearchKey = mXiamiSearchActivity.mSearchView.getText().toString();
        // With empty text no request is sent, and the list stays empty until the user pulls.
        if (!TextUtils.isEmpty(mSearchKey)) {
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
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                BindSoureInfo bindSoureInfo = new BindSoureInfo();
                // The shown name is the localized Ximalaya label, a dash, then the track title.
                bindSoureInfo.setName(getString(R.string.ximalaya) + "-" + mAlbumsList.get(position).getTitle());
                bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                bindSoureInfo.setSource(mXiamiSearchActivity.mBindSourceName);
                // The %1$s slot takes the track id, so an id of 123 yields
                // XIMALAYA:{"feature":2,"id":123}.
                bindSoureInfo.setUrl(String.format("XIMALAYA:{\"feature\":2,\"id\":%1$s}", mAlbumsList.get(position).getId()));
                List<BindSoureInfo> list = new ArrayList<BindSoureInfo>();
                list.add(bindSoureInfo);
                MS1BindSourceResult bindResult = new MS1BindSourceResult();
                bindResult.setCommand("source-setting");
                bindResult.setMap(list);
                // The alert gets a "source-setting" command that holds this one source, along with
                // the current bind info and did.
                mXiamiSearchActivity.mXiamiBoundUnit.showBoundSourceAlert(mXiamiSearchActivity, currentBindInfo,
                        bindResult, did);
            }
        });
        
        mPullToRefreshScrollView.setLastUpdateTimeRelateObject(this);
        mPullToRefreshScrollView.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Load the next page, or the first one if nothing has been loaded yet
                int page = mXiMaAlbumsResult == null ? 1 : mXiMaAlbumsResult.getPage() + 1;
                // If the last success was page 2, this asks for page 3. A failed request leaves
                // mXiMaAlbumsResult unchanged, so the next pull retries the same page.
                new GetAlbumsTask().execute(page);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may only begin when the scroll view is already at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mScrollView, header);
            }
        });
    }
    
    class XimaTrackAdapter extends ArrayAdapter<MS1XimaVoiceResult.TrackInfo> {

        private BLImageLoaderUtils mBitmapUtils;

        private LayoutInflater mInflater;

        public XimaTrackAdapter(Context context, List<MS1XimaVoiceResult.TrackInfo> objects) {
            // Both resource ids are 0 because getView inflates its own row layout.
            super(context, 0, 0, objects);
            mBitmapUtils = BLImageLoaderUtils.getInstence(context);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.ms1_xima_voice_list_item_layout, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.category_icon);
                holder.name = (TextView) convertView.findViewById(R.id.category_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The cover loads asynchronously, and the listener swaps in a circular copy once the
            // bitmap arrives.
            mBitmapUtils.displayImage(getItem(position).getCover_url_small(), holder.icon, new SimpleImageLoadingListener(){

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (view != null && loadedImage != null) {
                        ((ImageView)view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                    }
                }

            });
            holder.name.setText(getItem(position).getTitle());
            return convertView;
        }

        class ViewHolder {
            ImageView icon;

            TextView  name;
        }

    }
    
    class GetAlbumsTask extends AsyncTask<Integer, Void, MS1XimaVoiceResult>{

        @Override
        protected MS1XimaVoiceResult doInBackground(Integer... param) {
            // Built from the host activity's mIemiString, then given the page number and the fixed
            // search key.
            MS1XimaSearchParam xiamiParam = new MS1XimaSearchParam(mXiamiSearchActivity.mIemiString);
            xiamiParam.setPage(param[0]);
            xiamiParam.setQ(mSearchKey);
            return mJsonAccessor.execute(BLApiUrls.MS1_XIMALAYA_HOST() + "/search/tracks",
                    xiamiParam, MS1XimaVoiceResult.class);
        }

        @Override
        protected void onPostExecute(MS1XimaVoiceResult result) {
            super.onPostExecute(result);
            
            // Called whatever the outcome, so the pull header is always dismissed, even on
            // failure.
            mPullToRefreshScrollView.refreshComplete();
            // On a null result or a nonzero ret, nothing is stored or shown.
            if (result != null && result.getRet() == 0) {
                mXiMaAlbumsResult = result;
                // Appends rather than replaces, so earlier pages stay in the list.
                mAlbumsList.addAll(result.getTracks());
                mRadioAdapter.notifyDataSetChanged();
            }
        }
    }
}
