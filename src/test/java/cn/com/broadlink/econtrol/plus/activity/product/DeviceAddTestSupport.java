package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import java.util.ArrayList;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import org.robolectric.Robolectric;

/**
 * What the device-add tests share: a fresh cloud (its product catalogue included) and SDK, a
 * signed-in user with a family "Home", and the phone on a Wi-Fi network.
 */
final class DeviceAddTestSupport {

    private DeviceAddTestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    static BLFamilyInfo start(String account) throws Exception {
        CloudServer.start();
        CloudServer.reset();
        cloud.ProductEndpoints.seed();
        BLLet.Controller.resetSimulation();
        // A fresh phone has heard no device yet: an earlier test's device, gone with the simulation,
        // would otherwise still count as newly configured for 15 s.
        BLDeviceManager.mLocalDeviceList.clear();
        app().initEControlSDK();
        HomePageActivity.mBlFamilyInfo = null;
        assertEquals(0, BLAccount.sendRegVCode(account, "+86").getError());
        BLRegistParam param = new BLRegistParam();
        param.setCode(CloudState.<String>table("vcodes").get("register:" + account));
        param.setCountrycode("+86");
        param.setNickname(account);
        param.setPhoneOrEmail(account);
        param.setPassword("secret1");
        param.setSex("male");
        assertEquals(0, BLAccount.regist(param, null).getError());
        BLLoginResult r = BLAccount.login(account, "secret1");
        assertEquals(0, r.getError());
        AppContents.getUserInfo().login(r.getUserid(), account, "secret1", r.getNickname(), r.getIconpath(), r.getSex(),
                r.getBirthday(), r.getLoginsession(), r.getPwdflag(), r.getCountrycode());
        app().mBLFamilyManager.init(helper(), r.getUserid());
        String familyId = app().mBLFamilyManager.createDefaultFamilyInfo(helper(), "Home");
        BLFamilyInfo family = app().mBLFamilyManager.queryFamilyInfo(familyId);
        HomePageActivity.mBlFamilyInfo = family;
        return family;
    }

    /** The phone joined to a Wi-Fi network (location on, as Wi-Fi names need it). */
    static void wifi(String ssid) {
        Context app = app();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101a8c0;
        shadowOf(wm).setDhcpInfo(dhcp);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Runs the main looper and background work for about ms, without opening the screens started. */
    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the walker go on until the screen of type is on top (at most ms). */
    static void waitFor(AppWalker walker, Class<?> type, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!type.isInstance(walker.current()) && System.currentTimeMillis() < end) {
            walker.settle(200);
        }
        assertTrue(walker.describe(), type.isInstance(walker.current()));
    }

    /** The screen the app started last (not yet opened). */
    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** A device put in the family as the app's add-module screen does it (first room). */
    static void addToFamily(BLDNADevice device) throws Exception {
        ProductInfoResult.ProductDninfo product = BLProductManager.getInstance().queryProducInfo(app(), device.getPid()).getProductinfo();
        assertTrue(app().mBLSDKUtils.downLoadDevUiScriptSync(device.getPid()));
        Intent intent = new Intent(app(), AddModuleCommActivity.class);
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_MODEL", product);
        AddModuleCommActivity screen = Robolectric.buildActivity(AddModuleCommActivity.class, intent).setup().get();
        screen.findViewById(R.id.done_btn).performClick();
        idle(1000);
        while (nextStarted() != null) {
            // the screens that follow are not part of this
        }
    }

    /** Taps the shown view with this text on a screen, as a finger would (list rows through their list). */
    static void tapText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (!view.isShown()) {
                continue;
            }
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView && !child.hasOnClickListeners()) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            view.performClick();
            return;
        }
        throw new AssertionError("no '" + text + "' shown");
    }

    static List<BLModuleInfo> modules(BLFamilyInfo family) throws Exception {
        return new BLModuleInfoDao(helper()).queryFamilyAllModuleList(family.getFamilyId());
    }
}
