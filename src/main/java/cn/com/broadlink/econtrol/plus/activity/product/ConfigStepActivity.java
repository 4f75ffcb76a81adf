/*
 * Runs a product-adding flow as four CardViewPage cards at positions 0 to 3 inside a
 * CardViewLayout, driven by one bottom button. initData reads the launch extras and the product
 * profile to pick productType and configType. onNext then either moves between cards, hands off to
 * another activity (gateway scan, device select, AP info page, camera config) or shows a hint. A
 * change listener stops the card at curPosition and starts the new one, passing it the SSID,
 * password, configType, productType and cached device list gathered earlier, so these must be set
 * before card 3 opens. onNewIntent and onActivityResult let returning screens update those values
 * and jump to card 3. Other classes can restyle or rebind the button through setNextContent,
 * setNextClickEnable and resetNextAction.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewLayout;
import cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewPage;
import cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewPageConfig;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigStepActivity extends TitleActivity {

    /**
     * Only sent from onResume, and never received in this class.
     */
    public static final String LOCATION_SERVICE_CHANGE_ACTION = "cn.com.broadlink.econtrol.plus.LOCATION_SERVICE_CHANGE";
    public CardViewLayout                       mCardLayout;
    private CardViewPage                        mInfoLayout;
    private CardViewPage                        mEditLayout;
    private CardViewPage                        mQrLayout;
    private CardViewPage                        mTodoLayout;
    private TextView                            mNextView;

    private ProductInfoResult.ProductDninfo     productinfo;
    private BLRoomInfo                          roomInfo;
    private List<BLDeviceInfo>                  mDeviceInfoList;
    /**
     * Device list handed to card 3; replaced from the application's device manager when card 1 is
     * left in onNext, and from the INTENT_ARRAY extra in onNewIntent.
     */
    private ArrayList<BLDNADevice>              mCacheList;
    /**
     * Holds one of the TYPE_ constants and selects the branch taken in onNext and onNewIntent;
     * starts from the INTENT_ACTION extra and may be overridden by the profile in initData.
     */
    private int                                 productType;

    private String                              ssidStr;
    private String                              ssidPwd;
    /**
     * CardViewPageConfig mode given to card 3; defaults to CONFIG_CO and is replaced by values
     * from the QR or AP profile bits, new intents and REQUEST_TRY results.
     */
    private Integer                             configType;

    // 当前位置
    private volatile int                        curPosition;
    public static final int                     REQUEST_TRY                   = 1;
    public static final int                     REQUEST_CAMERA                = 2;

    /**
     * Read from INTENT_CONFIG_FLAG in onNewIntent; only the value CONFIG_FLAG changes behaviour.
     */
    private int                                 mConfigFlag;

    /**
     * Values of productType; initData can only produce QR, DIRECT_AP, ETHRNET or SUBDEV, so
     * TYPE_CAMERA arrives only through the INTENT_ACTION extra.
     */
    public final static int TYPE_COMMOM  = 0, TYPE_CAMERA = 1,
                            TYPE_QR      = 2, TYPE_DIRECT_AP = 3;
    public static final int TYPE_ETHRNET = 4, TYPE_SUBDEV = 5;
    /**
     * When a new intent carries this flag, the activity restarts itself instead of updating the
     * cards.
     */
    public static final int CONFIG_FLAG  = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, which reads productinfo for the title, and findView
        // before initView, which uses mCardLayout and mNextView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_config_layout_step);
        setBackVisible(R.string.str_common_cancel, -1, 0);
        initData();
        findView();
        initView();
        setListen();
        // O_MR1 is API 27; on those versions, with location off, the user is offered the location
        // settings screen right at start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(ConfigStepActivity.this))
            initLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume once location is on, for example after the user returns from the
        // settings screen opened by initLocation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && BLCommonUtils.isLocationEnable(ConfigStepActivity.this))
            sendBroadcast(new Intent(LOCATION_SERVICE_CHANGE_ACTION));
    }

    private void initData() {
        roomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        productinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mCacheList = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");
        productType = getIntent().getIntExtra("INTENT_ACTION", TYPE_COMMOM);
        // Reads the same INTENT_ARRAY key as mCacheList, this time as a serializable list; it is
        // only forwarded to AddDeviceSelectActivity.
        mDeviceInfoList = (List<BLDeviceInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        configType = CardViewPageConfig.CONFIG_CO;
        // If no profile matches the pid, productType keeps the extra's value and configType stays
        // CONFIG_CO.
        BLDevProfileInfo info = BLProfileTools.queryProfileInfoByPid(productinfo.getPid()); //配网类型
        if(info != null) {
            int wificonfigtype = info.getWificonfigtype();

            // Bits are tested in order and the first match wins: wificonfigtype 40 (binary 101000)
            // has bits 3 and 5 set, and bit 3 makes it TYPE_QR with CONFIG_SCAN. Only the QR and
            // AP branches change configType.
            if (((wificonfigtype >> 3) & 0x01) == 1) {
                productType = TYPE_QR;
                configType = CardViewPageConfig.CONFIG_SCAN;

            } else if (((wificonfigtype >> 5) & 0x01) == 1) {
                productType = TYPE_DIRECT_AP;
                configType = CardViewPageConfig.CONFIG_AP;
            } else if (BLDevSrvConstans.getDevProtocol(info.getSrvs()).equals("101")) {
                productType = TYPE_ETHRNET;
            } else if (info.getIssubdev() == 1){
                productType = TYPE_SUBDEV;
            }
        }
        // -1 matches no case in stopCardView, so the first card change stops nothing.
        curPosition = -1;
    }

    private void findView() {
        mCardLayout = (CardViewLayout) findViewById(R.id.config_layout);
        mInfoLayout = (CardViewPage) findViewById(R.id.config_info);
        mEditLayout = (CardViewPage) findViewById(R.id.config_edit);
        mQrLayout = (CardViewPage) findViewById(R.id.config_qr);
        mTodoLayout = (CardViewPage) findViewById(R.id.config_todo);
        mNextView = (TextView) findViewById(R.id.config_next);
    }

    private void initView() {
        if (productinfo != null) {
            setTitle(getResources().getString(R.string.str_common_add) + " "
                            + productinfo.getModel());
        }
        mCardLayout.fixAutoScolllEditTextPosition();
        mCardLayout.setCanClickViewScroll(false);
        mCardLayout.execInitPosition(this, 0, true, 0);
        mNextView.setText(R.string.str_common_next);
        mNextView.setBackgroundResource(R.color.bl_yellow_color);
        // Binds the default onNext handler; setNextContent can later replace it.
        resetNextAction();
    }

    private void setListen() {
        // Each change stops the card recorded in curPosition before starting the new one; with
        // productinfo null, nothing is started or stopped.
        mCardLayout.setOnViewChangedListener(new CardViewLayout.OnViewChangedListener() {

            @Override
            public void onChanged(View view, int position) {
                if (productinfo == null) {
                    return;
                }
                stopCardView(curPosition);
                startCardView(position);
            }

            @Override
            public void onDestroy() {
                if (productinfo == null) {
                    return;
                }
                if (mInfoLayout != null) {
                    mInfoLayout.onOut();
                }
                if (mEditLayout != null) {
                    mEditLayout.onOut();
                }
                if (mQrLayout != null) {
                    mQrLayout.onOut();
                }
                if (mTodoLayout != null) {
                    mTodoLayout.onOut();
                }
            }
        });
    }

    private void initLocation() {
        // Two-button dialog: the positive button opens the system location settings; cancel only
        // closes it.
        BLAlert.showDilog(this, null, getString(R.string.str_location_service_unable_hint), getString(R.string.str_location_service_set), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * curPosition is updated only for positions 0 to 3, so any other position leaves the previous
     * card recorded. Each card gets a different argument set, and card 3 receives everything
     * collected so far.
     */
    private void startCardView(int position) {
        switch (position) {
        case 0:
            curPosition = position;
            mInfoLayout.onIn(this, productinfo);
            break;
        case 1:
            curPosition = position;
            mEditLayout.onIn(this);
            break;
        case 2:
            curPosition = position;
            mQrLayout.onIn(this, productinfo, roomInfo, ssidStr, ssidPwd);
            break;
        case 3:
            curPosition = position;
            mTodoLayout.onIn(this, productinfo, roomInfo, ssidStr, ssidPwd, configType, productType, mCacheList);
            break;
        default:
            break;
        }
    }

    /**
     * onOut is the exit hook for each card; the edit card's onOut also returns the entered values
     * used in onNext.
     */
    private void stopCardView(int position) {
        switch (position) {
        case 0:
            mInfoLayout.onOut();
            break;
        case 1:
            mEditLayout.onOut();
            break;
        case 2:
            mQrLayout.onOut();
            break;
        case 3:
            mTodoLayout.onOut();
            break;
        default:
            break;
        }
    }

    /**
     * Button handler. Every Wi-Fi-dependent step returns early when dectionWifiConnect shows its
     * dialog, and on API 27+ the card 0 steps also stop at the location prompt.
     */
    private void onNext() {
        if (productinfo == null)
            return;

        switch (productType) {
        case TYPE_CAMERA:
            if (dectionWifiConnect()) {
                return;
            }
            // Static field set before the camera config starts, so the configured target is the
            // add-product flow.
            BLCameraInfo.toType = BLCameraInfo.Type.TO_ADD_PRODUCT;
            CameraAccessTokenHelper.getInstance().configCamera(this, true);
            break;

        case TYPE_COMMOM:
            // From card 1 the common flow jumps straight to card 3 with scrollView(3, true) and
            // never shows card 2; the QR flow instead calls scrollView(true, true) at cards 1 and
            // 2.
            switch (mCardLayout.getCurPosition()) {
            case 0:
                if (dectionWifiConnect()) {
                    return;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(this)){
                    initLocation();
                    return;
                }
                mCardLayout.scrollView(true, true);
                break;
            case 1:
                // A null map keeps the user on card 1; otherwise the SSID and password are stored
                // for cards 2 and 3 and the device list is refreshed.
                Map<String, Object> map1 = mEditLayout.onOut();
                if (map1 != null) {
                    ssidStr = (String) map1.get("ssidStr");
                    ssidPwd = (String) map1.get("ssidPwd");
                    mCacheList =
                                    (ArrayList<BLDNADevice>) ((EControlApplication) getApplication()).mBLDeviceManager
                                                    .getLoaclWifiDeviceList();
                    mCardLayout.scrollView(3, true);
                }
                break;
            case 3:
                // On the last card the button only shows a wait hint.
                Toast.makeText(this, R.string.str_devices_device_wait_configure, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            break;
        case TYPE_QR:
            switch (mCardLayout.getCurPosition()) {
            case 0:
                if (dectionWifiConnect()) {
                    return;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(this)){
                    initLocation();
                    return;
                }
                mCardLayout.scrollView(true, true);
                break;
            case 1:
                Map<String, Object> map1 = mEditLayout.onOut();
                if (map1 != null) {
                    ssidStr = (String) map1.get("ssidStr");
                    ssidPwd = (String) map1.get("ssidPwd");
                    mCacheList =
                                    (ArrayList<BLDNADevice>) ((EControlApplication) getApplication()).mBLDeviceManager
                                                    .getLoaclWifiDeviceList();
                    mCardLayout.scrollView(true, true);
                }
                break;
            case 2:
                mCardLayout.scrollView(true, true);
                break;
            case 3:
                Toast.makeText(this, R.string.str_devices_device_wait_configure, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            break;
        // The AP flow uses the button only on card 0, where it opens the AP info page without
        // finishing this activity.
        case TYPE_DIRECT_AP:
            switch (mCardLayout.getCurPosition()) {
            case 0:
                if (dectionWifiConnect()) {
                    return;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(this)){
                    initLocation();
                    return;
                }
                intoApPage();
                break;
            default:
                break;
            }
            break;
        // Ethernet products leave this flow for the gateway scan screen, and this activity
        // finishes.
        case TYPE_ETHRNET:
            if (dectionWifiConnect()) {
                return;
            }
            Intent intent = new Intent(this, ScanGateWayDevActivity.class);
            intent.putExtra("INTENT_ROOM", roomInfo);
            intent.putExtra("INTENT_OBJECT", productinfo);
            startActivity(intent);
            finish();
            break;
        case TYPE_SUBDEV:
            // Only sub-devices whose profile protocol is "15" need Wi-Fi here; others go straight
            // to device selection, and this activity finishes.
            if(BLDevSrvConstans.getDevProtocol(BLProfileTools.queryProfileInfoByPid(productinfo.getPid()).getSrvs()).equals("15")) {
                if (dectionWifiConnect()) {
                    return;
                }
            }
            Intent intent2 = new Intent(this, AddDeviceSelectActivity.class);
            intent2.putExtra("INTENT_ROOM", roomInfo);
            intent2.putExtra("INTENT_OBJECT", productinfo);
            intent2.putExtra("INTENT_ARRAY", (Serializable) mDeviceInfoList);
            startActivity(intent2);
            finish();
        }
    }

    /**
     * Returns true, after showing a hint dialog, when the phone is not on Wi-Fi or the Wi-Fi radio
     * is not enabled; callers stop on true.
     */
    private boolean dectionWifiConnect() {
        WifiManager wifiManager =
                        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!BLCommonUtils.isWifiConnect(this)
                        || wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            BLAlert.showDilog(this,
                              getString(R.string.str_common_hint),
                              getString(R.string.str_no_wifi_dialog_tip),
                              getString(R.string.str_common_sure), null, null);
            return true;
        }
        return false;
    }

    /**
     * Builds a one-page ConfigInfosActivity config whose button runs NEXT_WIFI_SET with result
     * RESULT_OK, and passes productType and productinfo along.
     */
    private void intoApPage() {
        ConfigInfosActivity.PageConfig.Param param = new ConfigInfosActivity.PageConfig.Param();
        param.setTitle(getResources().getString(R.string.str_common_add) + " " + productinfo.getModel());
        param.setImgID(R.drawable.ap_picture_wlan);
        param.setInfoStr(getString(R.string.str_devices_device_config_fail_orther_try_wifi_info4));
        param.setNextStr(getString(R.string.str_into_wifi_set));
        param.setNextCmd(ConfigInfosActivity.NEXT_WIFI_SET);
        param.setResultCode(RESULT_OK);
        ConfigInfosActivity.PageConfig pageConfig = new ConfigInfosActivity.PageConfig();
        pageConfig.getParamArrayList().add(param);
        Intent intent = new Intent();
        intent.setClass(ConfigStepActivity.this, ConfigInfosActivity.class);
        intent.putExtra("INTENT_VALUE", pageConfig);
        intent.putExtra("INTENT_ACTION", productType);
        intent.putExtra("INTENT_OBJECT", productinfo);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mConfigFlag = intent.getIntExtra("INTENT_CONFIG_FLAG", 0);
        mCacheList = intent.getParcelableArrayListExtra("INTENT_ARRAY");
        if (mConfigFlag == CONFIG_FLAG) {
            // getIntent still returns the launch intent because setIntent is never called, so the
            // restart begins the flow again from the original extras, with both transitions
            // disabled.
            final Intent tempIntent = getIntent();
            overridePendingTransition(0, 0);
            finish();
            overridePendingTransition(0, 0);
            startActivity(tempIntent);
            return;
        }

        switch (productType) {
        case TYPE_CAMERA:
            Intent intent3 = new Intent();
            intent3.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent3.putExtra("INTENT_NAME", R.string.str_devices_add);
            intent3.setClass(this, CaptureCommActivity.class);
            startActivityForResult(intent3, REQUEST_CAMERA);
            break;
        // The common flow falls through to the AP case and reads the same config type, SSID and
        // password extras.
        case TYPE_COMMOM:

        case TYPE_DIRECT_AP:
            configType = intent.getIntExtra("INTENT_VALUE", CardViewPageConfig.CONFIG_CO);
            ssidStr = intent.getStringExtra("INTENT_NAME");
            ssidPwd = intent.getStringExtra("INTENT_PASSWORD");

            // Only an AP result jumps to card 3; other config types just store the values.
            if (configType == CardViewPageConfig.CONFIG_AP) {
                mCardLayout.scrollView(3, true);
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A give-up result finishes the activity, but the code below still runs, so a RESULT_OK
        // check follows.
        if (resultCode == ConfigErrorActivity.RESULT_GIVE_UP) {
            finish();
        }
        // Both requests restore the default button action before acting on the returned data.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TRY) {
                resetNextAction();
                configType = data.getIntExtra("INTENT_VALUE", CardViewPageConfig.CONFIG_CO);
                mCardLayout.scrollView(3, true);
            } else if (requestCode == REQUEST_CAMERA) {
                resetNextAction();
                // A non-empty scanned code starts the Ezviz device config through ConfigHelper.
                String string = data.getStringExtra("INTENT_CODE");
                if (!TextUtils.isEmpty(string)) {
                    ConfigHelper.getInstance(this).toConfigEzvizDev(productinfo, roomInfo, string);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restores the button to call onNext, undoing any handler set through setNextContent.
     */
    public void resetNextAction() {
        mNextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNext();
            }
        });
    }

    /**
     * textID greater than 0 sets the text, -1 clears it, and any other value keeps it; resID is
     * applied only when positive; a null listener rebinds the default onNext.
     */
    public void setNextContent(int textID, int resID, View.OnClickListener onclick) {
        if (textID > 0) {
            mNextView.setText(textID);
        }
        if (textID == -1) {
            mNextView.setText("");
        }
        if (resID > 0) {
            mNextView.setBackgroundResource(resID);
        }
        if (onclick != null) {
            mNextView.setOnClickListener(onclick);
        } else {
            resetNextAction();
        }
    }

    /**
     * The colour follows the flag: yellow when clickable, gray when not.
     */
    public void setNextClickEnable(boolean bool) {
        mNextView.setClickable(bool);
        mNextView.setBackgroundResource(bool ? R.color.bl_yellow_color : R.color.gray);
    }

}
