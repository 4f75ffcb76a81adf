/*
 * Builds a security kit rule through its screens and checks where it ends up. The add screen
 * refuses to save with no condition. The condition comes from the trigger screen's result. The
 * command comes from the device list, which receives a plug command by a new intent and passes the
 * finished rule back to the add screen the same way. After saving, the cloud holds one rule, and
 * the hub's own rule list holds one whose id, as hex, is the cloud's key.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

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

import cloud.CloudState;
import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;

/** Security kit rules: a condition, a device command, saved to the cloud and downloaded by the hub. */
@RunWith(RobolectricTestRunner.class)
public class S1RuleTest {

    private BLDeviceInfo mHub;

    @Before
    public void setUp() throws Exception {
        S1A1TestSupport.start();
        mHub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
        // The paired door sensor is what the condition picker offers.
        S1A1TestSupport.pair(mHub, S1A1TestSupport.DOOR_CODE, 2);
    }

    /**
     * onNewIntent is protected, so reflection calls it on a screen already open, the way Android
     * hands an intent to a reused screen.
     */
    private static void onNewIntent(Activity activity, Intent intent) {
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    @Test
    public void ruleIsSavedAndDownloadedByTheHub() throws Exception {
        BLDeviceInfo plug = S1A1TestSupport.device("00000000000000000000000011270000", "Lamp plug");
        Intent intent = new Intent(S1A1TestSupport.app(), S1AddIFTTTActivity.class);
        intent.putExtra("INTENT_DEVICE", mHub);
        intent.putExtra("INTENT_OBJECT", S1A1TestSupport.sensors(mHub));
        AppWalker walker = S1A1TestSupport.open(S1AddIFTTTActivity.class, intent);
        Activity add = walker.current();
        String save = S1A1TestSupport.app().getString(R.string.str_common_save);

        S1A1TestSupport.tap(walker, save);
        // With no condition chosen, saving only shows this toast.
        assertEquals(S1A1TestSupport.app().getString(R.string.err_select_enviromental_param), ShadowToast.getTextOfLatestToast());

        // the condition: the door opens
        S1A1TestSupport.tap(walker, "set_environment_layout");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> walker.find("Door sensor") != null));
        S1A1TestSupport.tap(walker, "Door sensor");
        S1A1TestSupport.tap(walker, "Open");
        // The trigger screen is kept so that, after its save, its result can be handed to the add
        // screen.
        Activity trigger = walker.current();
        // The half-second idle gets past the app's click guard before the direct click.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        walker.find(save).performClick();
        S1A1TestSupport.deliverResult(add, trigger);
        walker.settle(300);
        // The condition shows as the sensor name and the state joined by a space.
        assertEquals("Door sensor Open", S1A1TestSupport.text(walker, "environment_value"));

        // the command: the plug's command picker hands "Lamp on" to the device list, which hands the rule back
        S1A1TestSupport.tap(walker, "set_command_layout");
        Activity devices = walker.current();
        // This is the plug command: parameter pwr with the single value 1, in the shape the
        // command picker hands over.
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
        command.putExtra("INTENT_NAME", "Lamp on");
        command.putExtra("INTENT_DATA", data);
        command.putExtra("INTENT_DEVICE", plug);
        onNewIntent(devices, command);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        walker.find(save).performClick();
        // The device list's save starts the add screen with the rule. That started intent is taken
        // from the app and passed to the add screen already open.
        onNewIntent(add, shadowOf(S1A1TestSupport.app()).getNextStartedActivity());
        walker.settle(300);
        assertEquals("Lamp on", S1A1TestSupport.text(walker, "command"));

        S1A1TestSupport.tap(walker, save);
        // Saving finishes the add screen, and this waits up to eight seconds for that.
        assertTrue(S1A1TestSupport.until(walker, 8000, () -> add.isFinishing()));
        assertEquals(S1A1TestSupport.app().getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CloudState.table("s1rules").size());
        ArrayList<cn.com.broadlink.econtrol.dataparse.data.S1IFTTT> rules = BLNetWorkDataParser.getInstace().s1ParseIftttList(
                BLLet.Controller.dnaPassthrough(mHub.getDid(), null, BLNetWorkDataParser.getInstace().s1GetIfttt()).getData());
        assertEquals(1, rules.size());
        // The hub's rule, read back by passthrough, carries the id the cloud stored the rule
        // under, so the hub downloaded the saved rule.
        assertTrue(CloudState.table("s1rules").containsKey(cn.com.broadlink.econtrol.plus.common.BLCommonUtils.bytesToHexString(rules.get(0).getId())));
    }
}
