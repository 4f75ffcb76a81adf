package cn.com.broadlink.econtrol.plus.activity.sp;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the plug tests share: a fresh cloud and device network, a signed-in user with a family, and
 * a simulated plug the app knows (its profile fetched, in the family, with a module for it).
 */
final class SpTestSupport {

    static BLFamilyInfo sFamily;

    /** A room of the family (the first one the cloud made with it). */
    static String sRoomId;

    /** The plug last brought up, as the network sees it. */
    static BLDNADevice sLastDevice;

    private SpTestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A fresh cloud and device network, a user signed in, and a family of theirs. */
    static void start() {
        TestSession.fresh();
        String account = "plug@example.com";
        TestSession.register(account, "plug", "male");
        TestSession.signIn(account);
        sFamily = TestSession.family("Home");
        sRoomId = TestSession.firstRoomId();
    }

    /** A simulated plug of the product on the network, known to the app, its profile fetched. */
    static BLDeviceInfo plug(String pid, String name) {
        BLDNADevice dev = BLLet.Controller.addSimulatedDevice(pid, name);
        sLastDevice = dev;
        BLSDKUtils.getInstance(app()).downLoadDevUiScriptSync(pid);
        app().mBLDeviceManager.insterDevice(dev, sRoomId, sFamily.getFamilyId());
        return app().mBLDeviceManager.queryDeivceFromCache(dev.getDid());
    }

    /** The module of the plug, in the app's database and in the family the cloud keeps. */
    static BLModuleInfo module(BLDeviceInfo plug, String name) throws Exception {
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId("m" + plug.getDid().substring(plug.getDid().length() - 6));
        module.setFamilyId(sFamily.getFamilyId());
        module.setDid(plug.getDid());
        module.setName(name);
        module.setType(1);
        module.setRoomId(sRoomId);
        module.setIconPath("/appliance/lamp.png");
        new BLModuleInfoDao(helper()).createOrUpdate(module);
        JSONObject cloudModule = new JSONObject();
        cloudModule.put("moduleid", module.getModuleId());
        cloudModule.put("name", name);
        cloudModule.put("icon", module.getIconPath());
        cloudModule.put("roomid", sRoomId);
        JSONObject family = CloudState.<JSONObject>table("families").get(sFamily.getFamilyId());
        if (family.getJSONArray("moduleinfo") == null) {
            family.put("moduleinfo", new JSONArray());
        }
        family.getJSONArray("moduleinfo").add(cloudModule);
        return module;
    }

    /**
     * The plug screen, as the module screen opens it. The stand-in always offers a newer firmware: its
     * prompt takes the taps until back closes it, as a user does.
     */
    static AppWalker open(BLDeviceInfo plug, BLModuleInfo module) {
        Intent intent = new Intent(app(), SpMainActivity.class);
        intent.putExtra("INTENT_DEVICE", plug);
        intent.putExtra("INTENT_MODEL", module);
        AppWalker walker = new AppWalker().open(SpMainActivity.class, intent).until(app().getString(R.string.str_new_fw_update_hint), 20000);
        ShadowDialog.getLatestDialog().onBackPressed();
        return walker.settle(300);
    }

    /** Taps as a person would, not within the half second the app's click guard ignores. */
    static void tap(AppWalker walker, String name) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        walker.tap(name);
    }

    static String text(AppWalker walker, String name) {
        return ((TextView) walker.find(name)).getText().toString();
    }

    /** Waits until the condition holds (background work and the main looper running), at most ms. */
    static boolean until(AppWalker walker, long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            walker.settle(100);
            // The main clock moves on too, so delayed steps (a page loading 700 ms after it settles) run.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
        }
        return false;
    }
}
