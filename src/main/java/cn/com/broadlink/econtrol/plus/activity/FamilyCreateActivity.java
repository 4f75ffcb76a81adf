/*
 * Lets the user pick a place on an AMap map and creates a new family there, both on the server and
 * in local storage. Location fixes centre the camera. Each time the camera stops moving, a delayed
 * reverse geocode turns the map centre into an address. If the user types an address in
 * FamilyAddressEditActivity, forward geocoding moves the camera to that address instead, and the
 * typed text is kept. Saving runs CreatFamilyTask on a background executor: it fetches a timestamp
 * and key, posts an encrypted, signed request built from the camera centre, the address and the
 * reverse-geocoded region, then on success stores mBlFamilyInfo in the family manager and opens
 * HomePageActivity. createSceneList and saveCustomSceneToDB build four default scene modules for a
 * family and store the module ids the server returns.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyAddressEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostFileAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleListInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleListParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleListResult;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleListResultInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateResult;
import cn.com.broadlink.econtrol.plus.http.data.FilePostParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own location source and as the listener for location, geocode and camera callbacks,
 * so all map events update this activity's fields directly.
 */
public class FamilyCreateActivity extends TitleActivity implements LocationSource, AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener {
    private MapView      mMapView;
    private AMap         mAMap;
    private TextView     mFamilyAddressView;      // 添加地点
    private LinearLayout mAddressLayout;          // 添加地点布局
    /**
     * Given by the map in activate() and cleared in deactivate(); passing a fix to it draws the
     * blue dot, and while it is null onLocationChanged ignores fixes.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Built lazily in activate() and destroyed and nulled in deactivate(), so each pause followed
     * by activation uses a fresh client.
     */
    private AMapLocationClient        locationClient   = null;
    private GeocodeSearch             geocoderSearch;
    /**
     * Reset to null at the start of every reverse-geocode callback, so after a failed lookup
     * CreatFamilyTask sends no city, province or area.
     */
    private RegeocodeAddress          mRegeocodeResult;                       // 地址信息
    /**
     * Family being built: address and postcode come from editing or reverse geocoding; ids and
     * coordinates are filled after the server accepts it.
     */
    private BLFamilyInfo              mBlFamilyInfo;
    private String                    mFamilyName;                            // 家庭名称
    /**
     * onActivityResult reads the INTENT_ID and INTENT_ADDRESS extras when this code comes back
     * with RESULT_OK.
     */
    private static final int          EDIT_FAMILY_NAME = 4;                   // 地址编辑请求码
    private static final int          EDIT_FAMILY_ICON = 5;                   // 图标编辑请求码
    /**
     * Becomes true once the user enters an address that differs from the current one; while it is
     * true and the address is non-empty, camera moves no longer overwrite the address.
     */
    private boolean                   mAddressEdit     = false;               // 地址编辑
    private String                    mIconPath;                              // 家庭图标路径
    /**
     * Set on the first location callback, even a failed one; GetAddRunnable skips lookups until
     * then, so camera moves made before any fix never fill the address.
     */
    private boolean                   mOnLocationChanged        = false; // 是否已定位
    Handler                           mGetAddHanler    = new Handler();     // 延迟获取地址
    /**
     * One reused runnable; removing it before reposting keeps at most one lookup pending.
     */
    GetAddRunnable                    mGetAddRunnable  = new GetAddRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_map_layout);

        setTitle(R.string.str_settings_create_new_place);
        setBackWhiteVisible();
        // Sent as the family name when saving; this screen never edits it.
        mFamilyName = this.getIntent().getStringExtra("INTENT_NAME");
        findView();
        setListener();
        // Forwarded before initLocation so the MapView is set up before getMap() is called on it.
        mMapView.onCreate(savedInstanceState); // 此方法必须重写
        initLocation();

        mBlFamilyInfo = new BLFamilyInfo();

    }

    /**
     * Fetches the map only once. Registering this activity as the location source and enabling
     * my-location makes the map call activate(), which starts fixes. The GeocodeSearch returns its
     * results to onGeocodeSearched and onRegeocodeSearched.
     */
    private void initLocation() {
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            mAMap.setLocationSource(this);// 设置定位监听
            mAMap.moveCamera(CameraUpdateFactory.zoomTo(15));
            mAMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
            mAMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
            mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        }
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        // Every finished camera move, including those made by onLocationChanged and
        // onGeocodeSearched, reaches onCameraChangeFinish.
        mAMap.setOnCameraChangeListener(this);

    }

    /**
     * 初始化View
     */
    private void findView() {
        mMapView = (MapView) findViewById(R.id.map);
        mFamilyAddressView = (TextView) findViewById(R.id.family_address_view);
        mAddressLayout = (LinearLayout) findViewById(R.id.address_layout);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Only the name is passed in; the task reads camera, address and icon state when
                // it runs.
                new CreatFamilyTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mFamilyName);
                // 创建

            }
        });
        mAddressLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                Intent intent = new Intent();
                intent.setClass(FamilyCreateActivity.this, FamilyAddressEditActivity.class);
                // Passes the current family so the editor starts from the present address; the
                // reply arrives in onActivityResult under EDIT_FAMILY_NAME.
                intent.putExtra("INTENT_FAMILY", mBlFamilyInfo);
                startActivityForResult(intent, EDIT_FAMILY_NAME);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_FAMILY_NAME && resultCode == RESULT_OK) {
            String postCode = data.getStringExtra("INTENT_ID");
            String address = data.getStringExtra("INTENT_ADDRESS");
            // Only a changed address starts forward geocoding and sets mAddressEdit. Example: the
            // address was "A" from reverse geocoding and the user enters "B"; the camera moves to
            // B, and onCameraChangeFinish then skips lookups because the address is non-empty.
            if (mBlFamilyInfo.getAddress() == null || !address.equals(mBlFamilyInfo.getAddress())) {
                mAddressEdit = true;
                GeocodeQuery query = new GeocodeQuery(address, null);
                geocoderSearch.getFromLocationNameAsyn(query);
            }
            mBlFamilyInfo.setPostcode(postCode);
            mBlFamilyInfo.setAddress(address);
            // An empty address shows the prompt, and because the guards also test for an empty
            // address, the next camera move fills it again from reverse geocoding.
            if (TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
                mFamilyAddressView.setText(R.string.str_settings_place_specify_location);
            } else {
                mFamilyAddressView.setText(mBlFamilyInfo.getAddress());
            }

        }
        if (requestCode == EDIT_FAMILY_ICON && resultCode == RESULT_OK) {
            // Only set here; CreatFamilyTask attaches this file as picdata when it is non-null.
            mIconPath = data.getStringExtra("INTENT_PHONE");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Set before any check, so even a failed fix allows later camera moves to be reverse
        // geocoded.
        mOnLocationChanged = true;
        if (mListener != null && amapLocation != null) {
            // An error code of 0 means a valid fix; any other code is logged and the camera stays
            // where it is.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
            } else {
                Log.e("AmapErr", "Location ERR:" + amapLocation.getErrorCode());
                return;
            }
            Double geoLat = amapLocation.getLatitude();
            Double geoLng = amapLocation.getLongitude();
            // These camera moves end in onCameraChangeFinish, which schedules a lookup of the
            // address at this fix.
            mAMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(geoLat, geoLng)));
            mAMap.moveCamera(CameraUpdateFactory.zoomTo(15));

            BLLog.d("geoLat", "" + geoLat);
            BLLog.d("geoLng", "" + geoLng);
        }

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        BLLog.d("geoLat", "" + cameraPosition.target.latitude);
        BLLog.d("geoLng", "" + cameraPosition.target.longitude);
        if (!mAddressEdit || TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
            mGetAddHanler.removeCallbacks(mGetAddRunnable);
            mGetAddRunnable.setCameraPosition(cameraPosition);
            mGetAddHanler.postDelayed(mGetAddRunnable, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Stops and drops the location client; onResume does not call activate() itself.
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * 获取地址
     * 
     * @param location 位置
     */
    public void getAddress(final LatLonPoint location) {
        // The result arrives asynchronously in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(location, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * 地址名称转换经纬度 回调
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Any other rCode is ignored, and the camera stays where it was.
        if (rCode == 1000) {
            if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
                // Only the first match is used. The camera move it causes does not replace the
                // typed address, because mAddressEdit is set and the address is non-empty.
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                Log.i("LatLonPoin", address.getLatLonPoint() + "");
                if (address != null && address.getLatLonPoint() != null) {
                    mAMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(address.getLatLonPoint().getLatitude(), address.getLatLonPoint().getLongitude())));
                    mAMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                }
            }

        }
    }

    /**
     * 经纬度转换地址 回调
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        mRegeocodeResult = null;
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                // The region is kept for CreatFamilyTask even when the address text is not
                // replaced.
                mRegeocodeResult = result.getRegeocodeAddress();
                // Checked again here because the user may edit the address while a lookup is
                // pending; a late result then leaves the typed address alone.
                if (!mAddressEdit || TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
                    String address = result.getRegeocodeAddress().getFormatAddress();
                    mBlFamilyInfo.setAddress(address);
                    mFamilyAddressView.setText(address);
                }
            }
        }
    }

    /**
     * Shows a progress dialog on the main thread, builds and posts the request in the background,
     * and handles navigation back on the main thread.
     */
    private class CreatFamilyTask extends AsyncTask<String, Void, FamilyCreateResult> {

        private BLProgressDialog blProgressDialog;
        private String           familName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyCreateActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyCreateResult doInBackground(String... params) {
            FamilyCreateResult rusult = null;
            // The timestamp call supplies the AES key and the timestamp that both the body and the
            // signature depend on. If it is null or has an error, the task returns null and only
            // the dialog is dismissed.
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(FamilyCreateActivity.this);
            if (timestamp != null && timestamp.getError() == 0) {
                familName = params[0];
                FamilyCreateParam familyCreateParam = new FamilyCreateParam();
                // The family's position is the camera target the user panned to, not the GPS fix.
                familyCreateParam.setLatitude(mAMap.getCameraPosition().target.latitude);
                familyCreateParam.setLongitude(mAMap.getCameraPosition().target.longitude);
                familyCreateParam.setMailaddress(mBlFamilyInfo.getAddress());
                familyCreateParam.setName(familName);
                familyCreateParam.setPostcode(mBlFamilyInfo.getPostcode());
                familyCreateParam.setUserid(AppContents.getUserInfo().getUserId());
                familyCreateParam.setFamilylimit(2);

                // Region fields are sent only when the last reverse geocode succeeded.
                if (mRegeocodeResult != null) {
                    familyCreateParam.setCity(mRegeocodeResult.getCity());
                    familyCreateParam.setProvince(mRegeocodeResult.getProvince());
                    familyCreateParam.setArea(mRegeocodeResult.getTownship());

                }

                String body = JSON.toJSONString(familyCreateParam);
                byte[] entryText = BLEncryptUtils.aesNoPadding(timestamp.getKey(), body);

                // The signature is an MD5 over the plain JSON body, a fixed string, the timestamp
                // and the user id. It therefore covers the same JSON that is encrypted into
                // entryText.
                UserHeadParam baseHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(body + "AUTH_KEY_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());

                FilePostParam postParam = new FilePostParam();
                postParam.setText(entryText);
                if (mIconPath != null) {
                    postParam.setPicdata(new File(mIconPath));
                }
                BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(FamilyCreateActivity.this);
                String url = BLApiUrls.Family.CREATE_FAMILY();
                rusult = httpAccessor.execute(url, baseHeadParam, postParam, FamilyCreateResult.class);
                // On success the record is completed and stored from this background thread; the
                // coordinates are read from the camera again.
                if (rusult != null && rusult.getError() == 0) {

                    mBlFamilyInfo.setFamilyId(rusult.getFamilyid());
                    mBlFamilyInfo.setIconPath(rusult.getIconpath());
                    mBlFamilyInfo.setVersion(rusult.getVersion());
                    mBlFamilyInfo.setAdminId(AppContents.getUserInfo().getUserId());
                    mBlFamilyInfo.setLatitude(mAMap.getCameraPosition().target.latitude);
                    mBlFamilyInfo.setLongitude(mAMap.getCameraPosition().target.longitude);
                    mBlFamilyInfo.setPermissions(2);
                    mBlFamilyInfo.setName(familName);
                    // toHomePageActivity later checks the manager's family list, which this call
                    // fills.
                    mApplication.mBLFamilyManager.creatFamilyInfo(getHelper(), Collections.singletonList(mBlFamilyInfo));
                }
            }
            return rusult;
        }

        @Override
        protected void onPostExecute(FamilyCreateResult result) {
            super.onPostExecute(result);
            // The dialog closes in every outcome. On failure nothing else happens here, so the
            // user stays on this screen.
            blProgressDialog.dismiss();
            if (!isFinishing() && result != null && result.getError() == 0) {
                toHomePageActivity();
            }

        }

    }

    /**
     * 创建默认情景模板列表
     * 
     * @param familyInfo
     * @param timestamp
     */
    private void createSceneList(BLFamilyInfo familyInfo, RequestTimestampResult timestamp) {

        // Four modules are built (going home, leaving home, getting up, sleeping), each with the
        // same family id, type 5 and flag 2. They are posted encrypted and signed like the family
        // itself, with the family id also in the header. On success the module ids are stored and
        // the family is saved again with the new version.
        CreateModuleListParam createModuleListParam = new CreateModuleListParam();
        List<CreateModuleInfo> modulelist = new ArrayList<CreateModuleInfo>();
        // 回家
        CreateModuleInfo goHomeModuleInfoParam = new CreateModuleInfo();
        ModuleInfo goHomeModuleInfo = new ModuleInfo();
        goHomeModuleInfo.setFamilyid(familyInfo.getFamilyId());
        goHomeModuleInfo.setModuletype(5);
        goHomeModuleInfo.setName(getString(R.string.str_add_scene_go_home));
        goHomeModuleInfo.setFlag(2);
        goHomeModuleInfoParam.setModuleinfo(goHomeModuleInfo);
        modulelist.add(goHomeModuleInfoParam);
        // 离家
        CreateModuleInfo outHomeModuleInfoParam = new CreateModuleInfo();
        ModuleInfo outHomeModuleInfo = new ModuleInfo();
        outHomeModuleInfo.setFamilyid(familyInfo.getFamilyId());
        outHomeModuleInfo.setModuletype(5);
        outHomeModuleInfo.setName(getString(R.string.str_add_scene_away_home));
        outHomeModuleInfo.setFlag(2);
        outHomeModuleInfoParam.setModuleinfo(outHomeModuleInfo);
        modulelist.add(outHomeModuleInfoParam);

        // 起床
        CreateModuleInfo getUpModuleInfoParam = new CreateModuleInfo();
        ModuleInfo getUpModuleInfo = new ModuleInfo();
        getUpModuleInfo.setFamilyid(familyInfo.getFamilyId());
        getUpModuleInfo.setModuletype(5);
        getUpModuleInfo.setName(getString(R.string.str_add_scene_get_up));
        getUpModuleInfo.setFlag(2);
        getUpModuleInfoParam.setModuleinfo(getUpModuleInfo);
        modulelist.add(getUpModuleInfoParam);

        // 睡觉
        CreateModuleInfo sleepModuleInfoParam = new CreateModuleInfo();
        ModuleInfo sleepModuleInfo = new ModuleInfo();
        sleepModuleInfo.setFamilyid(familyInfo.getFamilyId());
        sleepModuleInfo.setModuletype(5);
        sleepModuleInfo.setName(getString(R.string.str_add_scene_sleep));
        sleepModuleInfo.setFlag(2);
        sleepModuleInfoParam.setModuleinfo(sleepModuleInfo);
        modulelist.add(sleepModuleInfoParam);

        createModuleListParam.setModulelist(modulelist);

        String body = JSON.toJSONString(createModuleListParam);
        byte[] entryText = BLEncryptUtils.aesNoPadding(timestamp.getKey(), body);
        UserHeadParam baseHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(body + "AUTH_KEY_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
        baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        baseHeadParam.setFamilyid(familyInfo.getFamilyId());

        FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(FamilyCreateActivity.this);
        String url = BLApiUrls.Family.ADD_MODULE_LIST();

        // The family id is passed both as an argument and in the header.
        CreateModuleListResult accessorResult = httpAccessor.execute(url,familyInfo.getFamilyId(), baseHeadParam, entryText, CreateModuleListResult.class);
        if (accessorResult != null && accessorResult.getError() == 0 && accessorResult.getData() != null) {
            saveCustomSceneToDB(createModuleListParam, accessorResult.getData());
            // Takes the version the server returns after adding the modules, so the re-saved
            // family matches it.
            familyInfo.setVersion(accessorResult.getData().getVersion());
            mApplication.mBLFamilyManager.creatFamilyInfo(getHelper(), Collections.singletonList(familyInfo));
        }

    }

    /**
     * 本地保存自定义情景模式
     * 
     * @param param
     * @param resultData
     */
    private void saveCustomSceneToDB(CreateModuleListParam param, CreateModuleListResultInfo resultData) {
        // Each sent module takes its id from the first returned entry with the same name. Modules
        // that share a name would all get that first id, and a module with no match is still
        // written without an id.
        if (resultData != null) {
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                List<CreateModuleInfo> modulelist = param.getModulelist();
                for (CreateModuleInfo createInfo : modulelist) {
                    ModuleInfo createModuleInfo = createInfo.getModuleinfo();
                    BLModuleInfo moduleInfo = new BLModuleInfo();
                    for (CreateModuleListInfo createModuleListInfo : resultData.getModulelist()) {
                        if (createModuleListInfo.getName().equals(createModuleInfo.getName())) {
                            moduleInfo.setModuleId(createModuleListInfo.getModuleid());
                            break;
                        }
                    }
                    moduleInfo.setFamilyId(createModuleInfo.getFamilyid());
                    moduleInfo.setName(createModuleInfo.getName());
                    moduleInfo.setType(createModuleInfo.getModuletype());
                    moduleInfo.setIconPath(createModuleInfo.getIcon());
                    moduleInfoDao.createOrUpdate(moduleInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    // 处理成功后转到主界面
    private void toHomePageActivity() {
        // Navigates only when the manager holds at least one family. It passes the new family id
        // and closes this screen with back(); otherwise the user stays here.
        if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
            intent.setClass(FamilyCreateActivity.this, HomePageActivity.class);
            startActivity(intent);
            back();
        }
    }

    class GetAddRunnable implements Runnable {
        /**
         * Holds the latest camera position, replaced on each finished move before reposting.
         */
        CameraPosition cameraPosition;

        public void setCameraPosition(CameraPosition cameraPosition) {
            this.cameraPosition = cameraPosition;
        }

        @Override
        public void run() {
            // mOnLocationChanged is checked when the runnable runs, not when it was posted.
            if (mOnLocationChanged && cameraPosition != null) {
                getAddress(new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude));
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // Called by the map. The client is created once and reused until deactivate(), but
        // startLocation runs on every call.
        mListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getApplicationContext());

            locationClient.setLocationOption(mApplication.getDefaultOption());
            // 设置定位监听
            locationClient.setLocationListener(this);

        }
        locationClient.startLocation();
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // The listener is cleared first, so fixes that arrive late are ignored; the next
        // activate() builds a new client.
        mListener = null;
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

}
