package cn.com.broadlink.econtrol.plus.activity.rm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cloud.CloudState;
import cloud.RmAcEndpoints;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the air-conditioner tests share: a fresh cloud and SDK, a signed-in user with a family, an
 * RM (with a temperature sensor) of the SDK's device stand-in in the family's first room, and
 * screens driven without following the screens they open (those have tests of their own).
 */
final class RmAcTestSupport {

    static final String RM_PID = "0000000000000000000000002a270000";

    private RmAcTestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    static BLFamilyInfo start(String account) throws Exception {
        TestSession.fresh(RmAcEndpoints::addRmProfiles);
        TestSession.signUp(account);
        // work a previous test left running may still be finishing: wait for it before asking
        settle(300);
        String familyId = app().mBLFamilyManager.createDefaultFamilyInfo(helper(), "Home");
        org.junit.Assert.assertNotNull("the family was not created", familyId);
        BLFamilyInfo family = app().mBLFamilyManager.queryFamilyInfo(familyId);
        HomePageActivity.mBlFamilyInfo = family;
        return family;
    }

    static BLRoomInfo firstRoom(BLFamilyInfo family) throws Exception {
        return new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId()).get(0);
    }

    /** An RM brought up, its product script (with profile) downloaded, and added to the family's room. */
    static BLDeviceInfo rm(BLFamilyInfo family, String name) throws Exception {
        assertEquals(0, BLLet.Controller.downloadScript(RM_PID).getStatus());
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(RM_PID, name);
        app().mBLDeviceManager.insterDevice(device, firstRoom(family).getRoomId(), family.getFamilyId());
        return app().mBLDeviceManager.queryDeivceFromCache(device.getDid());
    }

    /** The url of an air-conditioner remote's code file by its ir id, as the brand screens build it. */
    static String codeUrl(int irid) {
        return BLApiUrls.IrdaAPI.CLOUD_GET_AC_IR_BY_IRID() + irid + "&fixedid=" + (irid * irid + 7);
    }

    /** A module of the RM (type 10 cloud AC with its code url, type 23 custom AC) kept in the database. */
    static BLModuleInfo module(BLFamilyInfo family, BLDeviceInfo rm, String id, int type, String codeUrl) throws Exception {
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId(id);
        module.setFamilyId(family.getFamilyId());
        module.setRoomId(firstRoom(family).getRoomId());
        module.setDid(rm.getDid());
        module.setName("Bedroom AC");
        module.setType(type);
        new BLModuleInfoDao(helper()).createOrUpdate(module);
        // the family's module as the cloud keeps it, as adding it left it
        com.alibaba.fastjson.JSONObject cloudFamily = CloudState.<com.alibaba.fastjson.JSONObject>table("families").get(family.getFamilyId());
        com.alibaba.fastjson.JSONArray modules = cloudFamily.getJSONArray("moduleinfo");
        if (modules == null) {
            modules = new com.alibaba.fastjson.JSONArray();
            cloudFamily.put("moduleinfo", modules);
        }
        com.alibaba.fastjson.JSONObject cloudModule = new com.alibaba.fastjson.JSONObject();
        cloudModule.put("moduleid", id);
        cloudModule.put("name", module.getName());
        cloudModule.put("moduletype", type);
        cloudModule.put("roomid", module.getRoomId());
        com.alibaba.fastjson.JSONObject dev = new com.alibaba.fastjson.JSONObject();
        dev.put("did", rm.getDid());
        cloudModule.put("moduledev", new com.alibaba.fastjson.JSONArray(java.util.Collections.<Object>singletonList(dev)));
        modules.add(cloudModule);
        if (codeUrl != null) {
            ModuleRelationInfo relation = new ModuleRelationInfo();
            relation.setModuleId(id);
            relation.setCodeUrl(codeUrl);
            new ModuleRelationInfoDao(helper()).createOrUpdate(relation);
        }
        return module;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        intent.setClass(app(), screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle(500);
        return controller.get();
    }

    /** Lets the main looper and background work run for about ms milliseconds. */
    static void settle(long ms) {
        TestSession.idle(ms);
    }

    /** A person's pause between taps (the app ignores a second tap within 0.5 s). */
    static void pause() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName);
        }
        return view;
    }

    static void tap(Activity activity, String idName) {
        pause();
        view(activity, idName).performClick();
        settle(300);
    }

    /** Taps the up (1) or down (2) button of a BLRMControlBtnView. */
    static void tapControl(Activity activity, String idName, int child) {
        pause();
        ((ViewGroup) view(activity, idName)).getChildAt(child).performClick();
        settle(300);
    }

    /** Taps the view with this text in the dialog shown last. */
    static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = TestSession.findText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no '" + text + "' in the dialog");
        }
        pause();
        click(view);
        settle(300);
    }

    /** Clicks a view as a tap would: its own listener, an enclosing one, or the list row it is in. */
    static void click(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof android.widget.AdapterView && !child.hasOnClickListeners()) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** The screen the activity opened last (not followed), or null. */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
