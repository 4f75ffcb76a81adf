package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cloud.Ms1Endpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.Ms1Device;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the music box tests share: a fresh cloud and device network, a signed-in user with a
 * family, and a simulated music box the app knows (profile fetched, in a room, with a module).
 */
final class Ms1TestSupport {

    static BLFamilyInfo sFamily;

    static String sRoomId;

    private Ms1TestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    static void start() throws Exception {
        TestSession.fresh(Ms1Endpoints::addProduct);
        String account = "music@example.com";
        TestSession.register(account, "music", "male");
        TestSession.signIn(account);
        sFamily = TestSession.family("Home");
        sRoomId = new BLRoomInfoDao(helper()).queryForAll().get(0).getRoomId();
    }

    /** A music box on the network, known to the app (in the first room, with a module). */
    static BLDeviceInfo musicBox(String name) throws Exception {
        BLDNADevice dev = BLLet.Controller.addSimulatedDevice(Ms1Device.MS1_PID, name);
        BLSDKUtils.getInstance(app()).downLoadDevUiScriptSync(Ms1Device.MS1_PID);
        app().mBLDeviceManager.insterDevice(dev, sRoomId, sFamily.getFamilyId());
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId("m" + dev.getDid().substring(dev.getDid().length() - 6));
        module.setFamilyId(sFamily.getFamilyId());
        module.setDid(dev.getDid());
        module.setName(name);
        module.setType(1);
        module.setRoomId(sRoomId);
        new BLModuleInfoDao(helper()).createOrUpdate(module);
        return app().mBLDeviceManager.queryDeivceFromCache(dev.getDid());
    }

    /** A screen of the music box, opened with the extras its callers give it. */
    static AppWalker open(Class<? extends android.app.Activity> screen, BLDeviceInfo box, Intent extras) {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(app(), screen);
        intent.putExtra("INTENT_DEVICE", box);
        intent.putExtra("INTENT_ID", box.getDid());
        if (!intent.hasExtra("INTENT_BIND_LIST")) {
            intent.putExtra("INTENT_BIND_LIST", new M1BindSourceResult());
        }
        if (!intent.hasExtra("INTENT_DATA")) {
            intent.putExtra("INTENT_DATA", new M1QueryDeviceInfoResult());
        }
        return new AppWalker().grantAll().open(screen, intent);
    }

    /** Taps as a person would, not within the half second the app's click guard ignores. */
    static void tap(AppWalker walker, String name) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        walker.tap(name);
    }

    /**
     * Taps a view that closes the screen with a result, waits for it to close, and hands the
     * result (for the request code the screen below asked with) to that screen, as Android does.
     */
    static void tapForResult(final AppWalker walker, String name, int requestCode) throws Exception {
        final android.app.Activity child = walker.current();
        tap(walker, name);
        until(walker, 3000, () -> walker.current() != child);
        android.app.Activity parent = walker.current();
        java.lang.reflect.Method deliver = android.app.Activity.class.getDeclaredMethod("onActivityResult",
                int.class, int.class, Intent.class);
        deliver.setAccessible(true);
        deliver.invoke(parent, requestCode, org.robolectric.Shadows.shadowOf(child).getResultCode(),
                org.robolectric.Shadows.shadowOf(child).getResultIntent());
        walker.settle(300);
    }

    static String text(AppWalker walker, String name) {
        return ((TextView) walker.find(name)).getText().toString();
    }

    static boolean until(AppWalker walker, long ms, Callable<Boolean> condition) throws Exception {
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
