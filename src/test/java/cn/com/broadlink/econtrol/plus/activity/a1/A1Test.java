/*
 * Exercises the air sensor's screens against a device simulated through S1A1TestSupport: home
 * readings that are polled and redrawn as the simulated values change, a rule built through its
 * pickers and saved to the device, and the more screen's firmware row. setUp starts a fresh
 * session and adds one air-sensor device before each test. Each test builds its own intent
 * carrying that device as INTENT_DEVICE and opens the screen in an AppWalker. Results are awaited
 * with until and idleUntil, which keep checking for up to a few seconds, because readings and rule
 * saves arrive later through background work.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionActivity;
import cn.com.broadlink.econtrol.plus.activity.s1.S1A1TestSupport;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.S1A1Device;
import cn.com.broadlink.sdk.data.controller.BLStdData;

/** The air sensor: its readings polled from the device, a rule added to it, its settings. */
@RunWith(RobolectricTestRunner.class)
public class A1Test {

    /**
     * The air sensor from setUp; screens get it as INTENT_DEVICE and its did selects the simulated
     * readings and the rule count.
     */
    private BLDeviceInfo mA1;

    @Before
    public void setUp() {
        S1A1TestSupport.start();
        mA1 = S1A1TestSupport.device(S1A1TestSupport.A1_PID, "Air");
    }

    private AppWalker home() {
        Intent intent = new Intent(S1A1TestSupport.app(), A1HomeActivity.class);
        intent.putExtra("INTENT_DEVICE", mA1);
        intent.putExtra("INTENT_ACTION", "home");
        return S1A1TestSupport.open(A1HomeActivity.class, intent);
    }

