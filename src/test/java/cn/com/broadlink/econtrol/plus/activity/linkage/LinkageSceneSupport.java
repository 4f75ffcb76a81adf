package cn.com.broadlink.econtrol.plus.activity.linkage;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import cloud.LinkageEndpoints;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddModuleSpActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceInfo;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the linkage and scene tests share: a fresh cloud and SDK, a signed-in user with a family,
 * smart plugs of the device stand-in (profile and UI texts saved as a download leaves them) added
 * as modules through the app's add-module screen, and the family's devices loaded as the home page
 * loads them.
 */
public final class LinkageSceneSupport {

    public static final String SP_PID = "00000000000000000000000011270000";

    /** A smart plug: a power switch (0, 1) that serves as trigger, condition and action. */
    static final String SP_PROFILE = "{\"srvs\":[\"1.1.1\"],\"issubdev\":0,\"wificonfigtype\":1,"
            + "\"suids\":[{\"suid\":\"00\",\"intfs\":{\"pwr\":[{\"idx\":1,\"ifttt\":3,\"act\":3,\"in\":[1,0,1]}]}}]}";

    static final String SP_STRINGS = "var strings = {\"intfs\":{\"pwr\":{\"name\":\"Power\",\"values\":{\"0\":\"off\",\"1\":\"on\"}}}};";

    private LinkageSceneSupport() {
    }

    public static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    public static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A fresh cloud and SDK, a user signed in as the login screen leaves the app, and a family "Home". */
    public static BLFamilyInfo start(String account) throws Exception {
        return TestSession.start(account, LinkageEndpoints::addProfiles);
    }

    public static BLRoomInfo room(BLFamilyInfo family, String name) throws Exception {
        for (BLRoomInfo room : new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId())) {
            if (room.getName().equals(name)) {
                return room;
            }
        }
        throw new AssertionError("no room " + name);
    }

    /** A plug brought up on the network, with its product's profile and UI texts downloaded. */
    public static BLDNADevice plug(String name) throws Exception {
        TestSession.write(BLLet.Controller.queryScriptPath(SP_PID), "-- script of product " + SP_PID + "\n-- profile: " + SP_PROFILE + "\n");
        TestSession.write(BLStorageUtils.languageFolder(SP_PID) + File.separator + "strings.js", SP_STRINGS);
        return BLLet.Controller.addSimulatedDevice(SP_PID, name);
    }

    /** Adds the plug's module (a lamp on it) through the add-module screen: name typed, save tapped. */
    public static BLModuleInfo addPlugModule(BLDNADevice plug, BLRoomInfo room, String name) throws Exception {
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        ApplianceInfo lamp = new ApplianceInfo();
        lamp.setName("Lamp");
        ApplianceActionInfo action = new ApplianceActionInfo();
        action.setName("Switch");
        lamp.getActions().add(action);
        Intent intent = new Intent(app(), AddModuleSpActivity.class);
        intent.putExtra("INTENT_ACTION", lamp);
        intent.putExtra("INTENT_DEVICE", plug);
        intent.putExtra("INTENT_ROOM", room);
        ActivityController<AddModuleSpActivity> screen = Robolectric.buildActivity(AddModuleSpActivity.class, intent).setup();
        ((InputTextView) screen.get().findViewById(R.id.module_name_view)).getEditText().setText(name);
        View save = TestSession.findText(screen.get().getWindow().getDecorView(), app().getString(R.string.str_common_save));
        while (!save.hasOnClickListeners() && save.getParent() instanceof View) {
            save = (View) save.getParent();
        }
        save.performClick();
        BLModuleInfo module = null;
        for (int i = 0; i < 500 && module == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
            module = moduleNamed(familyId, name);
        }
        assertNotNull("module " + name + " not saved", module);
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the home page it opens is left unopened
        }
        screen.pause().stop().destroy();
        HomePageActivity.mBlFamilyInfo = app().mBLFamilyManager.queryFamilyInfo(familyId);
        return module;
    }

    /** Loads the family's devices as the home page does when it shows the family. */
    public static void loadDevices() {
        app().mBLDeviceManager.switchFamily(HomePageActivity.mBlFamilyInfo.getFamilyId());
    }

    public static BLModuleInfo moduleNamed(String familyId, String name) throws Exception {
        for (BLModuleInfo module : new BLModuleInfoDao(helper()).queryFamilyAllModuleList(familyId)) {
            if (name.equals(module.getName())) {
                return module;
            }
        }
        return null;
    }

    public static String string(int id, Object... args) {
        return app().getString(id, args);
    }
}
