package cn.com.broadlink.econtrol.plus.activity.module;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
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
 * What the module tests share: a fresh cloud and SDK, a signed-in user with a family, a smart plug
 * of the SDK's device stand-in (with its product profile and UI strings saved as a download would
 * leave them), and the plug's module added through the app's add-module screen.
 */
final class ModuleTestSupport {

    static final String SP_PID = "00000000000000000000000011270000";

    /** A smart plug: service "1.1.1" (category "1.1"), a power switch with values 0 and 1. */
    static final String SP_PROFILE = "{\"srvs\":[\"1.1.1\"],\"issubdev\":0,\"wificonfigtype\":1,"
            + "\"suids\":[{\"suid\":\"00\",\"intfs\":{\"pwr\":[{\"idx\":1,\"ifttt\":1,\"act\":3,\"in\":[1,0,1]}],"
            + "\"power\":[{\"idx\":1,\"ifttt\":1,\"act\":1,\"in\":[2,0,3000,1,10]}]}}]}";

    static final String SP_STRINGS = "var strings = {\"intfs\":{\"pwr\":{\"name\":\"Power\",\"values\":{\"0\":\"off\",\"1\":\"on\"}},"
            + "\"power\":{\"name\":\"Load\"}}};";

    private ModuleTestSupport() {
    }

    static BLRoomInfo room(BLFamilyInfo family, String name) throws Exception {
        for (BLRoomInfo room : new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId())) {
            if (room.getName().equals(name)) {
                return room;
            }
        }
        throw new AssertionError("no room " + name);
    }

    /** A plug brought up on the network, with its product's profile and UI strings downloaded. */
    static BLDNADevice plug(String name) throws Exception {
        write(BLLet.Controller.queryScriptPath(SP_PID), "-- script of product " + SP_PID + "\n-- profile: " + SP_PROFILE + "\n");
        write(BLStorageUtils.languageFolder(SP_PID) + File.separator + "strings.js", SP_STRINGS);
        return BLLet.Controller.addSimulatedDevice(SP_PID, name);
    }

    /** The appliance a plug is joined to, as the cloud's appliance list gives it: power and timer actions. */
    static ApplianceInfo lamp() {
        ApplianceInfo appliance = new ApplianceInfo();
        appliance.setName("Lamp");
        appliance.setIcon("lamp.png");
        appliance.setOpenicon("lamp_on.png");
        appliance.setCloseicon("lamp_off.png");
        String[] names = {"Switch", "Timer", "Delay"};
        int[] types = {0, 2, 3};
        for (int i = 0; i < names.length; i++) {
            ApplianceActionInfo action = new ApplianceActionInfo();
            action.setName(names[i]);
            action.setType(types[i]);
            action.setOrder(i);
            appliance.getActions().add(action);
        }
        return appliance;
    }

    /** The screen the plug's join screen opens to add its module, with the room given. */
    static AppWalker openAddPlug(BLDNADevice plug, BLRoomInfo room) {
        Intent intent = new Intent(app(), AddModuleSpActivity.class);
        intent.putExtra("INTENT_ACTION", lamp());
        intent.putExtra("INTENT_DEVICE", plug);
        intent.putExtra("INTENT_ROOM", room);
        return new ResultWalker().open(AddModuleSpActivity.class, intent).settle(300);
    }

    /**
     * Adds the plug's module through the add-module screen (name typed, save tapped) and returns it
     * as the database keeps it. The home page that the screen opens when done is not started here.
     */
    static BLModuleInfo addPlugModule(BLDNADevice plug, BLRoomInfo room, String name) throws Exception {
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        Intent intent = new Intent(app(), AddModuleSpActivity.class);
        intent.putExtra("INTENT_ACTION", lamp());
        intent.putExtra("INTENT_DEVICE", plug);
        intent.putExtra("INTENT_ROOM", room);
        ActivityController<AddModuleSpActivity> screen = Robolectric.buildActivity(AddModuleSpActivity.class, intent).setup();
        ((InputTextView) screen.get().findViewById(R.id.module_name_view)).getEditText().setText(name);
        View save = findText(screen.get().getWindow().getDecorView(), string(R.string.str_common_save));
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
        await(300);
        dropStartedScreens();
        screen.pause().stop().destroy();
        HomePageActivity.mBlFamilyInfo = app().mBLFamilyManager.queryFamilyInfo(familyId);
        return module;
    }

    /** Forgets the screens started meanwhile, so that no walker opens them. */
    static void dropStartedScreens() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // left unopened
        }
    }

    static BLModuleInfo moduleNamed(String familyId, String name) throws Exception {
        for (BLModuleInfo module : new BLModuleInfoDao(helper()).queryFamilyAllModuleList(familyId)) {
            if (name.equals(module.getName())) {
                return module;
            }
        }
        return null;
    }

    static com.alibaba.fastjson.JSONArray cloudFamilyModules(String familyId) {
        return CloudState.<JSONObject>table("families").get(familyId).getJSONArray("moduleinfo");
    }

    /** A module of the family as the cloud keeps it. */
    static JSONObject cloudModule(String familyId, String moduleId) {
        JSONObject family = CloudState.<JSONObject>table("families").get(familyId);
        for (Object o : family.getJSONArray("moduleinfo")) {
            if (moduleId.equals(((JSONObject) o).getString("moduleid"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * Launches the app from its launcher activity to the home page; the tip that the family has no
     * location yet (shown once a device is in it) is cancelled, as a person would.
     */
    /** Gives the family a location, as its owner sets it on the family's address screen. */
    static void locate(BLFamilyInfo family) {
        String location = "{\"country\":\"China\",\"province\":\"Guangdong\",\"city\":\"Shenzhen\"}";
        CloudState.<JSONObject>table("families").get(family.getFamilyId()).getJSONObject("familyinfo").put("location", location);
        BLFamilyInfo stored = app().mBLFamilyManager.queryFamilyInfo(family.getFamilyId());
        stored.setLocation(location);
        app().mBLFamilyManager.updateFamilyInfo(helper(), stored);
    }

    /** Launches the app from its launcher activity and lets it reach the home page. */
    static AppWalker launchHome() {
        AppWalker walker = new ResultWalker().grantAll().launch();
        if (walker.find("btn_got_it") != null) {
            walker.tap("btn_got_it");
        }
        for (int i = 0; i < 10 && walker.current() instanceof LoadingActivity; i++) {
            walker.settle(1000);
        }
        await(500);
        return walker.settle(500);
    }

    static AppWalker open(Class<? extends Activity> screen, Intent intent) {
        intent.setClass(app(), screen);
        return new ResultWalker().open(screen, intent).settle(500);
    }

    static String string(int id, Object... args) {
        return app().getString(id, args);
    }
}
