package cn.com.broadlink.econtrol.plus.activity.linkage;

import static cn.com.broadlink.econtrol.plus.activity.linkage.LinkageSceneSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cloud.LinkageEndpoints;
import cn.com.broadlink.econtrol.plus.R;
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
 * linkage screen (time editor, from-to picker), saved to the cloud with its times and weekdays.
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

        Screens screens = new Screens().open(AddLinkageByAttrActivity.class, new Intent());
        ((EditText) screens.find("et_name")).setText("Lamp on by day");
        screens.tap("bt_addevent").settle(500).tap("Lamp").tap("btn_power")
                .tap(string(R.string.str_scene_batch_switch_open)).tap(string(R.string.str_common_save)).settle(300);
        // condition: time, add a window 08:30 - 18:00 (every day, as preselected)
        screens.tap("bt_addcondition").tap(string(R.string.str_time));
        assertTrue(screens.describe(), screens.current() instanceof LinkageConditionTimeSetActivity);
        screens.tap("title_right_btn");
        assertTrue(screens.describe(), screens.current() instanceof LinkageConditionTimeSelectActivity);
        TimePicker from = (TimePicker) screens.find("form_time_view");
        from.setHour(8);
        from.setMinute(30);
        TimePicker to = (TimePicker) screens.find("to_time_view");
        to.setHour(18);
        to.setMinute(0);
        screens.tap(string(R.string.str_common_save));
        assertTrue(screens.describe(), screens.current() instanceof LinkageConditionTimeSetActivity);
        screens.tap("btn_save_time");
        assertTrue(screens.describe(), screens.current() instanceof AddLinkageByAttrActivity);
        screens.tap("Evening").tap(string(R.string.str_common_save)).settle(1500);

        JSONObject rules = LinkageEndpoints.linkages(family.getFamilyId());
        assertEquals(screens.describe(), 1, rules.size());
        JSONObject rule = (JSONObject) rules.values().iterator().next();
        LinkageTriggerAttributeInfo trigger = JSON.parseObject(rule.getString("characteristicinfo"), LinkageTriggerAttributeInfo.class);
        LinkageConditionTimeInfo window = trigger.getConditionsinfo().getDatetime().get(0);
        assertEquals(Collections.singletonList("08:30:00-18:00:00"), window.getValidperiod());
        assertEquals("1234567", window.getWeekdays());
    }
}
