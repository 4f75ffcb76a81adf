/*
 * Lists the hot albums of one category and tag from a remote service. Pull-to-refresh loads page 1
 * and load-more asks for the next page, both through GetAlbumsTask, whose result either replaces
 * mAlbumsList (page 1) or is appended to it, after which the adapter is notified.
 * mXiMaAlbumsResult keeps the last successful response and decides both the next page number and
 * whether more pages exist. Tapping an album builds a one-entry "source-setting" bind request for
 * that album and hands it to MS1BoundUnit to show the bind alert for the device id.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.ms1.XimaAlbumAdapter;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiMaAlbumsParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiMaAlbumsResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaCategoriesResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaCategoryTagResult;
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

public class MS1XimaAlbumsActivity extends TitleActivity {

    private PtrClassicFrameLayout                        mPullToRefreshScrollView;
    private LoadMoreListViewContainer                    mLoadMoreListView;
    private ScrollView                                   mScrollView                   = null;

    private ListView                                     mGridAlbumListView;

    /**
     * Backing list for the adapter; changed in place on the UI thread in onPostExecute and
     * followed by notifyDataSetChanged.
     */
    private List<MS1XiMaAlbumsResult.XiMaAlbumInfo>      mAlbumsList                   = new ArrayList<MS1XiMaAlbumsResult.XiMaAlbumInfo>();
    private XimaAlbumAdapter                             mRadioAdapter;

    /**
     * Null until the first successful response; load-more then asks for page 1.
     */
    private MS1XiMaAlbumsResult                          mXiMaAlbumsResult;
    private MS1XimaCategoryTagResult.CategoryTagInfo     mCategoryTagInfo;
    private MS1XimaCategoriesResult.Category             mCategory;

    private String                                       mBindSourceName;

    private MS1BoundUnit                                 mXiamiBoundUnit;

    private MS1BindSourceResult                          currentBindInfo;
    private String                                       did;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.ms1_xima_album_layout );
        setBackWhiteVisible();

        mXiamiBoundUnit = MS1BoundUnit.getInstance( this );

        mBindSourceName = getIntent().getStringExtra( "INTENT_ACTION" );
        // The category id goes into the request path, and the tag name becomes the title and the
        // tag parameter; both extras must be present, as they are dereferenced without checks.
        mCategory = (MS1XimaCategoriesResult.Category) getIntent().getSerializableExtra( "INTENT_CONFIG" );
        mCategoryTagInfo = (MS1XimaCategoryTagResult.CategoryTagInfo) getIntent().getSerializableExtra( "INTENT_EDIT_TYPE" );
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra( "INTENT_DATA" );
        did = getIntent().getStringExtra( "INTENT_ID" );

        findView();

        setListener();

        mRadioAdapter = new XimaAlbumAdapter( this, mAlbumsList );
        mGridAlbumListView.setAdapter( mRadioAdapter );
        setTitle( mCategoryTagInfo.getName() );

        // onCreate starts no request of its own, so the first page depends on this refresh
        // reaching onRefreshBegin, which asks for page 1.
        mPullToRefreshScrollView.setRefreshing();

    }

    private void findView() {

        mPullToRefreshScrollView = (PtrClassicFrameLayout) findViewById( R.id.pull_refresh_view );
        mLoadMoreListView = (LoadMoreListViewContainer) findViewById( R.id.load_more_list_view_container );
        mScrollView = (ScrollView) findViewById( R.id.rotate_header_scroll_view );
        mGridAlbumListView = (ListView) findViewById( R.id.albumslist );
    }

    private void setListener() {

        mGridAlbumListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

                // The name is the localized service name, a dash and the album title. The url
                // embeds the album id unquoted, so id 123 gives XIMALAYA:{"feature":1,"id":123}.
                BindSoureInfo bindInfo = new BindSoureInfo();
                bindInfo.setName( getString( R.string.ximalaya )
                    + "-"
                    + mAlbumsList.get( position ).getTitle() );
                bindInfo.setPbType( MS1Constat.PBType.PLAY_LIST );
                bindInfo.setSource( mBindSourceName );
                bindInfo.setUrl( String.format( "XIMALAYA:{\"feature\":1,\"id\":%1$s}", mAlbumsList.get( position )
                        .getId() ) );

                // The list named map holds just this one album entry.
                List<BindSoureInfo> map = new ArrayList<BindSoureInfo>();
                map.add( bindInfo );
                MS1BindSourceResult bindSourceResult = new MS1BindSourceResult();
                bindSourceResult.setCommand( "source-setting" );
                bindSourceResult.setMap( map );
                // The current bind info and device id from the extras are passed on so the alert
                // can bind this source to that device.
                mXiamiBoundUnit.showBoundSourceAlert( MS1XimaAlbumsActivity.this, currentBindInfo, bindSourceResult, did );
            }
        } );

        mPullToRefreshScrollView.setLastUpdateTimeRelateObject( this );
        mPullToRefreshScrollView.setPtrHandler( new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh( PtrFrameLayout frame, View content, View header ) {
                // Pull-down is allowed only when the album list itself can be pulled down, not
                // when it is scrolled partway.
                return PtrDefaultHandler.checkContentCanBePulledDown( frame, mGridAlbumListView, header );
            }

            @Override
            public void onRefreshBegin( PtrFrameLayout frame ) {
                // A refresh always reloads page 1, which makes onPostExecute clear the list before
                // adding the new items.
                new GetAlbumsTask( false ).execute( 1 );
            }
        } );

        mLoadMoreListView.useDefaultFooter();
        mLoadMoreListView.setLoadMoreHandler( new LoadMoreHandler() {
            @Override
            public void onLoadMore( LoadMoreContainer loadMoreContainer ) {
                // Requests one past the last page that loaded successfully, so after page 2 it
                // asks for 3. With no successful load yet it asks for page 1.
                new GetAlbumsTask( false ).execute( mXiMaAlbumsResult == null ? 1 : mXiMaAlbumsResult.getPage() + 1 );
            }
        } );
        // Reports a non-empty result with more to load, so the footer accepts load-more requests
        // before any page has arrived.
        mLoadMoreListView.loadMoreFinish( false, true );
    }

    /**
     * The device id from TelephonyManager is sent as part of every album request parameter.
     */
    private String getIMEI() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager.getDeviceId();
    }

    /**
     * Fetches one page of albums in the background; the Integer argument is the page number, and
     * the result is applied on the UI thread.
     */
    class GetAlbumsTask extends AsyncTask<Integer, Void, MS1XiMaAlbumsResult> {

        /**
         * Both callers in this class pass false, so no progress dialog is shown and
         * myProgressDialog stays null.
         */
        private boolean          showDialog = false;
        BLProgressDialog myProgressDialog;

        public GetAlbumsTask( boolean isShow ) {

            showDialog = isShow;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if ( showDialog ) {
                myProgressDialog = BLProgressDialog.createDialog( MS1XimaAlbumsActivity.this, null );
                myProgressDialog.show();
            }

        }

        @Override
        protected MS1XiMaAlbumsResult doInBackground( Integer... params ) {

            HttpAccessor httpAccessor = new HttpAccessor( MS1XimaAlbumsActivity.this, 2 );
            MS1XiMaAlbumsParam param = new MS1XiMaAlbumsParam( getIMEI() );
            param.setPage( params[0] );
            // The tag name is URI-encoded before it is sent; with category id 3 the path ends in
            // /categories/3/hot_albums.
            param.setTag( Uri.encode( mCategoryTagInfo.getName() ) );
            httpAccessor.enableJsonLog( true );
            return httpAccessor.execute( String.format(
                BLApiUrls.MS1_XIMALAYA_HOST() + "/categories/%1$s/hot_albums", mCategory.getId() ), param, MS1XiMaAlbumsResult.class );
        }

        @Override
        protected void onPostExecute( MS1XiMaAlbumsResult result ) {

            super.onPostExecute( result );

            if ( myProgressDialog != null ) {
                myProgressDialog.dismiss();

            }
            // Called for both refresh and load-more results, so the pull header stops in either
            // case.
            mPullToRefreshScrollView.refreshComplete();
            // Only ret 0 counts as success. On failure the list and the page stay unchanged, and
            // load-more is ended so that it can ask again.
            if ( result != null && result.getRet() == 0 ) {
                mXiMaAlbumsResult = result;

                // Page 1 replaces the list: a refresh after pages 1 to 3 leaves only the new page
                // 1.
                if ( result.getPage() == 1 ) {
                    mAlbumsList.clear();
                }
                mAlbumsList.addAll( result.getAlbums() );

                mRadioAdapter.notifyDataSetChanged();

                // Loading stops once the returned page is greater than or equal to total_count;
                // for example, page 5 with total_count 5 ends load-more, while page 4 of 5 keeps
                // it open.
                if ( mXiMaAlbumsResult.getPage() >= mXiMaAlbumsResult.getTotal_count() ) {
                    mLoadMoreListView.loadMoreFinish( false, false );
                } else {
                    mLoadMoreListView.loadMoreFinish( false, true );
                }
            } else {
                mLoadMoreListView.loadMoreFinish( false, true );
            }
        }

    }
}
