/*
 * Drives DeviceH5Activity and the bridge its Cordova page calls, as the page's own script would.
 * Each test signs in a new account, seeds the product endpoints and adds a switch device with a
 * module, and openPage then shows that device's page. Bridge calls go through exec, which runs
 * cordova.exec in the page and returns the last line its callback wrote, so assertions compare
 * JSON text or an "error " string. Outcomes are checked in the SDK controller's device values, the
 * app's DAOs and device cache, and the cloud's family record.
 */
package cn.com.broadlink.econtrol.plus.activity.devinfo;

import static cn.com.broadlink.econtrol.plus.activity.devinfo.DevInfoTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceAuthActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilySceneListActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ContactServiceActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BroadlinkShopWebActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.sdk.BLLet;

/** A device's H5 page in Cordova: the page the SDK downloads, and the app's bridge the page calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceH5Test {

    /**
     * Created fresh by setUp before every test; its did, mac and pid are what the bridge's answers
     * are compared with.
     */
    private BLDeviceInfo mPlug;

    @Before
    public void setUp() throws Exception {
        // device() reads the current family from HomePageActivity.mBlFamilyInfo and appends to
        // that family's cloud record, so it is called only after the session is started.
        start("13800000113");
        ProductEndpoints.seed();
        mPlug = device(ProductEndpoints.PID_SWITCH, "Switch");
    }

    /**
     * Passes the device and its database module under the two extras the page screen is given,
     * opens it with open's 500 ms settle plus 1500 ms more, and fails with the walker's
     * description if another screen ended up in front.
     */
    private AppWalker openPage() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mPlug);
        intent.putExtra("INTENT_MODEL", module(mPlug));
        AppWalker walker = open(DeviceH5Activity.class, intent).settle(1500);
        assertTrue(walker.describe(), walker.current() instanceof DeviceH5Activity);
        return walker;
    }

    @Test
    public void pageIsTheDownloadedUiAndItsScriptReadsAndSwitchesTheDevice() throws Exception {
        AppWalker walker = openPage();
        String page = BLStorageUtils.getH5IndexPath(ProductEndpoints.PID_SWITCH);
        assertEquals("file:///" + page, shadowOf((SystemWebView) walker.find("cordovaWebView")).getLastLoadedUrl());

        JSONObject info = JSON.parseObject(exec(walker, "BLNativeBridge", "deviceinfo", "[]"));
        assertEquals(mPlug.getDid(), info.getString("deviceID"));
        assertEquals(ProductEndpoints.PID_SWITCH, info.getString("productID"));
        assertEquals(mPlug.getMac(), info.getString("deviceMac"));
        assertEquals("Switch", info.getString("deviceName"));

        // devicecontrol arguments are two copies of the did, an empty string and the command JSON;
        // this prefix ends with a comma so each call adds its own command and closes the array.
        String dids = "['" + mPlug.getDid() + "', '" + mPlug.getDid() + "', '', ";
        exec(walker, "BLNativeBridge", "devicecontrol", dids + "'{\"act\":\"set\",\"params\":[\"pwr\"],\"vals\":[[{\"idx\":1,\"val\":1}]]}']");
        assertEquals(Arrays.<Object>asList(1), BLLet.Controller.simulatedValues(mPlug.getDid(), "pwr"));
        // The get answer nests the value as data.vals[0][0].val, so reading back after the set
        // gives 1.
        JSONObject read = JSON.parseObject(exec(walker, "BLNativeBridge", "devicecontrol", dids + "'{\"act\":\"get\",\"params\":[\"pwr\"]}']"));
        assertEquals(1, read.getJSONObject("data").getJSONArray("vals").getJSONArray(0).getJSONObject(0).getIntValue("val"));

        // An empty command string goes to the failure callback, which writes "error " before the
        // JSON {"code":2000}.
        assertEquals("error {\"code\":2000}", exec(walker, "BLNativeBridge", "devicecontrol", dids + "'']"));
    }

    @Test
    public void authorizedServicesComeBackAsATicketTheCloudKnows() throws Exception {
        AppWalker walker = openPage();
        exec(walker, "BLNativeBridge", "deviceAuth",
                "[JSON.stringify({servicelist: {'ec4family.apigetdev': {title: 'Devices', desc: \"Read the family's devices\"}}})]");
        assertTrue(walker.describe(), walker.current() instanceof DeviceAuthActivity);
        // The auth screen shows the title and description as one item, separated by a newline.
        assertNotNull(walker.describe(), walker.find("Devices\nRead the family's devices"));
        walker.tap("btn_agree").settle(800);

        assertTrue(walker.describe(), walker.current() instanceof DeviceH5Activity);
        // No bridge call here: the grant is what the earlier deviceAuth callback wrote into out
        // after agreeing, read after running a trivial script.
        JSONObject granted = JSON.parseObject(out(walker.js("0")));
        assertEquals(mPlug.getDid(), granted.getString("did"));

        // The ticket from the grant, checked through checkDeviceAuth, must give status 0 and list
        // the one service agreed to.
        JSONObject check = JSON.parseObject(exec(walker, "BLNativeBridge", "checkDeviceAuth",
                "[JSON.stringify({ticket: '" + granted.getString("ticket") + "'})]"));
        assertEquals(0, check.getIntValue("status"));
        assertEquals("ec4family.apigetdev", check.getJSONArray("services").getString(0));

        String unknown = exec(walker, "BLNativeBridge", "checkDeviceAuth", "[JSON.stringify({ticket: 'no-such-ticket'})]");
        // A failure answer starts with the six characters "error ", so substring(6) leaves the
        // JSON whose status must be nonzero.
        assertTrue(unknown, unknown.startsWith("error ") && JSON.parseObject(unknown.substring(6)).getIntValue("status") != 0);
    }

    @Test
    public void aPushReachesThePageThatAskedForNotifications() throws Exception {
        AppWalker walker = openPage();
        exec(walker, "BLNativeBridge", "notification", "[]");
        // The push carries a title and a body; the page's last line must equal only the body.
        walker.push("Hall", "Someone rang the bell").js("0");
        assertEquals(walker.page(), "Someone rang the bell", out(walker));
    }

    @Test
    public void phoneGivesThePageItsFixAndVibrates() throws Exception {
        AppWalker walker = openPage();
        // The position is set before asking, so gpsLocation answers these coordinates, compared to
        // within 1e-9.
        walker.gps(52.52, 13.405);
        JSONObject fix = JSON.parseObject(exec(walker, "BLNativeBridge", "gpsLocation", "[]"));
        assertEquals(52.52, fix.getDoubleValue("latitude"), 1e-9);
        assertEquals(13.405, fix.getDoubleValue("longitude"), 1e-9);

        assertEquals("OK", exec(walker, "BLNativeBridge", "phoneVibrate", "[]"));
        // The vibrator service's shadow records 50 ms as the duration asked for.
        assertEquals(50, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void sceneCommandChosenOnTheDevicesPageIsSavedAndRunsOnTheDevice() throws Exception {
        BLModuleInfo switchModule = module(mPlug);
        // Gives the switch's module the first room of its family and writes it back before the
        // page opens; get(0) throws if the family has no rooms.
        switchModule.setRoomId(new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(switchModule.getFamilyId()).get(0).getRoomId());
        new BLModuleInfoDao(helper()).update(switchModule);
        AppWalker walker = openPage();
        walker.open(SceneEditActivity.class, new Intent(app(), SceneEditActivity.class)).tap("name_layout");
        type(walker, "nick_name_text", "Dusk");
        // Saving the name, adding appliances and tapping Switch, once it appears within 5 s, opens
        // the switch's parameter page in scene mode.
        walker.tap(string(R.string.str_common_save)).tap(string(R.string.str_add_scene_add_appliances)).until("Switch", 5000).tap("Switch").settle(1500);
        assertTrue(walker.page(), walker.page().contains("deviceParam.html?type=scene]"));

        assertEquals("error JSON error", exec(walker, "BLIftttBridge", "saveSceneCmds", "[]"));
        // The name " on" is joined to the device name, so the editor lists "Switch" + " on" =
        // "Switch on"; the command sets pwr to 1.
        exec(walker, "BLIftttBridge", "saveSceneCmds", "[JSON.stringify({name: ' on', cmds: [{params: ['pwr'], vals: [1]}]})]");
        assertNotNull(walker.describe(), walker.find("Switch on"));
        walker.tap(string(R.string.str_common_save)).settle(1500);
        // Tapping Dusk in the family's scene list runs the saved scene, which must leave pwr at
        // the value 1 on the device.
        walker.open(FamilySceneListActivity.class, new Intent(app(), FamilySceneListActivity.class)).tap("Dusk").settle(1000);
        assertEquals(Arrays.<Object>asList(1), BLLet.Controller.simulatedValues(mPlug.getDid(), "pwr"));
    }

    @Test
    public void pageAddsADeviceOfItsOwnToTheFamily() throws Exception {
        AppWalker walker = openPage();
        String did = "00000000000000000000a4c1385e0b27";
        String dev = "'{\"did\":\"" + did + "\",\"pid\":\"" + ProductEndpoints.PID_PLUG + "\",\"name\":\"Desk plug\",\"id\":1,\"key\":\"5e0b27a4c1386d1f\"}'";
        // Left without its closing brace and quote, so each call below appends its own ending.
        String product = "'{\"pid\":\"" + ProductEndpoints.PID_PLUG + "\",\"name\":\"Smart plug\",\"model\":\"SP2\"";
        assertEquals("{\"status\":0}", exec(walker, "BLNativeBridge", "addDeviceToNetworkInit", "[" + dev + "]"));
        assertEquals(1, BLLet.Controller.queryDeviceState(did));
        // Closed with only "}'", the product has no shortcuticon and the call is refused with
        // "error Invalid action".
        assertEquals("error Invalid action", exec(walker, "BLNativeBridge", "addDeviceToFamily", "[" + dev + ", " + product + "}']"));

        // With shortcuticon added the call opens AddModuleCommActivity; tapping Finish saves a
        // module named after the product, "Smart plug", not the device's "Desk plug", and the
        // cloud family's devinfo then holds the did.
        exec(walker, "BLNativeBridge", "addDeviceToFamily", "[" + dev + ", " + product + ",\"shortcuticon\":\"/p.png\"}']");
        assertTrue(walker.describe(), walker.current() instanceof AddModuleCommActivity);
        walker.tap("Finish").settle(1500);
        assertEquals("Smart plug", new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(did).get(0).getName());
        assertTrue(cloudFamily().getJSONArray("devinfo").toJSONString().contains(did));
    }

    @Test
    public void aDeviceDeletedFromThePageLeavesTheAppsModules() throws Exception {
        BLDeviceInfo plug = device(ProductEndpoints.PID_PLUG, "Desk plug");
        AppWalker walker = openPage();
        // Deletes a second device rather than the page's own; deleteFamilyDeviceList takes a JSON
        // object with a dids array and answers status 0.
        assertEquals("{\"status\":0}", exec(walker, "BLNativeBridge", "deleteFamilyDeviceList", "['{\"dids\":[\"" + plug.getDid() + "\"]}']"));
        assertNull(module(plug));
        assertNull(app().mBLDeviceManager.queryDeivceFromCache(plug.getDid()));
    }

    /** The page's own device deleted from the page: back on the page, its "more" has no module to open. */
    @Test
    public void moreOfAPageWhoseDeviceWasDeletedStaysOnThePage() throws Exception {
        AppWalker walker = openPage();
        // Removes the page's own device, then opens the support screen; back returns to the page
        // before the walker's icon:1 action runs.
        exec(walker, "BLNativeBridge", "deleteFamilyDeviceList", "['{\"dids\":[\"" + mPlug.getDid() + "\"]}']");
        exec(walker, "BLNativeBridge", "openSupportPage", "[]");
        walker.run("back").run("icon:1");
        assertTrue(walker.describe(), walker.current() instanceof DeviceH5Activity);
    }

    @Test
    public void loadInfoSetFromThePageIsTheModulesInTheAppAndTheCloud() throws Exception {
        AppWalker walker = openPage();
        String load = "{\"vGroups\":[{\"name\":\"Switch\",\"params\":[\"pwr\"],\"vDevice\":{\"name\":\"Desk lamp\"}}]}";
        assertEquals("error Invalid action", exec(walker, "BLNativeBridge", "setDeviceLoadInfo", "[]"));
        assertEquals("{\"status\":0}", exec(walker, "BLNativeBridge", "setDeviceLoadInfo", "['" + load + "']"));
        // The load JSON is stored exactly as given, as the module's extend in the database and as
        // extend in the cloud's module record, and getDeviceLoadInfo returns the same text.
        assertEquals(load, module(mPlug).getExtend());
        assertEquals(load, cloudModule("m" + mPlug.getDid()).getString("extend"));
        assertEquals(load, exec(walker, "BLNativeBridge", "getDeviceLoadInfo", "[]"));
    }

    @Test
    public void pageOpensTheSupportScreenAndClosesAndAPropertyPageWithoutArgumentIsRefused() throws Exception {
        AppWalker walker = openPage();
        exec(walker, "BLNativeBridge", "openSupportPage", "[]");
        assertTrue(walker.describe(), walker.current() instanceof ContactServiceActivity);
        assertTrue(walker.run("back").describe(), walker.current() instanceof DeviceH5Activity);
        assertEquals("error Invalid action", exec(walker, "BLNativeBridge", "openDevicePropertyPage", "[]"));
        exec(walker, "BLNativeBridge", "closeWebView", "[]");
        // Passes whether the page was already replaced in front or is still current but finishing.
        assertTrue(walker.describe(), !(walker.current() instanceof DeviceH5Activity) || walker.current().isFinishing());
    }

    @Test
    public void aPageOfTheProductsUiThatThePageOpensIsTheOneShown() throws Exception {
        AppWalker walker = openPage();
        // A relative url with platform 'app' is looked up in the product's language folder; the
        // callback gets the file's text, a script starting var strings with the switch's pid.
        String shown = exec(walker, "BLNativeBridge", "openUrl", "[{url: 'strings.js', platform: 'app'}]");
        assertTrue(walker.describe(), shown.startsWith("var strings = {\"pid\":\"" + ProductEndpoints.PID_SWITCH));
        assertEquals("file:///" + BLStorageUtils.languageFolder(ProductEndpoints.PID_SWITCH) + "/strings.js",
                shadowOf((SystemWebView) walker.find("cordovaWebView")).getLastLoadedUrl());
    }

    @Test
    public void pageOfAProductWithoutResourcesIsLeftWithAMessage() throws Exception {
        // A device of another product id; opening its page must end in the downing_res_fail toast
        // and the page closing or closed.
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
        // The server license preference is written before the shop screen opens; the shop URL
        // constant asserted below depends on it.
        BLPreferencesUtils.putString(app(), "APP_SERVER_LICENSE", "another-server");
        AppWalker walker = open(BroadlinkShopWebActivity.class, new Intent());
        assertEquals(BLApiUrls.BROADLINK_SHOP_AMAZON, shadowOf((SystemWebView) walker.find("cordovaWebView")).getLastLoadedUrl());
        assertNotNull(walker.describe(), walker.find(string(R.string.common_me_sale_promotion_guide_content)));
    }

    @Test
    public void pageReadsTheAccountFamilyAndDevicesAndAnArgumentThatIsNoJsonIsRefused() throws Exception {
        AppWalker walker = openPage();
        assertEquals("13800000113", JSON.parseObject(exec(walker, "BLNativeBridge", "getUserInfo", "[]")).getString("userName"));
        assertEquals("Home", JSON.parseObject(exec(walker, "BLNativeBridge", "getFamilyInfo", "[]")).getString("familyName"));
        String list = exec(walker, "BLNativeBridge", "getDeviceList", "[]");
        // The device list must hold the device's did directly followed by its mac.
        assertTrue(list, list.contains("\"did\":\"" + mPlug.getDid() + "\",\"mac\":\"" + mPlug.getMac() + "\""));
        // A string argument that is not JSON gets "error JSON error".
        assertEquals("error JSON error", exec(walker, "BLNativeBridge", "getGetwaySubDeviceList", "['not json']"));
    }
}
