/*
 * Robolectric tests drive the device-adding and device-settings screens against simulated SDK
 * devices and an in-process cloud whose tables live in CloudState. Each test starts a fresh
 * account, adds simulated devices, builds intents with extras such as INTENT_DEVICE and
 * INTENT_MODEL, and moves between activities either with Robolectric controllers and shadows or
 * with AppWalker taps and settles. Results are checked in the family's saved modules, in the
 * activity reached and its intent extras, and in the cloud's linkage table, which the rule helper
 * searches by source.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import android.widget.ListView;
import android.widget.TextView;
import cn.com.broadlink.econtrol.plus.R;
import static org.robolectric.Shadows.shadowOf;

import java.io.Serializable;
import java.util.List;

import cloud.CloudState;
import cloud.ProductEndpoints;
import com.alibaba.fastjson.JSONObject;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.activity.module.NotificationManagerActivity;
import cn.com.broadlink.econtrol.plus.activity.module.NotificationSetActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Device groups and the appliance each stands for: a switch's group is set to a fan when the
 * switch is added, and the group list of a device ("more" of a two-gang switch) opens the appliance
 * choice of the group tapped; that "more" also lists the switch's notification templates, one of
 * which is turned on by its check box and kept with Sure.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddApplianceTest {

    @Test
    public void theSwitchIsAddedAsTheApplianceChosen() throws Exception {
        // The family returned here is needed later, since modules(family) reads what the add page
        // saved into it.
        BLFamilyInfo family = DeviceAddTestSupport.start("add-appl@example.com");
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_SWITCH, "Switch");
        // The switch's UI script must be present before the add page opens, and the assertion
        // stops the test at once if the simulated cloud cannot serve it.
        assertTrue(DeviceAddTestSupport.app().mBLSDKUtils.downLoadDevUiScriptSync(ProductEndpoints.PID_SWITCH));
        Intent intent = new Intent(DeviceAddTestSupport.app(), AddModuleCommActivity.class);
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_MODEL", BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_SWITCH).getProductinfo());
        // setup() runs the activity through create, start, resume and visible, so its views can be
        // clicked right away.
        AddModuleCommActivity add = Robolectric.buildActivity(AddModuleCommActivity.class, intent).setup().get();
        add.findViewById(R.id.select_loadinfo_layout).performClick();
        // The appliance choice is started for a result, so the shadow's entry holds the intent
        // that is matched again when the result is handed back below.
        ShadowActivity.IntentForResult forResult = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(DevApplianceSelectActivity.class.getName(), forResult.intent.getComponent().getClassName());

        // The appliances the cloud offers; the fan is chosen, its name taken.
        DevApplianceSelectActivity select = Robolectric.buildActivity(DevApplianceSelectActivity.class, forResult.intent).setup().get();
        DeviceAddTestSupport.idle(800);
        DeviceAddTestSupport.tapText(select, "Fan");
        select.findViewById(R.id.done_btn).performClick();
        assertTrue(select.isFinishing());
        // receiveResult passes the select screen's result code and intent to the add page as
        // onActivityResult would, matched by the intent that started it.
        shadowOf(add).receiveResult(forResult.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        add.findViewById(R.id.done_btn).performClick();
        // The save runs on the looper, so idling 1500 ms lets it finish before the family's
        // modules are read.
        DeviceAddTestSupport.idle(1500);

        List<BLModuleInfo> modules = DeviceAddTestSupport.modules(family);
        assertEquals(1, modules.size());
        assertEquals("Fan", modules.get(0).getName());
        // The extend string is also the failure message, so a failed check shows the JSON that was
        // actually saved.
        assertTrue(modules.get(0).getExtend(), modules.get(0).getExtend().contains("\"fan\""));
    }

    /** The "more" screen of a two-gang switch of the catalogue in the family, as its device page opens it. */
    private static AppWalker twoGangSwitchMore(String account) throws Exception {
        // The switch is put into a fresh family, so modules(family).get(0) below is the module of
        // this switch.
        BLFamilyInfo family = DeviceAddTestSupport.start(account);
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_TWO_GANG_SWITCH, "Switch");
        DeviceAddTestSupport.addToFamily(device);
        Intent intent = new Intent(DeviceAddTestSupport.app(), CommonModuleMoreActivity.class);
        // INTENT_DEVICE carries the app's cached BLDeviceInfo for the switch, not the SDK device
        // object.
        intent.putExtra("INTENT_DEVICE", DeviceAddTestSupport.app().mBLDeviceManager.queryDeivceFromCache(device.getDid()));
        intent.putExtra("INTENT_MODEL", DeviceAddTestSupport.modules(family).get(0));
        // Settling 1000 ms lets the screen's loads finish before the caller taps anything.
        return new AppWalker().open(CommonModuleMoreActivity.class, intent).settle(1000);
    }

    @Test
    public void aGroupTappedOpensItsApplianceChoice() throws Exception {
        AppWalker walker = twoGangSwitchMore("add-groups@example.com");
        walker.tap("select_appliance_layout");
        // describe() is the failure message, so a wrong screen shows the walker's state.
        assertTrue(walker.describe(), walker.current() instanceof DevGroupsActivity);
        ListView list = (ListView) walker.find("dev_group_listview");
        assertEquals(2, list.getCount());
        // Position 1 is the second of the two groups; the assertions below expect it to be named
        // Right and its index to arrive as INTENT_INDEX 1.
        list.performItemClick(list.getChildAt(1), 1, 0);
        walker.settle(300);
        assertTrue(walker.describe(), walker.current() instanceof DevApplianceSelectActivity);
        BLInstantiationDevGroupInfo chosen = walker.current().getIntent().getParcelableExtra("INTENT_DATA");
        assertEquals("Right", chosen.getName());
        assertEquals(1, walker.current().getIntent().getIntExtra("INTENT_INDEX", -1));
    }

    @Test
    public void aGroupListWithoutAModuleShowsTheApplianceChosen() throws Exception {
        DeviceAddTestSupport.start("add-groups-free@example.com");
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_TWO_GANG_SWITCH, "Switch");
        DeviceAddTestSupport.addToFamily(device);
        Intent intent = new Intent(DeviceAddTestSupport.app(), DevGroupsActivity.class);
        // The groups come straight from the product profile and are sent as a Serializable list,
        // with no module, together with the cached device and the first room.
        intent.putExtra("INTENT_ARRAY", (Serializable) BLProfileTools.queryProfileInfoByPid(ProductEndpoints.PID_TWO_GANG_SWITCH).getGroups());
        intent.putExtra("INTENT_DEVICE", DeviceAddTestSupport.app().mBLDeviceManager.queryDeivceFromCache(device.getDid()));
        intent.putExtra("INTENT_ROOM", new BLRoomInfoDao(DeviceAddTestSupport.helper()).queryForAll().get(0));
        AppWalker walker = new AppWalker().asSystem().open(DevGroupsActivity.class, intent).settle(1000);
        // Tapping Right opens that group's appliance choice; Fan and Done then return to the group
        // list.
        walker.tap("Right").settle(1500);
        walker.tap("Fan").tap("Done").settle(500);
        assertTrue(walker.describe(), walker.current() instanceof DevGroupsActivity);
        ListView list = (ListView) walker.find("dev_group_listview");
        // The second row's appliance view must now read Fan, which shows the choice was kept
        // without a module.
        assertEquals(walker.describe(), "Fan", ((TextView) list.getChildAt(1).findViewById(R.id.appliance_view)).getText().toString());
    }

    @Test
    public void theSwitchNotificationsAreListed() throws Exception {
        AppWalker walker = twoGangSwitchMore("add-notify@example.com");
        walker.tap("ll_notification").settle(1000);
        assertTrue(walker.describe(), walker.current() instanceof NotificationManagerActivity);
        assertTrue(walker.describe(), walker.find("The left switch is turned on") != null);

        // a finger on the first template's check box turns it on (a rule is kept), its settings show; Sure keeps them
        walker.tap("template_check");
        assertTrue(walker.describe(), walker.find("template_set") != null);
        assertTrue(walker.describe(), walker.find("Settings") != null);
        // The rule is created in the background, so the loop settles in 100 ms steps for up to 5 s
        // until the cloud holds it; on timeout it ends quietly and the later assertions fail
        // instead.
        long end = System.currentTimeMillis() + 5000;
        while (rule("notify_sw_left_on") == null && System.currentTimeMillis() < end) {
            walker.settle(100);
        }
        walker.tap("template_set");
        DeviceAddTestSupport.waitFor(walker, NotificationSetActivity.class, 5000);
        assertTrue(walker.describe(), walker.find("Notify me when Two-gang switch is on") != null);
        walker.tap("btn_sure");
        DeviceAddTestSupport.waitFor(walker, NotificationManagerActivity.class, 5000);
        // After Sure, the rule's enable flag must read 1.
        assertEquals(1, rule("notify_sw_left_on").getIntValue("enable"));
        // The first linkage entry must still hold exactly one rule, so Sure changed the existing
        // rule rather than adding a second one.
        assertEquals(1, CloudState.<JSONObject>table("linkages").values().iterator().next().size());
    }

    /** The cloud's rule (linkage) with that source, or null. */
    private static JSONObject rule(String source) {
        // Each value of the linkages table is a JSONObject of rules, and each of its values is one
        // rule; the first rule whose source matches is returned.
        for (JSONObject rules : CloudState.<JSONObject>table("linkages").values()) {
            for (Object one : rules.values()) {
                // source.equals is called on the argument, so a rule without a source field simply
                // does not match.
                if (source.equals(((JSONObject) one).getString("source"))) {
                    return (JSONObject) one;
                }
            }
        }
        // Null comes back for an empty table or when no rule has that source.
        return null;
    }
}
