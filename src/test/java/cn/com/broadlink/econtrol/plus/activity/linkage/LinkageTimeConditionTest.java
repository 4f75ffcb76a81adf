package cn.com.broadlink.econtrol.plus.activity.linkage;

import static cn.com.broadlink.econtrol.plus.activity.linkage.LinkageSceneSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cloud.LinkageEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.activity.family.FamilySceneListActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * A linkage that runs only within a time window: the window added as a time condition on the
 * linkage screen (time editor, from-to picker, weekdays), saved to the cloud with its times and
 * weekdays, and listed with them.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkageTimeConditionTest {

    @Test
    public void timeWindowIsSavedWithTheLinkage() throws Exception {
        BLFamilyInfo family = start("13800000194");
        BLRoomInfo living = room(family, "Living room");
        BLDNADevice plug = plug("Plug 1");
        addPlugModule(plug, living, "Lamp");
        BLDNADevice hub = BLLet.Controller.addSimulatedDevice(LinkageEndpoints.LINKAGE_HUB_PID, "Hub");
        BLLet.Controller.downloadScript(LinkageEndpoints.LINKAGE_HUB_PID);
        app().mBLDeviceManager.insterDevice(hub, living.getRoomId(), family.getFamilyId());
        BLModuleInfo scene = new BLModuleInfo();
        scene.setModuleId("scene-1");
        scene.setFamilyId(family.getFamilyId());
        scene.setName("Evening");
        scene.setType(5);
        new BLModuleInfoDao(helper()).createOrUpdate(scene);
        loadDevices();

        // from the family's linkage tab: trigger "Lamp on", a window 08:30 - 18:00 on Tue, Thu and Sat
        // (every day is preselected: "Every day" clears it), the scene "Evening", saved
        AppWalker walker = new AppWalker().asSystem().open(FamilySceneListActivity.class, new Intent(app(), FamilySceneListActivity.class));
        walker.run("tap:btn_link;tap:Add linkage;tap:bt_addevent;type:et_name=Lamp on by day;tap:bt_addevent;tap:Lamp;tap:btn_power;tap:On;tap:Save"
                + ";tap:bt_addcondition;tap:Time;tap:set_weeks_layout;tap:every_day_layout;tap:Tuesday;tap:Thursday;tap:Saturday;back");
        assertTrue(walker.describe(), walker.current() instanceof LinkageConditionTimeSetActivity);
        walker.run("icon:1;pick:form_time_view=08:30;pick:to_time_view=18:00;tap:Save;tap:btn_save_time;tap:Evening;tap:Save");
        // the list (reloaded when the tab shows again) holds the linkage with its weekdays
        for (int i = 0; i < 100 && !(walker.current() instanceof FamilySceneListActivity && walker.find("Tue Thu Sat") != null); i++) {
            walker.settle(100);
        }
        assertTrue(walker.describe(), walker.current() instanceof FamilySceneListActivity);
        assertNotNull(walker.describe(), walker.find("Tue Thu Sat"));

        JSONObject rules = LinkageEndpoints.linkages(family.getFamilyId());
        assertEquals(walker.describe(), 1, rules.size());
        JSONObject rule = (JSONObject) rules.values().iterator().next();
        LinkageTriggerAttributeInfo trigger = JSON.parseObject(rule.getString("characteristicinfo"), LinkageTriggerAttributeInfo.class);
        LinkageConditionTimeInfo window = trigger.getConditionsinfo().getDatetime().get(0);
        assertEquals(Collections.singletonList("08:30:00-18:00:00"), window.getValidperiod());
        assertEquals("246", window.getWeekdays());
    }
}
