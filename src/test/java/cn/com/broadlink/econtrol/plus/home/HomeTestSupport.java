package cn.com.broadlink.econtrol.plus.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.NinePointLineView;

/** What the home tests share: a fresh cloud, a signed-in user, families and module cards, drawing patterns. */
final class HomeTestSupport {

    private HomeTestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A fresh cloud and SDK, and a user registered and signed in as the login screen leaves the app. */
    static BLLoginResult signedIn(String account) {
        CloudServer.start();
        CloudServer.reset();
        app().initEControlSDK();
        HomePageActivity.mBlFamilyInfo = null;
        TestSession.register(account, "Ann", "female");
        return TestSession.signIn(account);
    }

    /** A family made in the cloud and the database by the app's family manager. */
    static BLFamilyInfo family(String name) {
        String familyId = app().mBLFamilyManager.createDefaultFamilyInfo(helper(), name);
        if (familyId == null) {
            // seen now and then when work of the previous test still runs: try once more
            System.out.println("family not created: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            familyId = app().mBLFamilyManager.createDefaultFamilyInfo(helper(), name);
        }
        BLFamilyInfo family = app().mBLFamilyManager.queryFamilyInfo(familyId);
        family.setLocation("{\"country\":\"China\",\"province\":\"Zhejiang\",\"city\":\"Hangzhou\"}");
        app().mBLFamilyManager.updateFamilyInfo(helper(), family);
        return family;
    }

    /** The start, up to the home page with its family shown (the family is switched to 0.1 s after). */
    static AppWalker home() {
        AppWalker walker = launch();
        await(300, 1);
        return walker.settle(300);
    }

    static BLRoomInfo room(BLFamilyInfo family, String name) throws Exception {
        for (BLRoomInfo room : new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId())) {
            if (room.getName().equals(name)) {
                return room;
            }
        }
        throw new AssertionError("no room " + name);
    }

    /** A module card kept in the database, in a room of the family. */
    static BLModuleInfo module(BLFamilyInfo family, BLRoomInfo room, String name, int type) throws Exception {
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId(family.getFamilyId() + "-" + name);
        module.setFamilyId(family.getFamilyId());
        module.setRoomId(room.getRoomId());
        module.setName(name);
        module.setType(type);
        new BLModuleInfoDao(helper()).createOrUpdate(module);
        return module;
    }

    /** A device of the SDK kept in the database as one of the family's, in a room. */
    static BLDeviceInfo familyDevice(BLFamilyInfo family, BLRoomInfo room, BLDNADevice dev) throws Exception {
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid(dev.getDid());
        device.setPid(dev.getPid());
        device.setName(dev.getName());
        device.setMac(dev.getMac());
        device.setKey(dev.getKey());
        device.setTerminalId(dev.getId());
        device.setDeviceType(dev.getType());
        new BLDeviceInfoDao(helper()).createOrUpdate(device);
        FamilyDeviceRelation relation = new FamilyDeviceRelation();
        relation.setFamilyId(family.getFamilyId());
        relation.setRoomId(room.getRoomId());
        relation.setDeviceInfo(device);
        new FamilyDeviceRelationDao(helper()).create(relation);
        return device;
    }

    /** Launches the app from its launcher activity and lets it reach its first real screen. */
    static AppWalker launch() {
        AppWalker walker = new AppWalker().grantAll().launch();
        if (walker.find("btn_got_it") != null) {
            walker.tap("btn_got_it");
        }
        return walker.settle(3000);
    }

    /** Draws a pattern on the pad through the points given (indices 0-8), as a finger would. */
    static void draw(NinePointLineView pad, int... points) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.pointX(points[0]), pad.pointY(points[0]), 0));
        for (int i = 1; i < points.length; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, pad.pointX(points[i]), pad.pointY(points[i]), 0));
        }
        int last = points[points.length - 1];
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length * 10, MotionEvent.ACTION_UP, pad.pointX(last), pad.pointY(last), 0));
    }

    /** Runs what is due, then moves the main clock on, so that delayed steps (a toast closing) run too. */
    static void await(long ms, long clockSeconds) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper(clockSeconds, TimeUnit.SECONDS);
    }

    /** A person's pause between two taps: the app ignores a second tap within 0.5 s. */
    static AppWalker pause(AppWalker walker) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return walker.settle(50);
    }

    static List<BLModuleInfo> modules(BLFamilyInfo family, BLRoomInfo room) throws Exception {
        return new BLModuleInfoDao(helper()).queryHomeShowModuleList(family.getFamilyId(), room.getRoomId());
    }

    /** Hands the result a finished screen set back to the screen that opened it for a result. */
    static void deliverResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String string(int id, Object... args) {
        return app().getString(id, args);
    }

    /** A view of the current screen by its id name, shown or not. */
    static View view(AppWalker walker, String name) {
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        View view = walker.current().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + walker.describe());
        }
        return view;
    }

    static View find(AppWalker walker, String name) {
        View view = walker.find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + walker.describe());
        }
        return view;
    }
}
