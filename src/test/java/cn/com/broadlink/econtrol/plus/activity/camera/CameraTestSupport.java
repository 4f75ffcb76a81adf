package cn.com.broadlink.econtrol.plus.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.videogo.openapi.EZOpenSDK;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import cloud.CameraEndpoints;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the camera tests share: a fresh cloud and SDK, a signed-in user with a family, the phone on
 * Wi-Fi, and cameras put into the camera platform stand-in.
 */
final class CameraTestSupport {

    /** A camera the maker builds in (its serial comes from passthrough). */
    static final String DNA_CAMERA_PID = "00000000000000000000000021270000";

    /** A camera of the camera maker added as a virtual device (its serial is in the extend). */
    static final String EZ_CAMERA_PID = "0000000000000000000000008d270000";

    private CameraTestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A fresh cloud and SDK, a user signed in as the login screen leaves the app, and a family "Home". */
    static BLFamilyInfo start(String account) throws Exception {
        TestSession.fresh();
        EZOpenSDK.getInstance().logout();
        AppContents.getSettingInfo().setHikLogin(false);
        BLCameraInfo.deviceInfo = null;
        TestSession.signUp(account);
        TestSession.family("Home");
        wifi();
        return HomePageActivity.mBlFamilyInfo;
    }

    /** The phone on Wi-Fi. */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * A camera of the camera maker, online, added to the family's camera account the way the app
     * adds one (token, then add), and the app's device record of it.
     */
    static BLDeviceInfo addedEzCamera(String serial, String code, String name, boolean encrypt) {
        CameraEndpoints.addCamera(serial, code, name, true, encrypt);
        assertEquals(0, CameraAccessTokenHelper.getInstance().getAccessTokenSync(app()).getError());
        assertEquals(0, CameraAccessTokenHelper.getInstance().addDevSync(app(), serial, code).getError());
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid("0000000000000000000000" + serial.toLowerCase());
        device.setMac(serial);
        device.setPid(EZ_CAMERA_PID);
        device.setName(name);
        device.setExtend("{\"ezCameraSn\":\"" + serial + "\",\"protocol\":8}");
        return device;
    }

    /** A camera the maker builds in, on the network and in the SDK's list; its serial is its mac. */
    static BLDeviceInfo dnaCamera(String name) {
        BLDNADevice dna = BLLet.Controller.addSimulatedDevice(DNA_CAMERA_PID, name);
        BLLet.Controller.addDevice(dna);
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid(dna.getDid());
        device.setMac(dna.getMac());
        device.setPid(DNA_CAMERA_PID);
        device.setName(name);
        return device;
    }

    static String serialOf(BLDeviceInfo dnaCamera) {
        return dnaCamera.getMac().replace(":", "");
    }

    /** Lets the clock run on a second, so a next tap is not taken for a double tap. */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Runs the main looper (and lets worker threads go on) until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }
}
