/*
 * Shows a horizontal cover flow of numbered playback sources (6 or 12, depending on the device
 * firmware) and a paged, pull-to-refresh track list for the selected source on the device whose id
 * is in mDid. Settling on a cover waits 700 ms, then triggers a refresh that requests page 0
 * through a "musicquery" control call; load-more requests the next page, and results are appended
 * to mMusicList, which MusicAdapter shares. Tapping the selected cover or a track sends one
 * control command on a background executor while a progress dialog is shown. Status pushed in
 * through onRefreshMusicState moves the cover selection, track highlight and spinning-CD label to
 * match what the device reports, unless the user is touching the cover flow. Each row looks up an
 * artist name and image by track name on a cached thread pool, caching hits in mSongInfoMap.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1TaobaoUtil;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.http.data.M1PalyInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1MusicInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1QueryMusicListResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1VersionInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.SearchSongResult;
import cn.com.broadlink.econtrol.plus.http.data.SongInfo;
import cn.com.broadlink.econtrol.plus.http.data.XiamiSearchParam;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreContainer;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreListViewContainer;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.FancyCoverFlow;
import cn.com.broadlink.econtrol.plus.view.FancyCoverFlowAdapter;
import cn.com.broadlink.econtrol.plus.view.MusicPlayView;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicListHomeFragment extends BaseFragment {

    /**
     * Replaced on every onCreateView; only the per-row artist lookups run here, while the device
     * control and list queries use the application's executor.
     */
    public static ExecutorService               FULL_TASK_EXECUTOR;

    private TextView                            mCDPlayView;
    private FancyCoverFlow                      mFancyCoverFlow;
    private ListView                            mMusicListView;
    private PtrClassicFrameLayout               mBLPullToRefreshView;
    private LoadMoreListViewContainer           mLoadMoreListView;

    private Animation                           mPlaySourceAnim;
    private MusicAdapter                        mMusicAdapter;
    private CDAdapter                           mCDAdapter;
    private List<MS1MusicInfo>                  mMusicList      = new ArrayList<MS1MusicInfo>();
    /**
     * Last page number returned by the device; -1 means nothing is loaded yet, so the next result
     * clears the list first and load-more asks for page 0.
     */
    private int                                 mMusicPage      = -1;
    private M1QueryDeviceInfoResult             mM1QueryDeviceInfoResult;
    private M1PalyInfoResult                    mM1PalyInfoResult;
    /**
     * Packed firmware version (a.b.c.d becomes a*1000+b*100+c*10+d); 0 means unknown, which makes
     * onRefreshMusicState query it and keeps CDAdapter at 6 covers.
     */
    private int                                 mFwVersion      = 0;
    /**
     * True while a finger is on the cover flow; pushed device state is then ignored so the
     * selection doesn't jump under the user's finger.
     */
    private boolean                             mInControl      = false;
    /**
     * True when the last reported status is "play" or "loading".
     */
    private boolean                             mInPlayMusic    = false;

    private BLImageLoaderUtils                  mBLImageLoaderUtils;
    /**
     * Null until onDevSwitch; while null, list queries only end the refresh and track clicks send
     * nothing.
     */
    private String                              mDid;
    /**
     * Source names in cover order, so indexOf on a reported source gives its cover position, or -1
     * for an unknown source.
     */
    private List<String>                        mSoureList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_list_home_layout, container, false);

        // A new pool is created for each view, and the static field is pointed at it.
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
        mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());
        mSoureList = Arrays.asList(MS1Constat.SOURCE_ARRAY);
        initAnim();
        findView(view);
        setListener();
        initView();
        // The second flag here is the one a list result sets to false once the last page arrives,
        // so load-more is enabled before any page is loaded.
        mLoadMoreListView.loadMoreFinish(false, true);
        return view;
    }

    private void initAnim() {
        mPlaySourceAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.cd_anim);
    }

    private void findView(View view) {
        mCDPlayView = (TextView) view.findViewById(R.id.cd_play_textview);
        mFancyCoverFlow = (FancyCoverFlow) view.findViewById(R.id.gallery_more);
        mMusicListView = (ListView) view.findViewById(R.id.music_list_view);
        mBLPullToRefreshView = (PtrClassicFrameLayout) view.findViewById(R.id.load_more_list_view_ptr_frame);
        mLoadMoreListView = (LoadMoreListViewContainer) view.findViewById(R.id.load_more_list_view_container);
    }

    private void setListener() {

        mFancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The label is 1-based: position 0 shows "1".
                mCDPlayView.setText(String.valueOf(position + 1));

                // Removing the pending runnable before reposting debounces scrolling: only the
                // cover still selected 700 ms after the last change triggers a refresh.
                mQueryMusicHandler.removeCallbacks(mQueryMusicRunable);
                mQueryMusicHandler.postDelayed(mQueryMusicRunable, 700);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mFancyCoverFlow.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {

                // 判断是否点击的是选中的项
                if (position == mFancyCoverFlow.getSelectedItemPosition()) {
                    // Only a tap on the already-selected cover sends "playsource" with that
                    // cover's source name; taps on other covers send nothing here.
                    BLStdControlParam param = BLDevCtrDataUtils.setDevStatus(
                            "playsource", MS1Constat.SOURCE_ARRAY[mFancyCoverFlow.getSelectedItemPosition()]);
                    new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, param);

                    // With no tracks loaded for this source yet, a refresh is also started so the
                    // list fills in.
                    if (mMusicList.isEmpty()) {
                        mBLPullToRefreshView.setRefreshing();
                    }
                }
            }
        });

        // 音乐下拉
        mBLPullToRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull check runs against the list view rather than the frame's content view.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mMusicListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // Clearing the list and resetting the page to -1 before the query means the result
                // for page 0 starts a fresh list.
                mMusicList.clear();
                mMusicAdapter.notifyDataSetChanged();
                mMusicPage = -1;
                queryMusicList(0);
            }
        });

        // 音乐加载
        mLoadMoreListView.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Requests the page after the last loaded one; after a reset, -1 + 1 asks for page
                // 0.
                queryMusicList(mMusicPage + 1);
            }
        });

        mMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes mMusicList directly, since it is the adapter's
                // backing list.
                playSongInfo(mMusicList.get(position));
            }
        });

        // CD触摸
        mFancyCoverFlow.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // DOWN marks the user in control and hides the spinning label, MOVE keeps it
                // hidden, and UP or CANCEL releases control.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mInControl = true;
                    stopPlayAnim();
                    break;
                case MotionEvent.ACTION_MOVE:
                    stopPlayAnim();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mInControl = false;
                    break;
                }
                // Returning false leaves the touch to the cover flow, so scrolling and item clicks
                // still work.
                return false;
            }
        });
    }

    /**
     * The selected cover index, which is also the index into SOURCE_ARRAY.
     */
    public int onSelectCDPostion() {
        return mFancyCoverFlow.getSelectedItemPosition();
    }

    public void onDevSwitch(String did) {
        // Resetting the firmware version drops the cover count to 6 until it is queried again, and
        // clearing the play info lets the next status report reselect the playing cover.
        mDid = did;
        mFwVersion = 0;
        mM1PalyInfoResult = null;
        mCDAdapter.notifyDataSetChanged();
        // Starts the pull-to-refresh path, which clears the list and requests page 0 for the new
        // device.
        mBLPullToRefreshView.setRefreshing();
    }

    private void queryMusicList(int page) {

        if (mDid != null) {
            // Request id of cover and page, for example cover 2 and page 3 give "SOURCE2|3".
            String id = String.format("SOURCE%d|%d", mFancyCoverFlow.getSelectedItemPosition(), page);
            new QueryMusicListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, id);
        } else {
            mBLPullToRefreshView.refreshComplete();
        }
    }

    private void playSongInfo(MS1MusicInfo song) {

        if (mDid != null) {
            // The track is highlighted right away, before the device confirms playback.
            mMusicAdapter.setPlayMusicId(song.getId(), true);

            // The value joins cover and track id, for example cover 1 and track 5 give
            // "SOURCE1:5".
            BLStdControlParam param = BLDevCtrDataUtils.setDevStatus(
                    "playmusicsource", String.format("SOURCE%d:%d", mFancyCoverFlow.getSelectedItemPosition(), song.getId()));
            new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, param);
        }
    }

    private void initView() {

        mMusicAdapter = new MusicAdapter(getActivity(), mMusicList);
        mMusicListView.setAdapter(mMusicAdapter);

        mCDAdapter = new CDAdapter();
        mFancyCoverFlow.setAdapter(mCDAdapter);
        // Unselected covers are drawn at 30% alpha, fully desaturated and at 70% scale, with no
        // rotation.
        mFancyCoverFlow.setUnselectedAlpha(0.3f);
        mFancyCoverFlow.setUnselectedSaturation(0.0f);
        mFancyCoverFlow.setUnselectedScale(0.7f);
        mFancyCoverFlow.setMaxRotation(0);
        mFancyCoverFlow.setScaleDownGravity(0.5f);
        mFancyCoverFlow.setActionDistance(500);
        mFancyCoverFlow.setSpacing(BLCommonUtils.dip2px(getActivity(), 40));
    }

    /**
     * ArrayAdapter over the fragment's mMusicList itself, so changes to that list show up after
     * notifyDataSetChanged; rows are inflated in getView, hence resource id 0.
     */
    private class MusicAdapter extends ArrayAdapter<MS1MusicInfo> {

        /**
         * Play indicator of the last bound row whose id matched mPlayMusicId; start and stop act
         * only on this view.
         */
        private MusicPlayView mMusicPlayView;
        /**
         * -1 matches no track, so no row is highlighted.
         */
        private int           mPlayMusicId    = -1;
        private boolean       mInPlaySource;

        public MusicAdapter(Context context, List<MS1MusicInfo> objects) {
            super(context, 0, 0, objects);
        }

        public int getPlayItem() {
            return mPlayMusicId;
        }

        public void setPlayMusicId(int id, boolean playSource) {
            // Rows are rebound only when the id or the play flag changes, since each rebind starts
            // a new artist lookup per visible row.
            if (mInPlaySource != playSource || mPlayMusicId != id) {
                mPlayMusicId = id;
                mInPlaySource = playSource;
                notifyDataSetChanged();
            }
            // The indicator is started or stopped on every call, even when nothing was rebound.
            if (playSource) {
                startPlayView();
            } else {
                cancelPlayView();
            }
        }

        private void startPlayView() {
            // Starts only if the recorded state is playing and some row has bound an indicator.
            if (mInPlaySource && mMusicPlayView != null)
                mMusicPlayView.startPlayView();
        }

        private void cancelPlayView() {
            if (mMusicPlayView != null) {
                mMusicPlayView.stopPlayView();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = getActivity().getLayoutInflater().inflate(R.layout.ms1_home_music_list_item_layout, null);

                holder.musicIconView = (ImageView) convertView.findViewById(R.id.music_icon_view);
                holder.playView = (MusicPlayView) convertView.findViewById(R.id.play_state);
                holder.musicNameView = (TextView) convertView.findViewById(R.id.music_name_view);
                holder.musicAuthorView = (TextView) convertView.findViewById(R.id.music_author_view);
                holder.shadeView = convertView.findViewById(R.id.shade_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are matched by track id, not by list position.
            if (getItem(position).getId() == mPlayMusicId) {
                holder.playView.setVisibility(View.VISIBLE);
                holder.shadeView.setVisibility(View.VISIBLE);
                mMusicPlayView = holder.playView;
            } else {
                holder.playView.setVisibility(View.GONE);
                holder.shadeView.setVisibility(View.GONE);
            }

            holder.musicNameView.setText(getItem(position).getName());
            // Cleared first so a recycled row doesn't keep the previous track's artist while the
            // lookup runs.
            holder.musicAuthorView.setText("");

            QueryMusicInfoTask task = new QueryMusicInfoTask(holder);
            // The task is stored in the row's tag; onPostExecute writes only if the tag still
            // holds this task, so a recycled row shows only its latest lookup.
            holder.musicAuthorView.setTag(task);
            task.executeOnExecutor(FULL_TASK_EXECUTOR, getItem(position).getName());

            return convertView;
        }

        class ViewHolder {
            ImageView    musicIconView;
            TextView     musicAuthorView;
            TextView     musicNameView;
            MusicPlayView playView;
            View         shadeView;
        }
    }

    /**
     * Looks up one song by track name and returns it, or null; hits are cached in mSongInfoMap by
     * name, misses aren't, so a miss is retried on the next bind.
     */
    private class QueryMusicInfoTask extends AsyncTask<String, Void, SongInfo> {

        private MusicAdapter.ViewHolder viewHolder;

        public QueryMusicInfoTask(MusicAdapter.ViewHolder viewHolder) {
            super();
            this.viewHolder = viewHolder;
        }

        @Override
        protected SongInfo doInBackground(String... params) {

            SongInfo info;
            // The cache is read and written from several pool threads, so every access locks on
            // the map.
            synchronized (mSongInfoMap) {
                info = mSongInfoMap.get(params[0]);
            }
            if (info == null) {
                MS1TaobaoUtil taobaoUtil = new MS1TaobaoUtil();

                XiamiSearchParam xiamiSearchParam = new XiamiSearchParam();
                xiamiSearchParam.setKey(params[0]);
                // Only one match is requested, and the first returned song is used.
                xiamiSearchParam.setLimit(1);
                SearchSongResult result = taobaoUtil.getResult(xiamiSearchParam, "alibaba.xiami.api.search.songs.get", SearchSongResult.class);
                if (result != null && (result.getUser_get_response() != null)) {
                    // A missing or empty result yields null, and the row keeps its blank artist.
                    if ((result.getUser_get_response().getData() == null) || result.getUser_get_response().getData().getSongs().getData().isEmpty()) {
                        info = null;
                    } else {
                        info = result.getUser_get_response().getData().getSongs().getData().get(0);
                        synchronized (mSongInfoMap) {
                            mSongInfoMap.put(params[0], info);
                        }
                    }
                } else {
                    info = null;
                }
            }
            return info;
        }

        @Override
        protected void onPostExecute(SongInfo result) {
            super.onPostExecute(result);
            // The tag check drops results for rows that have since been rebound to another track.
            if (result != null && viewHolder.musicAuthorView.getTag() == this) {
                viewHolder.musicAuthorView.setText(result.getArtist_name());
                mBLImageLoaderUtils.displayImage(result.getArtist_logo(), viewHolder.musicIconView, null);
            }
        }
    }

    /**
     * Track name to looked-up song; filled only by QueryMusicInfoTask on success.
     */
    private HashMap<String, SongInfo> mSongInfoMap = new HashMap<String, SongInfo>();

    private class CDAdapter extends FancyCoverFlowAdapter {

        @Override
        public int getCount() {
            return (mFwVersion >= 71) ? 12 : 6;
        }

        @Override
        public Object getItem(int position) {
            // Covers carry no data beyond their index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getCoverFlowItem(int position, View reuseableView, ViewGroup parent) {
            View rootView = reuseableView;
            ViewHolder holder;

            if (null == rootView) {
                holder = new ViewHolder();

                rootView = getActivity().getLayoutInflater().inflate(R.layout.ms1_home_cd_item_layout, null);

                holder.cdNameView = (TextView) rootView.findViewById(R.id.cd_textview);

                rootView.setTag(holder);
            } else {
                holder = (ViewHolder) rootView.getTag();
            }

            // Same 1-based numbering as the play label.
            holder.cdNameView.setText(String.valueOf(position + 1));
            // Every cover gets a fixed square size taken from the dimension resource.
            rootView.setLayoutParams(new FancyCoverFlow.LayoutParams(getResources().getDimensionPixelSize(R.dimen.home_music_cd_size),
                    getResources().getDimensionPixelSize(R.dimen.home_music_cd_size)));

            return rootView;
        }

        private class ViewHolder {
            TextView cdNameView;
        }
    }

    /**
     * Queries one page of the selected source's track list, trying up to 3 times and stopping at
     * the first success; the last result, which may be null or failed, is returned.
     */
    private class QueryMusicListTask extends AsyncTask<String, Void, BLStdControlResult> {

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("musicquery", params[0]);

            BLStdControlResult result = null;
            for (int i = 0; i < 3; i++) {
                result = BLLetWrapperUtil.dnaCtrl(null, mDid, null, param);
                if (result != null && result.succeed()) {
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // Once the fragment is detached, no UI is touched.
            if (getActivity() == null) {
                return;
            }
            // The refresh indicator ends whatever the outcome.
            mBLPullToRefreshView.refreshComplete();
            if (result == null) {
                BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
            } else if (result.succeed()) {
                MS1QueryMusicListResult musicList = JSON.parseObject(
                        (String) BLDevCtrDataUtils.checkOutItfValue(result.getData(), "musicquery"), MS1QueryMusicListResult.class);
                // A response without a map changes nothing and shows no message.
                if (musicList != null && musicList.getMap() != null) {
                    // -1 means this is the first page after a reset, so any rows added in the
                    // meantime are dropped.
                    if (mMusicPage == -1) {
                        mMusicList.clear();
                    }

                    // The page number comes from the response, not from the request.
                    mMusicPage = musicList.getPage();
                    mMusicList.addAll(musicList.getMap());
                    mMusicAdapter.notifyDataSetChanged();
                    // Load-more is turned off when the reported total equals the page just
                    // received, for example total 3 and page 3.
                    if (musicList.getTotal() == mMusicPage) {
                        mLoadMoreListView.loadMoreFinish(false, false);
                    } else {
                        mLoadMoreListView.loadMoreFinish(false, true);
                    }
                }
            } else {
                BLCommonUtils.toastShow(getActivity(), BLNetworkErrorMsgUtils.codeMessage(getActivity(), result.getStatus()));
            }
        }
    }

    /**
     * Sends one control command without retry, showing a progress dialog while it runs; only
     * failures are reported to the user.
     */
    private class ControlMS1Task extends AsyncTask<BLStdControlParam, Void, BLBaseResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(getActivity(), null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(BLStdControlParam... params) {
            return BLLetWrapperUtil.dnaCtrl(null, mDid, null, params[0]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // Dismissed before the detached check so the dialog never stays up after the fragment
            // goes away.
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            if (result == null) {
                BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(getActivity(), BLNetworkErrorMsgUtils.codeMessage(getActivity(), result.getStatus()));
            }
        }
    }

    /**
     * Created with the looper of the thread that constructs the fragment; it carries the 700 ms
     * debounce.
     */
    private Handler  mQueryMusicHandler = new Handler();

    private Runnable mQueryMusicRunable = new Runnable() {

                                            @Override
                                            public void run() {
                                                // After the selection settles, the label spins only
                                                // if the device is playing from this cover and the
                                                // user isn't touching the flow.
                                                if (mM1PalyInfoResult != null) { // 选定源播放音乐显示动画
                                                    if (!mInControl && mInPlayMusic && mSoureList.indexOf(mM1PalyInfoResult.getSource()) == mFancyCoverFlow.getSelectedItemPosition()) {
                                                        startPlayAnim();
                                                    }
                                                }
                                                // A refresh is always started, reloading the list
                                                // for the newly selected cover.
                                                mBLPullToRefreshView.setRefreshing();
                                            }
                                        };

    public void startPlayAnim() {
        mCDPlayView.setVisibility(View.VISIBLE);
        // Started only when no animation is attached, so repeated calls don't restart it.
        if (mCDPlayView.getAnimation() == null)
            mCDPlayView.startAnimation(mPlaySourceAnim);
    }

    public void stopPlayAnim() {
        mCDPlayView.setVisibility(View.GONE);
        // Cleared only when an animation is attached.
        if (mCDPlayView.getAnimation() != null) {
            mCDPlayView.clearAnimation();
        }
    }

    /**
     * Makes a blocking "rqversion" call on the calling thread and packs the reply into mFwVersion.
     */
    private void queryFwVersion() {
        BLStdControlParam itfData = BLDevCtrDataUtils.getDevStatus("rqversion");

        BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, mDid, null, itfData);

        if (result != null && result.succeed() && result.getData() != null) {
            MS1VersionInfoResult versionResult = JSON.parseObject(
                    (String) BLDevCtrDataUtils.checkOutItfValue(result.getData(), "rqversion"), MS1VersionInfoResult.class);

            if (versionResult != null && versionResult.getValue() != null) {
                String[] versionData = versionResult.getValue().split("-");
                String versionNum = versionData[0].toString();

                String[] version = versionNum.split("\\.");

                mFwVersion = Integer.parseInt(version[0]) * 1000 + Integer.parseInt(version[1]) * 100 + Integer.parseInt(version[2]) * 10
                        + Integer.parseInt(version[3]);

                // Stored per device id in the app settings.
                AppContents.getSettingInfo().setMs1FwVersion(mDid, mFwVersion);

                if (getActivity() != null) {
                    // The cover-count change is applied on the UI thread, whatever thread ran the
                    // query.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mCDAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Called with the device's play state and device info; it first fills in the firmware version
     * if unknown (a blocking call), then applies each non-null result on the UI thread.
     */
    public void onRefreshMusicState(final M1PalyInfoResult m1PalyInfoResult, final M1QueryDeviceInfoResult m1QueryDeviceInfoResult) {

        if (mFwVersion <= 0) {
            queryFwVersion();
        }

        if (getActivity() != null && m1PalyInfoResult != null && m1PalyInfoResult.getStatus() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (mInControl) {
                        return;
                    }

                    // -1 when the reported source isn't among the known sources.
                    final int current = mSoureList.indexOf(m1PalyInfoResult.getSource());

                    // Only the first report after a device switch moves the cover flow to the
                    // playing source; later reports keep the user's choice, and sources beyond the
                    // current cover count are skipped.
                    if (current != -1 && (mM1PalyInfoResult == null) && current < mFancyCoverFlow.getCount()) {
                        // Posting runs the selection after the current UI pass finishes.
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                mFancyCoverFlow.setSelection(current);
                            }
                        });
                    }
                    mM1PalyInfoResult = m1PalyInfoResult;
                    mInPlayMusic = mM1PalyInfoResult.getStatus().equals("play") || mM1PalyInfoResult.getStatus().equals("loading");

                    // If the device plays from another cover, the label and track highlight are
                    // cleared for the cover shown.
                    if (current != mFancyCoverFlow.getSelectedItemPosition()) {
                        stopPlayAnim();
                        mMusicAdapter.setPlayMusicId(-1, mInPlayMusic);
                    } else {
                        if (mInPlayMusic) {
                            startPlayAnim();
                        } else {
                            stopPlayAnim();
                        }
                        // The list scrolls only when the highlighted track changes and the
                        // reported id is below the loaded count; the id is used as the list
                        // position.
                        if (mMusicAdapter.getPlayItem() != mM1PalyInfoResult.getId() && (mM1PalyInfoResult.getId() < mMusicList.size())) {
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    mMusicListView.setSelection(mM1PalyInfoResult.getId());
                                }
                            });
                        }
                        mMusicAdapter.setPlayMusicId(mM1PalyInfoResult.getId(), mInPlayMusic);
                    }
                }
            });
        }

        // The device-info check needs play info already stored, since it compares the playing
        // source with the selected cover.
        if (getActivity() != null && m1QueryDeviceInfoResult != null && m1QueryDeviceInfoResult.getStatus() != null && mM1PalyInfoResult != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mInControl) {
                        return;
                    }

                    // 与上次的设备信息比较，SD卡或列表变化时刷新
                    M1QueryDeviceInfoResult lastDeviceInfo = mM1QueryDeviceInfoResult;
                    // Stored before comparing, so the next report compares against this one.
                    mM1QueryDeviceInfoResult = m1QueryDeviceInfoResult;
                    // A refresh happens only when earlier info exists, the device plays from the
                    // selected cover, and either the SD value changed or the list-change flag just
                    // became 1.
                    if (lastDeviceInfo != null && mSoureList.indexOf(mM1PalyInfoResult.getSource()) == mFancyCoverFlow.getSelectedItemPosition()) {
                        if (m1QueryDeviceInfoResult.getSd() != lastDeviceInfo.getSd() || ((m1QueryDeviceInfoResult.getList_change() != lastDeviceInfo
                                .getList_change()) && m1QueryDeviceInfoResult.getList_change() == 1)) {
                            mBLPullToRefreshView.setRefreshing();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // False until the list view exists; otherwise it reports whether the track list itself can
        // scroll in that direction.
        return mMusicListView != null && mMusicListView.canScrollVertically(direction);
    }
}
