/*
 * Shows a family's saved position on a map, lets the user pan to a new position and pick a
 * country, and saves the result to the server. onCreate builds an AMap view, centres it on the
 * family's stored coordinates and loads country data. The camera callbacks record the centre in
 * mLatitude/mLongitude and reverse-geocode it into mCacheAddress. They also swap to a Google
 * MapView when the centre leaves the isInArea box, and onCameraMove swaps back when it returns.
 * The update button and the title save button run SaveFamilyInfoTake, which signs and encrypts an
 * edit request and, on success, copies the sent values into mBlFamilyInfo and the local store.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Listens to both map libraries, but only one map view is live at a time, as tracked by
 * mIsAmapDisplay.
 */
public class FamilyMapAddressActivity extends TitleActivity implements AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener, OnMapReadyCallback, GoogleMap.OnCameraMoveListener {

    /**
     * Created in initLocation; its reverse-geocode replies arrive in onRegeocodeSearched.
     */
    private GeocodeSearch geocoderSearch;

    /**
     * Last successful reverse-geocode result; when set, its city, township and province replace
     * the stored ones on save.
     */
    private RegeocodeAddress mRegeocodeAddress;

    /**
     * Country and province choice, filled from the stored location once country data loads, or
     * from CountrySelectActivity; while null, save sends the stored location object unchanged.
     */
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;

    private AMap mAMap;

    private Button mUpdateLatButton;

    private BLFamilyInfo mBlFamilyInfo;

    /**
     * Map centre as last reported by either map's camera callback; used as the start camera when
     * the views are swapped and as the saved position while Google Maps is shown.
     */
    private double mLatitude;

    private double mLongitude;

    /**
     * 标记是否能进行改变FamilyInfo的值
     **/
    private boolean mMove = false;

    /**
     * Zoom carried across map swaps; falls back to 15 when no camera can be read.
     */
    private float zoom;

    /**
     * Formatted address from the latest reverse geocode; a non-empty value makes the update button
     * ask whether to also save it as the mail address.
     */
    private String mCacheAddress;

    private TextView mFamilyAddressView;

    private LinearLayout mAddressLayout;

    private LinearLayout mContainerLayout;

    private TextureMapView mAmapView;

    private MapView mGoogleMapView;

    /**
     * Kept so that map views created later by a swap receive the same saved state as the first
     * one.
     */
    private Bundle savedInstanceState;

    private GoogleMap mGooglemap;

    private CountryContentProvider mCountryContentProvider;

    private LinearLayout mCountryAddressLayout;

    private TextView mCountryView;

    /**
     * True while the AMap view is live; decides which camera the save reads and which swap
     * direction the callbacks may take.
     */
    private boolean mIsAmapDisplay = true;

    /**
     * Shared fill-parent params, so each newly created map view fills the container.
     */
    private LinearLayout.LayoutParams mParams;
    
    private static final int EDIT_COUNTRY = 6;
    
