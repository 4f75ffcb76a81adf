/*
 * Drives the notification templates screen, reached from the module settings, and checks the
 * linkage rules the cloud keeps for the family. Templates are turned on and off, and one is set up
 * with effective time, repeat days, keep time and a condition value. Rules are looked up by their
 * "source" ("notify_sp_on", "notify_sp_off", "notify_sp_load"). The rule's "extern" field and its
 * push content are each Base64-encoded JSON that the test decodes. Setup adds one plug module,
 * "Heater", in the kitchen; setTemplate turns a template on before opening its settings.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import static cn.com.broadlink.econtrol.plus.activity.module.ModuleTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.NumberPicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Notifications of a device: its settings screen lists the templates of its category; one is
 * turned on, and set (effective time, repeat days, keep time, condition value).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private BLFamilyInfo mFamily;
    private BLDNADevice mPlug;
    private BLModuleInfo mModule;

    @Before
    public void setUp() throws Exception {
        mFamily = start("13800000014");
        mPlug = plug("Plug 1");
        mModule = addPlugModule(mPlug, room(mFamily, "Kitchen"), "Heater");
    }

    /** The templates screen, reached from the module's settings screen. */
    private AppWalker openTemplates() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", app().mBLDeviceManager.queryDeivceFromCache(mPlug.getDid()));
        intent.putExtra("INTENT_MODEL", mModule);
        AppWalker walker = open(CommonModuleMoreActivity.class, intent).settle(1000);
        // The notification entry is tapped by its label; the 1000 ms settles give each screen time
        // to load.
        walker.tap(string(R.string.str_device_property_notification_manager)).settle(1000);
        assertTrue(walker.describe(), walker.current() instanceof NotificationManagerActivity);
        return walker;
    }

    /** The row of a template on the templates screen. */
    private View row(AppWalker walker, String name) {
        View row = walker.find(name);
        assertNotNull(walker.describe(), row);
        // The template's text view sits two levels below its row, so its grandparent is the row
        // that holds the check and set buttons.
        return (View) row.getParent().getParent();
    }

    private List<JSONObject> linkages() {
        List<JSONObject> list = new ArrayList<>();
        // The "linkages" table is keyed by family id. Its value is an object of rules, and it is
        // null before any rule exists, which gives an empty list.
        JSONObject rules = CloudState.<JSONObject>table("linkages").get(mFamily.getFamilyId());
        if (rules != null) {
            // Only the rule objects are collected; their keys are ignored.
            for (Object o : rules.values()) {
                list.add((JSONObject) o);
            }
        }
        return list;
    }

    /**
     * This returns the first rule with the given source, or null if none has it.
     */
    private JSONObject linkage(String source) {
        for (JSONObject one : linkages()) {
            if (source.equals(one.getString("source"))) {
                return one;
            }
        }
        return null;
    }

    /** Turns a template on and opens its settings. */
    private AppWalker setTemplate(String name) {
        AppWalker walker = openTemplates();
        // The check turns the template on, and the settle lets its rule be created. The set button
        // is used only afterwards, since "template_set" is shown only for a turned-on template, as
        // the turned-off test finds.
        row(walker, name).findViewById(R.id.template_check).performClick();
        walker.settle(1500);
        row(walker, name).findViewById(R.id.template_set).performClick();
        walker.settle(500);
        assertTrue(walker.describe(), walker.current() instanceof NotificationSetActivity);
        return walker;
    }

    /** Scrolls a picker to a value, as a finger would: the picker tells its listener. */
    private static void turn(AppWalker walker, String picker, int value) {
        NumberPicker view = (NumberPicker) walker.find(picker);
        // The private setValueInternal is called with notify true so the picker's value-change
        // listener fires, which NumberPicker.setValue does not do.
        ReflectionHelpers.callInstanceMethod(view, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        walker.settle(50);
    }

    @Test
    public void templatesOfThePlugAreListedAndOneIsTurnedOn() throws Exception {
        AppWalker walker = openTemplates();
        assertNotNull(walker.find("The plug is switched on"));
        assertNotNull(walker.find("The plug is switched off"));
        // No rule exists before any template is turned on.
        assertTrue(linkages().isEmpty());

        row(walker, "The plug is switched off").findViewById(R.id.template_check).performClick();
        walker.settle(1500);

        JSONObject rule = linkage("notify_sp_off");
        assertNotNull(rule);
        assertEquals(1, rule.getIntValue("enable"));
        // "moduleid" is an array whose first element is this module's id.
        assertEquals(mModule.getModuleId(), rule.getJSONArray("moduleid").getString(0));
        assertEquals(mPlug.getDid(), rule.getJSONObject("linkagedevices").getString("did"));
        assertEquals("notify", rule.getJSONObject("linkagedevices").getString("linkagetype"));
        // "extern" decodes to JSON with an "action" array. The first action's "alicloud" push has
        // "content", which is again Base64-encoded JSON.
        JSONObject action = JSON.parseObject(new String(Base64.decode(rule.getJSONObject("linkagedevices").getString("extern"),
                Base64.DEFAULT))).getJSONArray("action").getJSONObject(0);
        JSONObject push = action.getJSONObject("alicloud");
        assertTrue(push.getBooleanValue("enable"));
        JSONObject content = JSON.parseObject(new String(Base64.decode(push.getString("content"), Base64.DEFAULT)));
        // The push names the device by the module name and its location by the room name.
        assertEquals("Heater", content.getString("devname"));
        assertEquals("Kitchen", content.getString("location"));
        // The rule subscribes to the plug by its did.
        assertEquals(mPlug.getDid(), rule.getJSONArray("subscribe").getJSONObject(0).getString("did"));
    }

    @Test
    public void templateTurnedOffAgainKeepsItsRuleDisabled() {
        AppWalker walker = openTemplates();
        row(walker, "The plug is switched on").findViewById(R.id.template_check).performClick();
        walker.settle(1500);
        // The rule id is kept so the test can show that turning the template off reuses the same
        // rule.
        String ruleid = linkage("notify_sp_on").getString("ruleid");
        pause(walker);
        row(walker, "The plug is switched on").findViewById(R.id.template_check).performClick();
        walker.settle(1500);

        // Turning the template off neither deletes the rule nor adds a second one. The same rule
        // stays, with "enable" 0 and its set button gone.
        assertEquals(1, linkages().size());
        assertEquals(ruleid, linkage("notify_sp_on").getString("ruleid"));
        assertEquals(0, linkage("notify_sp_on").getIntValue("enable"));
        assertTrue(walker.find("template_set") == null);
    }

    @Test
    public void effectiveTimeAndRepeatDaysAreSaved() {
        AppWalker walker = setTemplate("The plug is switched on");
        // A new template starts with the all-day and every-day labels.
        assertEquals(string(R.string.str_all_day) + " " + string(R.string.every_day), text(walker, "effective_time"));

        walker.tap("effective_layout");
        assertTrue(walker.describe(), walker.current() instanceof NotificationEffectiveTimeSelectActivity);
        turn(walker, "start_picker", 8);
        turn(walker, "end_picker", 20);
        // Picker values 8 and 20 are shown as "8:00 - 20:00".
        assertEquals("8:00 - 20:00", text(walker, "time_show"));
        walker.tap("reinvent_layout");
        assertTrue(walker.describe(), walker.current() instanceof ReinventActivity);
        walker.tap("self_define_layout");
        assertTrue(walker.describe(), walker.current() instanceof ReinventSelectWeekActivity);
        // The custom week starts with every day ticked, so unticking Saturday and Sunday leaves
        // the five work days and shows the work-day label.
        walker.tap("sat_layout").tap("sun_layout").tap("btn_sure");
        assertEquals(string(R.string.str_work_day), text(walker, "reinvent_time"));
        walker.tap("btn_sure");
        assertEquals("8:00 - 20:00 " + string(R.string.str_work_day), text(walker, "effective_time"));

        walker.tap("btn_sure").settle(1500);
        JSONObject time = JSON.parseObject(linkage("notify_sp_on").getString("characteristicinfo"))
                .getJSONObject("conditionsinfo").getJSONArray("datetime").getJSONObject(0);
        // The cloud stores the period zero-padded with seconds, "08:00:00-20:00:00", and the
        // weekdays as "12345", five digits for the five days left.
        assertEquals("08:00:00-20:00:00", time.getJSONArray("validperiod").getString(0));
        assertEquals("12345", time.getString("weekdays"));
    }

    @Test
    public void keepTimeAndConditionValueAreSaved() {
        AppWalker walker = setTemplate("The load is too high");
        // The tip quotes the module name "Heater" and the template's threshold.
        assertEquals("Notify me when Heater above 200.0", text(walker, "event_tip"));
        assertNotNull(walker.describe(), walker.find("Lasting above 1 min"));
        assertNotNull(walker.describe(), walker.find("Power is on"));

        // The keep time starts at 1 min; its row is tapped by its label to open the picker.
        pause(walker).tap("Lasting above 1 min");
        assertTrue(walker.describe(), walker.current() instanceof KeepTimeSelectActivity);
        turn(walker, "hour_picker", 1);
        turn(walker, "min_picker", 30);
        walker.tap("btn_sure");
        // One hour and 30 minutes are shown as "1 h 30 min".
        assertNotNull(walker.describe(), walker.find("Lasting above 1 h 30 min"));

        pause(walker).tap("Power is on");
        assertTrue(walker.describe(), walker.current() instanceof ConditionListSelectActivity);
        // "off" is the label for "pwr" value 0 in the plug's saved strings file.
        walker.tap("off");
        assertNotNull(walker.describe(), walker.find("Power is off"));

        walker.tap("btn_sure").settle(1500);
        JSONObject rule = JSON.parseObject(linkage("notify_sp_load").getString("characteristicinfo"));
        // Keep time is saved in milliseconds: (1 × 60 + 30) min × 60 000 = 5 400 000.
        assertEquals(5400000, rule.getJSONArray("events").getJSONObject(0).getIntValue("keeptime"));
        // The condition's "ref_value" is 0, the raw value behind the "off" label.
        assertEquals(0, rule.getJSONObject("conditionsinfo").getJSONArray("property").getJSONObject(0).getIntValue("ref_value"));
        // Saving edits the rule made when the template was turned on, so only one rule exists.
        assertEquals(1, linkages().size());
    }
}
