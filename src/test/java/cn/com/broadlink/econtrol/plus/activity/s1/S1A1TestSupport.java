package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the security kit and air sensor tests share: a fresh cloud and device network, a signed-in
 * user with a family, and simulated hubs and air sensors the app knows.
 */
public final class S1A1TestSupport {

    public static final String S1_PID = "00000000000000000000000022270000";

    public static final String A1_PID = "00000000000000000000000014270000";

    /** The bar code of a door sensor (vendor 1, product 0x31, device 0xa1) and of a motion sensor. */
    public static final String DOOR_CODE = "BL010131000000A1";

    public static final String MOTION_CODE = "BL010121000000B2";

    public static BLFamilyInfo sFamily;

    public static String sRoomId;

    private S1A1TestSupport() {
    }

    public static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    public static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A fresh cloud and device network, a user signed in, and a family of theirs. */
    public static void start() {
        TestSession.fresh();
        String account = "guard@example.com";
        TestSession.register(account, "guard", "male");
        TestSession.signIn(account);
        sFamily = TestSession.family("Home");
        sRoomId = TestSession.firstRoomId();
    }

    /** A simulated device of the product on the network, known to the app. */
    public static BLDeviceInfo device(String pid, String name) {
        BLDNADevice dev = BLLet.Controller.addSimulatedDevice(pid, name);
        app().mBLDeviceManager.insterDevice(dev, sRoomId, sFamily.getFamilyId());
        return app().mBLDeviceManager.queryDeivceFromCache(dev.getDid());
    }

    /** A module of the device in the app's database. */
    public static void module(BLDeviceInfo device, String name) throws Exception {
        cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo module = new cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo();
        module.setModuleId("m" + device.getDid().substring(device.getDid().length() - 6));
        module.setFamilyId(sFamily.getFamilyId());
        module.setDid(device.getDid());
        module.setName(name);
        module.setType(1);
        module.setRoomId(sRoomId);
        new cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao(helper()).createOrUpdate(module);
    }

    /** Pairs the sensor of the bar code with the hub, as the add screens do; returns it as the hub lists it. */
    public static S1SensorInfo pair(BLDeviceInfo hub, String code, int protect) throws Exception {
        cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit unit = new cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit(app());
        cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo cloud =
                unit.downloadSensorInfo(cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit.splitQrcodeInfo(code)).getList().get(0);
        S1SensorInfo info = new S1SensorInfo();
        info.setDevice_id(Long.parseLong(cloud.getDevice_id()));
        info.setVendor_id(Long.parseLong(cloud.getVendor_id()));
        info.setProduct_id(Long.parseLong(cloud.getProduct_id()));
        info.setName(cloud.getProduct_name().getBytes("utf-8"));
        info.setProtect(protect);
        ArrayList<cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo> subs = new ArrayList<>();
        for (cn.com.broadlink.econtrol.plus.http.data.S1CloudSubSensorInfo c : cloud.getSensor()) {
            cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo s = new cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo();
            s.setMaster(Integer.parseInt(c.getMaster()));
            s.setAlarm(Integer.parseInt(c.getS1_alarm()));
            s.setAlarm_tread(Integer.parseInt(c.getS1_alarm_trend()));
            s.setAlarm_value(Integer.parseInt(c.getS1_alarm_value()));
            s.setDelay(Integer.parseInt(c.getS1_delay()));
            subs.add(s);
        }
        info.setSub(subs);
        info.setAlarm(Integer.parseInt(cloud.getSensor().get(0).getProtect_set()));
        byte[] answer = BLLet.Controller.dnaPassthrough(hub.getDid(), null, BLNetWorkDataParser.getInstace().s1AddNewSensor(info)).getData();
        for (S1SensorInfo s : BLNetWorkDataParser.getInstace().s1ParseSensorList(answer)) {
            if (s.getDevice_id() == info.getDevice_id()) {
                return s;
            }
        }
        throw new AssertionError("not paired");
    }

    /** The hub's sensors, as the hub lists them. */
    public static ArrayList<S1SensorInfo> sensors(BLDeviceInfo hub) {
        return BLNetWorkDataParser.getInstace().s1ParseSensorList(
                BLLet.Controller.dnaPassthrough(hub.getDid(), null, BLNetWorkDataParser.getInstace().s1GetSensorList()).getData());
    }

    public static <T extends android.app.Activity> AppWalker open(Class<T> type, Intent intent) {
        return new AppWalker().open(type, intent);
    }

    /** Taps as a person would, not within the half second the app's click guard ignores. */
    public static void tap(AppWalker walker, String name) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        walker.tap(name);
    }

    public static String text(AppWalker walker, String name) {
        android.view.View v = walker.find(name);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Hands the result of the screen on top (finishing now) to the screen below, as Android does
     * for a screen started for a result.
     */
    public static void deliverResult(android.app.Activity parent, android.app.Activity child) {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(child);
        org.robolectric.Shadows.shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Waits on the main looper and background work only, not opening the screens started meanwhile. */
    public static boolean idleUntil(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the condition holds (background work and the main looper running), at most ms. */
    public static boolean until(AppWalker walker, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            walker.settle(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
        }
        return false;
    }
}