    /**
     * Removes and destroys the AMap view passed as msg.obj; changeToGoogleMapView posts it with a
     * 500 ms delay, so the new Google view is attached before the old map disappears.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextureMapView oldAmapView = (TextureMapView) msg.obj;
            oldAmapView.setVisibility(View.GONE);
            mContainerLayout.removeView(oldAmapView);
            if (oldAmapView != null) {
                oldAmapView.onDestroy();
            }
        };
    };

    /**
     * Order matters: the family must be loaded and views found first, and initView(Bundle) must
     * create mAmapView before initLocation reads its map and the stored coordinates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_map_layout);
        setBackWhiteVisible();
        this.savedInstanceState = savedInstanceState;
        mCountryContentProvider = CountryContentProvider.getInstance(this);
        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        findView();
        setListener();
        initView(savedInstanceState);
        initLocation();
        initLocationView();
    }

    private void findView() {
        mUpdateLatButton = (Button)findViewById(R.id.btn_update_lat);
        mFamilyAddressView = (TextView)findViewById(R.id.family_address_view);
        mCountryView = (TextView)findViewById(R.id.country_view);
        mAddressLayout = (LinearLayout)findViewById(R.id.address_layout);
        mCountryAddressLayout = (LinearLayout)findViewById(R.id.country_address_layout);
        mContainerLayout = (LinearLayout)findViewById(R.id.map_container);
    }

    @SuppressWarnings("deprecation")
    private void initView(Bundle savedInstanceState) {

        mAmapView = new TextureMapView(this);
        mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mContainerLayout.addView(mAmapView, mParams);
        mAmapView.onCreate(savedInstanceState);
        // One-shot pre-draw hook, so mMove stays false until the first frame and the camera moves
        // made in initLocation never show the update button; returning false cancels that first
        // draw pass.
        mAmapView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mAmapView.getViewTreeObserver().removeOnPreDrawListener(this);
                mMove = true;
                return false;
            }
        });
        
    }

    private void setListener() {
        mAddressLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilyMapAddressActivity.this, FamilyAddressEditActivity.class);
                startActivity(intent);
            }
        });
        mUpdateLatButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // With no geocoded address, the task runs at once and keeps the stored mail
                // address. Otherwise a dialog shows the address: confirming saves it as the mail
                // address (true), and cancelling saves only the position (false).
                if (TextUtils.isEmpty(mCacheAddress))
                    new SaveFamilyInfoTake().execute(false);
                else
                    BLAlert.showDilog(FamilyMapAddressActivity.this,
                            getString(R.string.str_common_hint),
                            mCacheAddress,
                            getString(R.string.str_common_sure),
                            getString(R.string.str_common_cancel),
                            new BLDialogOnClickListener() {

                                @Override
                                public void onPositiveClick() {
                                    new SaveFamilyInfoTake().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, true);

                                }

                                @Override
                                public void onNegativeClick() {
                                    new SaveFamilyInfoTake().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, false);

                                }
                            });
            }
        });

        mCountryAddressLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FamilyMapAddressActivity.this, CountrySelectActivity.class);
                // The current choice is passed so the selection screen can start from it.
                intent.putExtra("INTENT_VALUE", mMatchCountryProvinceInfo);
                startActivityForResult(intent, EDIT_COUNTRY);

            }
        });

        // The title-bar save never replaces the mail address and closes the activity once the
        // server accepts.
        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                new SaveFamilyInfoTake(true).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, false);
            }
        });
    }

    private void initLocationView() {
        // Country data loads asynchronously; only code 0 matches the stored country, province and
        // city codes to a display entry, and other codes leave the country line unchanged.
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {

            @Override
            public void onDownLoad(int code) {
                if (code == 0) {
                    FamilyLocation location = mBlFamilyInfo.getLocationObject();
                    if (location != null) {
                        mMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByCode(location.getCountry(),
                                location.getProvince(), location.getCity());
                        refreshCountryView();

                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed selection replaces the choice; a cancel keeps the current one.
        if (requestCode == EDIT_COUNTRY && resultCode == Activity.RESULT_OK) {
            mMatchCountryProvinceInfo = data.getParcelableExtra("INTENT_VALUE");
            refreshCountryView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshCountryView() {
        // Produces the country name followed by a space and the province name, or only the country
        // when there is no province; a null choice leaves the text as it is.
        if (mMatchCountryProvinceInfo != null) {
            mCountryView.setText(mMatchCountryProvinceInfo.getCountryInfo().getCountry());
            if (mMatchCountryProvinceInfo.getProvincesInfo() != null) {
                mCountryView.append(" ");
                mCountryView.append(mMatchCountryProvinceInfo.getProvincesInfo().getProvince());
            }
        }

    }

    @Override
    public void onCameraMove() {
        // Google Maps reports every camera step here, and the centre and zoom are tracked so that
        // a swap back starts at the same spot.
        CameraPosition cameraPosition = mGooglemap.getCameraPosition();
        mLongitude = cameraPosition.target.longitude;
        mLatitude = cameraPosition.target.latitude;
        zoom = cameraPosition.zoom;

        // Entering the box while Google Maps is shown swaps back to AMap.
        if (isInArea(mLatitude, mLongitude) && !mIsAmapDisplay) {
            changeToAmapView();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Reached after getMapAsync in changeToGoogleMapView; camera moves are only hooked once
        // the map is ready.
        mGooglemap = googleMap;
        if (mGooglemap != null)
            mGooglemap.setOnCameraMoveListener(this);
    }

    // Bounding box in which AMap is shown instead of Google Maps
    private boolean isInArea(double latitude, double longtitude) {
        // Bounds are exclusive: latitude 30, longitude 120 is inside and keeps AMap, while
        // longitude 140 fails the upper longitude bound and leads to Google Maps.
        return latitude > 3.837031 && latitude < 53.563624 && longtitude < 135.09567 && longtitude > 73.502355;
    }

    private void changeToAmapView() {
        // Reads the live Google camera if the map is ready; otherwise it keeps the tracked centre
        // and uses zoom 15.
        if (mGooglemap != null) {
            CameraPosition camera = mGooglemap.getCameraPosition();
            zoom = camera.zoom;
            mLatitude = camera.target.latitude;
            mLongitude = camera.target.longitude;
        } else {
            zoom = 15;
        }

        mAmapView = new TextureMapView(this, new AMapOptions().camera(new com.amap.api.maps.model.CameraPosition(new LatLng(
                mLatitude, mLongitude),
                zoom, 0f, 0f)));
        // onCreate and onResume are called by hand because the activity has already passed those
        // lifecycle steps for this newly built view.
        mAmapView.onCreate(savedInstanceState);
        mAmapView.onResume();
        mContainerLayout.addView(mAmapView, mParams);
        // Google fades out over 500 ms and is only removed and destroyed when the fade ends.
        mGoogleMapView.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mGoogleMapView.setVisibility(View.GONE);
                mContainerLayout.removeView(mGoogleMapView);
                if (mGoogleMapView != null) {
                    mGoogleMapView.onDestroy();
                }
            }
        });
        // The listener must be registered again because this map belongs to the new view; without
        // it, onCameraChangeFinish would stop firing.
        mAMap = mAmapView.getMap();
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型为定位模式
        mAMap.setOnCameraChangeListener(this);// 对amap添加移动地图事件监听器
        mIsAmapDisplay = true;
    }

    @SuppressWarnings("deprecation")
    private void changeToGoogleMapView() {
        // Reads the AMap camera so that Google opens at the same centre and zoom; a null camera
        // falls back to the tracked centre with zoom 15.
        com.amap.api.maps.model.CameraPosition camera = mAmapView.getMap().getCameraPosition();
        if (camera != null) {
            zoom = camera.zoom;
            mLatitude = camera.target.latitude;
            mLongitude = camera.target.longitude;
        } else {
            zoom = 15;

        }

        // The flag flips before the Google map is ready, so a save made in between sends
        // mLatitude/mLongitude rather than the AMap camera.
        mIsAmapDisplay = false;
        mGoogleMapView = new MapView(this, new GoogleMapOptions().camera(new CameraPosition(new com.google.android.gms.maps.model.LatLng(
                mLatitude, mLongitude),
                zoom, 0f, 0f)));
        mGoogleMapView.onCreate(savedInstanceState);
        mGoogleMapView.onResume();
        mContainerLayout.addView(mGoogleMapView, mParams);
        // onMapReady receives the map and hooks onCameraMove.
        mGoogleMapView.getMapAsync(this);
        // The old AMap view is destroyed later by handler, not here.
        handler.sendMessageDelayed(handler.obtainMessage(0, mAmapView), 500);



    }


    /**
     * 初始化AMap对象
     */
    private void initLocation() {
        // mAMap is null only on the first call from onCreate.
        if (mAMap == null) {
            mAMap = mAmapView.getMap();
            mAMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        }
        // The geocoder is set up before the camera listener because onCameraChangeFinish may call
        // getAddress, which uses it.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);

        mAMap.setOnCameraChangeListener(this);// 对amap添加移动地图事件监听器

        // Centres on the stored coordinates and then sets zoom 15 again, so the camera ends at
        // zoom 15 at that position.
        mAMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mBlFamilyInfo.getLatitude(), mBlFamilyInfo.getLongitude())));

        mAMap.moveCamera(CameraUpdateFactory.zoomTo(15));
    }

    @Override
    public void onCameraChange(com.amap.api.maps.model.CameraPosition arg0) {}

    // 移动地图后改变位置后执行的方法
    @Override
    public void onCameraChangeFinish(com.amap.api.maps.model.CameraPosition cameraPosition) {
        // The centre is recorded even before mMove is set, so any swap starts at the right place.
        mLatitude = cameraPosition.target.latitude;
        mLongitude = cameraPosition.target.longitude;
        if (mMove) {
            // When the new centre matches the stored value in either coordinate, the button hides;
            // otherwise a reverse geocode starts and the button shows.
            if (mBlFamilyInfo.getLatitude() == cameraPosition.target.latitude
                    || mBlFamilyInfo.getLongitude() == cameraPosition.target.longitude) {
                mUpdateLatButton.setVisibility(View.GONE);
            } else {
                getAddress(new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude));// 逆地理编码获得地址
                mUpdateLatButton.setVisibility(View.VISIBLE);
            }
        } else {
            mUpdateLatButton.setVisibility(View.GONE);
        }
        // Leaving the box while AMap is shown swaps to Google Maps; for example, panning to
        // longitude 140 triggers it.
        if (mIsAmapDisplay && !isInArea(mLatitude, mLongitude)) {
            changeToGoogleMapView();
        }

    }

    /**
     * 响应逆地理编码
     */
    public void getAddress(final LatLonPoint latLonPoint) {
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        // Each reply overwrites mRegeocodeAddress and mCacheAddress, so the last reply to arrive
        // wins.
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // rCode 0 is success, and a success without a formatted address keeps the previous values.
        // Any other code clears both, so save falls back to the stored region and mail address and
        // the update button skips its dialog.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                mRegeocodeAddress = result.getRegeocodeAddress();
                mCacheAddress = result.getRegeocodeAddress().getFormatAddress();
            }
        } else {
            mRegeocodeAddress = null;
            mCacheAddress = null;
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult arg0, int arg1) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After a swap, these fields can still point at views already destroyed by the swap. The
        // Google view's calls are wrapped, and any exception from them is dropped.
        if (mAmapView != null) {
            mAmapView.onDestroy();
        }
        if (mGoogleMapView != null) {
            try {
                mGoogleMapView.onDestroy();
            } catch (Exception e) {}

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAmapView != null) {
            mAmapView.onPause();
        }
        if (mGoogleMapView != null) {
            try {
                mGoogleMapView.onPause();
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAmapView != null) {
            mAmapView.onResume();
        }
        if (mGoogleMapView != null) {
            try {
                mGoogleMapView.onResume();
            } catch (Exception e) {}
        }
        // Title and address text are re-read from mBlFamilyInfo on every resume.
        initView();
    }

    private void initView() {
        // Shows the stored address, or a prompt to specify a location when it is empty.
        setTitle(mBlFamilyInfo.getName());
        if (mBlFamilyInfo != null) {
            if (!TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
                mFamilyAddressView.setText(mBlFamilyInfo.getAddress());
            } else {
                mFamilyAddressView.setText(R.string.str_settings_place_specify_location);
            }
        }
    }

    /**
     * A parameter of true sends mCacheAddress as the mail address, and false keeps the stored one;
     * finishActivity closes the screen after a successful save.
     */
    private class SaveFamilyInfoTake extends AsyncTask<Boolean, Void, FamilyEditResult> {
        BLProgressDialog blProgressDialog;

        boolean finishActivity = false;

        FamilyCreateParam familyCreateParam;

        /**
         * Position sent to the server, kept so onPostExecute stores the same values.
         */
        double latitude;

        double longitude;

        public SaveFamilyInfoTake() {
            finishActivity = false;
        }

        public SaveFamilyInfoTake(boolean finishActivity) {
            this.finishActivity = finishActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts and dismissed in onPostExecute whatever the
            // outcome.
            blProgressDialog = BLProgressDialog.createDialog(FamilyMapAddressActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Boolean... params) {

            // A server timestamp and key are needed first; if that request fails, null is returned
            // and nothing is saved.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyMapAddressActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                // Identity fields are copied from the stored info, so only position, address,
                // region and location change.
                familyCreateParam = new FamilyCreateParam();
                familyCreateParam.setUserid(AppContents.getUserInfo().getUserId());
                familyCreateParam.setName(mBlFamilyInfo.getName());
                familyCreateParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                familyCreateParam.setFamilylimit(mBlFamilyInfo.getPermissions());
                familyCreateParam.setPostcode(mBlFamilyInfo.getPostcode());
                // The position is read from the AMap camera at save time while AMap is shown, and
                // from mLatitude/mLongitude while Google Maps is shown.
                latitude = mIsAmapDisplay ? mAMap.getCameraPosition().target.latitude : mLatitude;
                longitude = mIsAmapDisplay ? mAMap.getCameraPosition().target.longitude : mLongitude;
                familyCreateParam.setLatitude(latitude);
                familyCreateParam.setLongitude(longitude);
                familyCreateParam.setOrder(mBlFamilyInfo.getOrderIndex());
                familyCreateParam.setVersion(mBlFamilyInfo.getVersion());
                // The geocoded region wins over the stored one, and the township is sent as the
                // area.
                if (mRegeocodeAddress != null) {
                    familyCreateParam.setCity(mRegeocodeAddress.getCity());
                    familyCreateParam.setArea(mRegeocodeAddress.getTownship());
                    familyCreateParam.setProvince(mRegeocodeAddress.getProvince());
                } else {
                    familyCreateParam.setCity(mBlFamilyInfo.getCity());
                    familyCreateParam.setArea(mBlFamilyInfo.getArea());
                    familyCreateParam.setProvince(mBlFamilyInfo.getProvince());
                }
                if (params[0]) {
                    familyCreateParam.setMailaddress(mCacheAddress);
                } else {
                    familyCreateParam.setMailaddress(mBlFamilyInfo.getAddress());
                }
                if (mMatchCountryProvinceInfo != null) {
                    // Built from the selected country and province codes; no city code is set
                    // here.
                    FamilyLocation location = new FamilyLocation();
                    location.setCountry(mMatchCountryProvinceInfo.getCountryInfo().getCode());
                    if (mMatchCountryProvinceInfo.getProvincesInfo() != null) {
                        location.setProvince(mMatchCountryProvinceInfo.getProvincesInfo().getCode());
                    }
                    familyCreateParam.setLocation(location);
                } else {
                    familyCreateParam.setLocation(mBlFamilyInfo.getLocationObject());
                }
                // The header signature is an MD5 of this JSON, a fixed string, the timestamp and
                // the user ID. The body is the same JSON AES-encrypted with the key from the
                // timestamp reply, so both must use this one string.
                String json = JSON.toJSONString(familyCreateParam);
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                byte[] bodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()), json);
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(FamilyMapAddressActivity.this);
                // Posts to the edit endpoint; a null or error result leaves local data untouched.
                return httpAccessor.execute(BLApiUrls.Family.EDIT_FAMILY_INFO(), mBlFamilyInfo.getFamilyId(), baseHeadParam, bodyBytes,
                        FamilyEditResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (result != null) {
                if (result.getError() == 0) {
                    // Clearing the cached address makes the next update press skip the dialog
                    // until a new geocode arrives.
                    mCacheAddress = null;
                    mBlFamilyInfo.setAddress(familyCreateParam.getMailaddress());
                    // Stores the values that were sent, not the current map centre.
                    mBlFamilyInfo.setLatitude(latitude);
                    mBlFamilyInfo.setLongitude(longitude);
                    // The server's new version is kept so that the next edit sends it.
                    mBlFamilyInfo.setVersion(result.getVersion());
                    if (familyCreateParam.getLocation() != null) {
                        mBlFamilyInfo.setLocation(JSON.toJSONString(familyCreateParam.getLocation()));
                    }
                    initView();
                    // Persists the updated family locally once the server has accepted it.
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                    mUpdateLatButton.setVisibility(View.GONE);
                    // Only the title-bar save sets finishActivity.
                    if (finishActivity) {
                        finish();
                    }
                }
            }

        }
    }
}
