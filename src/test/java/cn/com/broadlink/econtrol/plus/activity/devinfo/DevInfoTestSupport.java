package cn.com.broadlink.econtrol.plus.activity.devinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the device-info, firmware, H5, virtual device and image library tests share: a fresh cloud
 * and SDK, a signed-in user with a family "Home", devices of the SDK's stand-in given to the app
 * (its device list) with a module each, and a walker that hands a closed screen's result back.
 */
final class DevInfoTestSupport {

    static final String SP_PID = "00000000000000000000000011270000";

    static final String SP_PROFILE = "{\"srvs\":[\"1.1.1\"],\"issubdev\":0,\"wificonfigtype\":1,"
            + "\"suids\":[{\"suid\":\"00\",\"intfs\":{\"pwr\":[{\"idx\":1,\"ifttt\":1,\"act\":3,\"in\":[1,0,1]}]}}]}";

    private DevInfoTestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A fresh cloud and SDK, a user signed in as the login screen leaves the app, and a family "Home". */
    static BLFamilyInfo start(String account) throws Exception {
        CloudServer.start();
        CloudServer.reset();
        BLLet.Controller.resetSimulation();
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

    /**
     * A device of the SDK's stand-in brought up and given to the app (as adding it does), with a
     * module of its own in the family's database.
     */
    static BLDeviceInfo device(String pid, String name) throws Exception {
        if (SP_PID.equals(pid)) {
            write(BLLet.Controller.queryScriptPath(SP_PID), "-- script of product " + SP_PID + "\n-- profile: " + SP_PROFILE + "\n");
        }
        BLDNADevice dna = BLLet.Controller.addSimulatedDevice(pid, name);
        app().mBLDeviceManager.insterDevice(dna, null, HomePageActivity.mBlFamilyInfo.getFamilyId());
        BLDeviceInfo device = app().mBLDeviceManager.queryDeivceFromCache(dna.getDid());
        assertNotNull("device not in the app's list", device);
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId("m" + dna.getDid());
        module.setFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId());
        module.setDid(dna.getDid());
        module.setName(name);
        module.setType(1);
        module.setIconPath("icon_" + name + ".png");
        new BLModuleInfoDao(helper()).createOrUpdate(module);
        com.alibaba.fastjson.JSONObject cloudModule = new com.alibaba.fastjson.JSONObject();
        cloudModule.put("moduleid", module.getModuleId());
        cloudModule.put("name", name);
        cloudModule.put("icon", module.getIconPath());
        cloudFamily().getJSONArray("moduleinfo").add(cloudModule);
        return device;
    }

    /** The current family as the cloud keeps it. */
    static com.alibaba.fastjson.JSONObject cloudFamily() {
        return CloudState.<com.alibaba.fastjson.JSONObject>table("families").get(HomePageActivity.mBlFamilyInfo.getFamilyId());
    }

    /** A module of the current family as the cloud keeps it. */
    static com.alibaba.fastjson.JSONObject cloudModule(String moduleId) {
        for (Object o : cloudFamily().getJSONArray("moduleinfo")) {
            if (moduleId.equals(((com.alibaba.fastjson.JSONObject) o).getString("moduleid"))) {
                return (com.alibaba.fastjson.JSONObject) o;
            }
        }
        return null;
    }

    static BLModuleInfo module(BLDeviceInfo device) throws Exception {
        return new BLModuleInfoDao(helper()).queryForId("m" + device.getDid());
    }

    static void write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String uiFolder(String pid) {
        return BLStorageUtils.getH5Folder(pid);
    }

    static AppWalker open(Class<? extends Activity> screen, Intent intent) {
        intent.setClass(app(), screen);
        return new ResultWalker().open((Class) screen, intent).settle(500);
    }

    /** Lets background work run for about ms milliseconds, then moves the main clock on 2 s. */
    static void await(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Settles until the text of a view is the one expected (or about ms milliseconds pass). */
    static String waitText(AppWalker walker, String name, String expected, long ms) {
        long end = System.currentTimeMillis() + ms;
        String text = null;
        while (System.currentTimeMillis() < end) {
            walker.settle(100);
            View view = walker.find(name);
            text = view == null ? null : ((TextView) view).getText().toString();
            if (expected.equals(text)) {
                break;
            }
        }
        return text;
    }

    static String text(AppWalker walker, String name) {
        View view = walker.find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + walker.describe());
        }
        return ((TextView) view).getText().toString();
    }

    static void type(AppWalker walker, String name, String text) {
        View view = walker.find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + walker.describe());
        }
        EditText edit = view instanceof InputTextView ? ((InputTextView) view).getEditText() : (EditText) view;
        edit.setText(text);
        walker.settle(50);
    }

    /** A person's pause between two taps: the app ignores a second tap within 0.5 s. */
    static AppWalker pause(AppWalker walker) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return walker.settle(50);
    }

    static String string(int id) {
        return app().getString(id);
    }

    /** AppWalker that also hands a closed screen's result to the screen that opened it for a result. */
    static class ResultWalker extends AppWalker {

        private static boolean startedForResult(Activity screen, Intent intent) {
            org.robolectric.shadows.ShadowActivity.IntentForResult started;
            while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
                if (started.intent.filterEquals(intent)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public AppWalker settle(long ms) {
            Activity top = current();
            super.settle(ms);
            while (top != null && current() != null && top != current() && top.isFinishing()) {
                Activity below = current();
                if (!startedForResult(below, top.getIntent())) {
                    break;
                }
                shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                top = below;
                super.settle(50);
            }
            return this;
        }
    }
}
