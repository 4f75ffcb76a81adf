package cn.com.broadlink.econtrol.plus.activity.devinfo;

import static cn.com.broadlink.econtrol.plus.activity.devinfo.DevInfoTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceAuthActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.base.cordova.BroadlinkShopWebActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.sdk.BLLet;

/** A device's H5 page in Cordova: the page the SDK downloads, and the app's bridge the page calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceH5Test {

    private BLDeviceInfo mPlug;

    /** What the bridge answers the page: the plugin result's status and message. */
    private static final class Answer extends CallbackContext {
        volatile PluginResult mResult;

        Answer() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            mResult = pluginResult;
        }

        JSONObject await(AppWalker walker) {
            for (int i = 0; i < 100 && mResult == null; i++) {
                walker.settle(50);
            }
            assertNotNull("no answer from the bridge", mResult);
            return JSON.parseObject(mResult.getStrMessage());
        }

        boolean ok() {
            return mResult.getStatus() == PluginResult.Status.OK.ordinal();
        }
    }

    @Before
    public void setUp() throws Exception {
        start("13800000113");
        ProductEndpoints.seed();
        mPlug = device(ProductEndpoints.PID_SWITCH, "Switch");
    }

    private AppWalker openPage() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mPlug);
        intent.putExtra("INTENT_MODEL", module(mPlug));
        AppWalker walker = open(DeviceH5Activity.class, intent).settle(1500);
        assertTrue(walker.describe(), walker.current() instanceof DeviceH5Activity);
        return walker;
    }

    /** Calls the page's bridge as cordova.exec(ok, error, service, action, args) does. */
    private static Answer call(AppWalker walker, String service, String action, Object... args) throws Exception {
        SystemWebView webView = (SystemWebView) walker.find("cordovaWebView");
        CordovaPlugin plugin = webView.getCordovaWebView().getPluginManager().getPlugin(service);
        Answer answer = new Answer();
        plugin.execute(action, new JSONArray(Arrays.asList(args)), answer);
        return answer;
    }

    @Test
    public void pageIsTheDownloadedUiAndTheBridgeTellsTheDevice() throws Exception {
        AppWalker walker = openPage();
        String page = BLStorageUtils.getH5IndexPath(ProductEndpoints.PID_SWITCH);
        assertTrue(walker.log(), new File(page).exists());
        assertEquals("file:///" + page, shadowOf((SystemWebView) walker.find("cordovaWebView")).getLastLoadedUrl());

        JSONObject info = call(walker, "BLNativeBridge", "deviceinfo").await(walker);
        assertEquals(mPlug.getDid(), info.getString("deviceID"));
        assertEquals(ProductEndpoints.PID_SWITCH, info.getString("productID"));
        assertEquals(mPlug.getMac(), info.getString("deviceMac"));
        assertEquals("Switch", info.getString("deviceName"));
    }

    @Test
    public void bridgeControlChangesTheDeviceAndAControlWithoutCommandIsRefused() throws Exception {
        AppWalker walker = openPage();
        Answer answer = call(walker, "BLNativeBridge", "devicecontrol", mPlug.getDid(), mPlug.getDid(), "",
                "{\"act\":\"set\",\"params\":[\"pwr\"],\"vals\":[[{\"idx\":1,\"val\":1}]]}");
        assertEquals(0, answer.await(walker).getIntValue("status"));
        assertTrue(answer.ok());
        assertEquals(Arrays.<Object>asList(1), BLLet.Controller.simulatedValues(mPlug.getDid(), "pwr"));

        Answer refused = call(walker, "BLNativeBridge", "devicecontrol", mPlug.getDid(), mPlug.getDid(), "", "");
        assertEquals(2000, refused.await(walker).getIntValue("code"));
    }

    @Test
    public void authorizedServicesComeBackAsATicketTheCloudKnows() throws Exception {
        AppWalker walker = openPage();
        exec(walker, "BLNativeBridge", "deviceAuth",
                "[JSON.stringify({servicelist: {'ec4family.apigetdev': {title: 'Devices', desc: \"Read the family's devices\"}}})]");
        assertTrue(walker.describe(), walker.current() instanceof DeviceAuthActivity);
        assertNotNull(walker.describe(), walker.find("Devices\nRead the family's devices"));
        walker.tap("btn_agree").settle(800);

        assertTrue(walker.describe(), walker.current() instanceof DeviceH5Activity);
        String page = walker.js("0").page();
        JSONObject granted = JSON.parseObject(page.substring(page.lastIndexOf("\n") + 1));
        assertEquals(mPlug.getDid(), granted.getString("did"));

        JSONObject check = JSON.parseObject(exec(walker, "BLNativeBridge", "checkDeviceAuth",
                "[JSON.stringify({ticket: '" + granted.getString("ticket") + "'})]"));
        assertEquals(0, check.getIntValue("status"));
        assertEquals("ec4family.apigetdev", check.getJSONArray("services").getString(0));

        String unknown = exec(walker, "BLNativeBridge", "checkDeviceAuth", "[JSON.stringify({ticket: 'no-such-ticket'})]");
        assertTrue(unknown, unknown.startsWith("error ") && JSON.parseObject(unknown.substring(6)).getIntValue("status") != 0);
    }

    @Test
    public void aPushReachesThePageThatAskedForNotifications() throws Exception {
        AppWalker walker = openPage();
        exec(walker, "BLNativeBridge", "notification", "[]");
        String page = walker.push("Hall", "Someone rang the bell").js("0").page();
        assertEquals(page, "Someone rang the bell", page.substring(page.lastIndexOf("\n") + 1).trim());
    }

    @Test
    public void pageOfAProductWithoutResourcesIsLeftWithAMessage() throws Exception {
        BLDeviceInfo unknown = device("0000000000000000000000007f7f0000", "Gadget");
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", unknown);
        intent.putExtra("INTENT_MODEL", module(unknown));
        AppWalker walker = open(DeviceH5Activity.class, intent).settle(1500);
        assertEquals(string(R.string.downing_res_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(walker.describe(), !(walker.current() instanceof DeviceH5Activity) || walker.current().isFinishing());
    }

    @Test
    public void shopPageLoadsTheShopOfTheChosenServer() throws Exception {
        BLPreferencesUtils.putString(app(), "APP_SERVER_LICENSE", "another-server");
        AppWalker walker = open(BroadlinkShopWebActivity.class, new Intent());
        assertEquals(BLApiUrls.BROADLINK_SHOP_AMAZON, shadowOf((SystemWebView) walker.find("cordovaWebView")).getLastLoadedUrl());
        assertNotNull(walker.describe(), walker.find(string(R.string.common_me_sale_promotion_guide_content)));
    }
}
