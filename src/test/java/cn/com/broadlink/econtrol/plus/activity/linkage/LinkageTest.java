/*
 * Tests linkages end to end: the app's screens are driven through Screens, and the results are
 * read from the cloud's rule map for the family, which is keyed by rule id. setUp signs in through
 * start, which makes the family and its "Living room". It then adds a plug module named "Lamp" to
 * serve as trigger, a linkage hub device in the same room to report runs, and a module "Evening"
 * to act as the scene. After that, it loads the family's devices. addLinkage runs the full add
 * flow, and most tests begin with it.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import static cn.com.broadlink.econtrol.plus.activity.linkage.LinkageSceneSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import cloud.LinkageEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.FamilySceneListActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Linkages: added on the linkage screen (trigger picked on a device's screen, a scene to run),
 * listed on the family's linkage tab, edited, deleted, and the runs a linkage hub reports.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkageTest {

    private BLFamilyInfo mFamily;
    /**
     * Its did is what the saved trigger is checked against.
     */
    private BLDNADevice mPlug;
    /**
     * Its did is the source of the runs reported in executionResultsShowTheRunsTheHubReported.
     */
    private BLDNADevice mHub;

    @Before
    public void setUp() throws Exception {
        mFamily = start("13800000192");
        BLRoomInfo living = room(mFamily, "Living room");
        mPlug = plug("Plug 1");
        // "Lamp" is the text addLinkage taps to pick the trigger device.
        addPlugModule(mPlug, living, "Lamp");
        // the hub that runs linkages, in the family, with its product script downloaded
        mHub = BLLet.Controller.addSimulatedDevice(LinkageEndpoints.LINKAGE_HUB_PID, "Hub");
        BLLet.Controller.downloadScript(LinkageEndpoints.LINKAGE_HUB_PID);
        // Puts the hub into the family's living room in the app's device store.
        app().mBLDeviceManager.insterDevice(mHub, living.getRoomId(), mFamily.getFamilyId());
        // a scene of the family for the linkage to run
        BLModuleInfo scene = new BLModuleInfo();
        // This fixed id is what the saved rule's moduleid is checked against.
        scene.setModuleId("scene-1");
        scene.setFamilyId(mFamily.getFamilyId());
        scene.setName("Evening");
        scene.setType(5);
        // Written straight into the database, not made through the app.
        new BLModuleInfoDao(helper()).createOrUpdate(scene);
        // Comes after the hub is inserted, so the loaded devices include both plug and hub.
        loadDevices();
    }

    private JSONObject cloudRules() {
        // Returns the cloud's live map, so a put on it changes what the app will fetch.
        return LinkageEndpoints.linkages(mFamily.getFamilyId());
    }

    /** From the family's scenes screen: linkage tab, add, trigger "Lamp on", scene "Evening", save. */
    private Screens addLinkage(String name) {
        Screens screens = new Screens().open(FamilySceneListActivity.class, new Intent()).settle(500);
        // Switches to the linkage tab; the settle lets the rule list load.
        screens.tap("btn_link").settle(800);
        screens.tap(string(R.string.str_addlinkage));
        // Each step asserts the screen it reached, so a failure names the step that went wrong.
        assertTrue(screens.describe(), screens.current() instanceof LinkageTeriggerSelectActivity);
        screens.tap("bt_addevent");
        assertTrue(screens.describe(), screens.current() instanceof AddLinkageByAttrActivity);
        ((android.widget.EditText) screens.find("et_name")).setText(name);
        // Chain for the trigger: add an event, pick the Lamp device, its power switch, the "on"
        // value, and save the trigger.
        screens.tap("bt_addevent").settle(500).tap("Lamp").tap("btn_power")
                .tap(string(R.string.str_scene_batch_switch_open)).tap(string(R.string.str_common_save)).settle(300);
        screens.tap("Evening");
        // The 1500 ms settle gives the cloud save time to finish before the test checks the cloud.
        screens.tap(string(R.string.str_common_save)).settle(1500);
        return screens;
    }

    @Test
    public void linkageIsAddedToTheCloudAndListed() throws Exception {
        Screens screens = addLinkage("Lamp on at night");

        assertEquals(screens.describe(), 1, cloudRules().size());
        JSONObject rule = (JSONObject) cloudRules().values().iterator().next();
        assertEquals("Lamp on at night", rule.getString("rulename"));
        assertEquals(1, rule.getIntValue("ruletype"));
        assertEquals("scene-1", rule.getJSONArray("moduleid").getString(0));
        // characteristicinfo is a JSON string nested inside the rule. Its first event must name
        // the plug, key pwr and value 1, which SP_STRINGS shows as "on".
        LinkageTriggerAttributeInfo trigger = JSON.parseObject(rule.getString("characteristicinfo"), LinkageTriggerAttributeInfo.class);
        assertEquals(mPlug.getDid(), trigger.getEvents().get(0).getIdev_did());
        assertEquals("pwr", trigger.getEvents().get(0).getIkey());
        assertEquals(1, trigger.getEvents().get(0).getRef_value());
        // the linkage tab, opened again, lists the rule with its scene
        screens = new Screens().open(FamilySceneListActivity.class, new Intent()).settle(500);
        screens.tap("btn_link").settle(1000);
        assertNotNull(screens.describe(), screens.find("Lamp on at night"));
        assertNotNull(screens.describe(), screens.find("Evening"));
    }

    @Test
    public void linkageWithoutSceneOrTriggerIsNotSaved() throws Exception {
        // Opened directly, so no trigger is ever set.
        Screens screens = new Screens().open(AddLinkageByAttrActivity.class, new Intent());
        ((android.widget.EditText) screens.find("et_name")).setText("No scene");
        // Saved first with only a name, then again with a scene but still no trigger; both times
        // the screen must stay open and the cloud must stay empty.
        screens.tap(string(R.string.str_common_save)).settle(500);
        screens.tap("Evening").tap(string(R.string.str_common_save)).settle(500);
        assertTrue(screens.current() instanceof AddLinkageByAttrActivity);
        assertEquals(0, cloudRules().size());
    }

    @Test
    public void editedLinkageKeepsItsRule() throws Exception {
        addLinkage("Lamp on");
        // Kept so the check below can prove the edit updated this rule rather than adding a new
        // one.
        String ruleid = cloudRules().keySet().iterator().next();
        Screens screens = new Screens().open(FamilySceneListActivity.class, new Intent()).settle(500);
        screens.tap("btn_link").settle(800).tap("Lamp on");
        assertTrue(screens.describe(), screens.current() instanceof AddLinkageByAttrActivity);
        ((android.widget.EditText) screens.find("et_name")).setText("Lamp on, renamed");
        // Toggles enable before saving; the rule is then expected to have enable 1.
        screens.tap("btn_enable").tap(string(R.string.str_common_save)).settle(1500);

        assertEquals(1, cloudRules().size());
        JSONObject rule = cloudRules().getJSONObject(ruleid);
        assertEquals("Lamp on, renamed", rule.getString("rulename"));
        assertEquals(1, rule.getIntValue("enable"));
    }

    @Test
    public void longPressDeletesTheLinkage() throws Exception {
        addLinkage("To delete");
        Screens screens = new Screens().open(FamilySceneListActivity.class, new Intent()).settle(500);
        screens.tap("btn_link").settle(800);
        View row = screens.find("To delete");
        // Climbs from the text view to the row, the child of the AdapterView, because both
        // getPositionForView and the listener need the row itself.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performLongClick();
        int position = list.getPositionForView(row);
        ((android.widget.ListView) list).getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        screens.settle(300).tap(string(R.string.str_common_sure)).settle(1500);

        assertEquals(0, cloudRules().size());
        assertNull(screens.describe(), screens.find("To delete"));
    }

    @Test
    public void executionResultsShowTheRunsTheHubReported() throws Exception {
        addLinkage("Lamp on");
        String ruleid = cloudRules().keySet().iterator().next();
        // The hub reports two runs: one for the saved rule with result 0, and one with result 1
        // for a rule id the cloud does not hold.
        LinkageEndpoints.linkageRan(mHub.getDid(), ruleid, 0);
        LinkageEndpoints.linkageRan(mHub.getDid(), "gone-rule", 1);

        Screens screens = new Screens().open(LinkageExecuteResultActivity.class, new Intent()).settle(1500);
        assertNotNull(screens.describe(), screens.find("Lamp on"));
        // A run whose rule is not in the cloud is still listed, under its raw rule id.
        assertNotNull(screens.describe(), screens.find("gone-rule"));
        // Both result texts must appear, one for each run reported.
        assertNotNull(screens.describe(), screens.find("成功"));
        assertNotNull(screens.describe(), screens.find("失败"));
    }

    @Test
    public void onlyTheAppsOwnLinkagesAreListed() throws Exception {
        // Both rules are put straight into the cloud map and differ only in source, VOICE or APP;
        // each has an empty moduleid array.
        JSONObject other = new JSONObject();
        other.put("ruleid", "r-voice");
        other.put("rulename", "Made by a voice assistant");
        other.put("source", "VOICE");
        other.put("moduleid", new com.alibaba.fastjson.JSONArray());
        cloudRules().put("r-voice", other);
        JSONObject app = new JSONObject();
        app.put("ruleid", "r-app");
        app.put("rulename", "Made on the phone");
        app.put("source", "APP");
        app.put("moduleid", new com.alibaba.fastjson.JSONArray());
        cloudRules().put("r-app", app);

        Screens screens = new Screens().open(FamilySceneListActivity.class, new Intent()).settle(500);
        screens.tap("btn_link").settle(1000);
        assertNotNull(screens.describe(), screens.find("Made on the phone"));
        // The VOICE rule is fetched along with the others but is not shown.
        assertNull(screens.describe(), screens.find("Made by a voice assistant"));
    }
}