    @Test
    public void homeShowsTheReadingsAsTheyChange() throws Exception {
        AppWalker walker = home();
        // Readings come from polling, not from opening the screen, so the text is re-checked for
        // up to 3000 ms before the other fields are read.
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> "25.0".equals(S1A1TestSupport.text(walker, "tem_text"))));
        assertEquals("50.0%", S1A1TestSupport.text(walker, "hum_text"));
        assertEquals("Fine", S1A1TestSupport.text(walker, "air_text"));

        // The temperature is given in tenths, so 281 shows as 28.1; the later values are followed
        // by the Bad air and Bright light texts.
        S1A1Device.setA1Readings(mA1.getDid(), 281, 402, 3, 3, 2);
        assertTrue(S1A1TestSupport.until(walker, 5000, () -> "28.1".equals(S1A1TestSupport.text(walker, "tem_text"))));
        assertEquals("Bad", S1A1TestSupport.text(walker, "air_text"));
        assertEquals("Bright", S1A1TestSupport.text(walker, "light_text"));
    }

    @Test
    public void ruleWithSensorValueAndCommandIsAdded() throws Exception {
        // A second device, a plug, that the rule's command targets.
        BLDeviceInfo plug = S1A1TestSupport.device("00000000000000000000000011270000", "Fan plug");
        // from the rules drawer of the air sensor's page, whose list shows the rule saved
        Intent intent = new Intent(S1A1TestSupport.app(), A1HomeActivity.class);
        intent.putExtra("INTENT_DEVICE", mA1);
        intent.putExtra("INTENT_ACTION", "home");
        AppWalker walker = new AppWalker().asSystem().open(A1HomeActivity.class, intent);
        walker.icon(1);
        S1A1TestSupport.tap(walker, "Add rule");
        walker.drawer("id_drawerLayout");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        walker.icon(1);
        // The add screen is kept so later steps can check that each picker returns to this same
        // instance.
        Activity add = walker.current();
        assertTrue(add instanceof A1AddIFTTTActivity);
        // The Save label comes from the resources, so the tap matches the text in whatever locale
        // runs.
        String save = S1A1TestSupport.app().getString(R.string.str_common_save);

        // Saving before a condition is chosen only shows the environment-parameter toast.
        S1A1TestSupport.tap(walker, save);
        assertEquals(S1A1TestSupport.app().getString(R.string.str_main_choose_environment_parameters), ShadowToast.getTextOfLatestToast());

        // the condition: the temperature falls to -10 (the first row)
        S1A1TestSupport.tap(walker, "set_environment_layout");
        S1A1TestSupport.tap(walker, "Temperature");
        assertTrue(walker.current() instanceof A1SelectEnvirValueActivity);
        // Choosing the -10°C row closes the value picker and returns to the same add screen.
        S1A1TestSupport.tap(walker, "-10°C");
        assertTrue(walker.current() == add);

        // the command, as the command picker hands it on
        BLStdData on = new BLStdData();
        ArrayList<String> params = new ArrayList<>();
        params.add("pwr");
        on.setParams(params);
        ArrayList<ArrayList<BLStdData.Value>> vals = new ArrayList<>();
        ArrayList<BLStdData.Value> val = new ArrayList<>();
        BLStdData.Value<Integer> one = new BLStdData.Value<>();
        one.setVal(1);
        val.add(one);
        vals.add(val);
        on.setVals(vals);
        ArrayList<BLStdData> data = new ArrayList<>();
        data.add(on);
        Intent command = new Intent();
        command.putExtra("INTENT_NAME", "Fan on");
        command.putExtra("INTENT_DATA", data);
        command.putExtra("INTENT_DEVICE", plug);
        // onNewIntent is protected on Activity, so it is called by reflection on the open add
        // screen with the command.
        ReflectionHelpers.callInstanceMethod(add, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, command));
        walker.settle(300);
        // Screens opened on top of the add screen are finished one at a time, each given 100 ms to
        // settle, until the add screen is current again.
        while (walker.current() != add) {
            walker.current().finish();
            walker.settle(100);
        }
        assertEquals("Fan on", S1A1TestSupport.text(walker, "command"));

        // the time: Monday, Wednesday, Friday picked; each screen names those days
        S1A1TestSupport.tap(walker, "set_time_layout");
        S1A1TestSupport.tap(walker, "btn_time_enable");
        S1A1TestSupport.tap(walker, "set_weeks_layout");
        S1A1TestSupport.tap(walker, "Monday");
        S1A1TestSupport.tap(walker, "Wednesday");
        S1A1TestSupport.tap(walker, "Friday");
        walker.run("back");
        // The week picker's summary has no trailing comma.
        assertEquals("Mon,Wed,Fri", S1A1TestSupport.text(walker, "weeks"));
        S1A1TestSupport.tap(walker, save);
        // The add screen shows the same days with a trailing comma until the rule is saved.
        assertEquals("Mon,Wed,Fri,", S1A1TestSupport.text(walker, "exectue_week"));

        S1A1TestSupport.tap(walker, save);
        // The saved rule is counted on the simulated device, not in the UI, before the list is
        // checked.
        assertTrue(S1A1TestSupport.idleUntil(5000, () -> S1A1Device.a1RuleCount(mA1.getDid()) == 1));
        // After the save the rule list shows the days without the trailing comma.
        assertTrue(S1A1TestSupport.until(walker, 5000, () -> "Mon,Wed,Fri".equals(S1A1TestSupport.text(walker, "exectue_week"))));
    }

    @Test
    public void moreOpensFirmware() throws Exception {
        // The module name given here is what the more screen shows in its name row.
        S1A1TestSupport.module(mA1, "Living room air");
        Intent intent = new Intent(S1A1TestSupport.app(), A1MoreActivity.class);
        intent.putExtra("INTENT_DEVICE", mA1);
        AppWalker walker = S1A1TestSupport.open(A1MoreActivity.class, intent);
        assertEquals("Living room air", S1A1TestSupport.text(walker, "dev_name_layout"));
        S1A1TestSupport.tap(walker, "btn_fw_update");
        assertTrue(walker.current() instanceof DevFirmwareVersionActivity);
    }
}
