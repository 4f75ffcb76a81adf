/*
 * Robolectric tests for the standby screen of a simulated SP2 plug. setUp starts the cloud server,
 * initializes the SDK, resets the simulation, adds the plug and switches its power on through a
 * "set" of pwr to 1. The tests either open StandbyActivity directly with a given BLStandbyInfo or
 * reach it from the plug's "more" screen. They then read the plug's simulated "standbypower"
 * value, written as enabled flag and watts joined by "|".
 */
package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.StandbyActivity;
import cn.com.broadlink.econtrol.plus.activity.StandbyScanActivity;
import cn.com.broadlink.econtrol.plus.activity.sp.SpMoreActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLStandbyInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SpDevice;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/**
 * Standby power of a smart plug, as the plug's "more" screen opens it (its standby row): the switch, the measure
 * (ten one-second samples of the plug's current power, rounded average) and saving it to the plug.
 */
@RunWith(RobolectricTestRunner.class)
public class StandbyTest {

    /**
     * App-side record of the simulated plug, with its did, pid and name copied, passed to each
     * screen as INTENT_DEVICE.
     */
    private BLDeviceInfo mPlug;

    @Before
    public void setUp() {
        CloudServer.start();
        app().initEControlSDK();
        BLLet.Controller.resetSimulation();
        BLDNADevice dev = BLLet.Controller.addSimulatedDevice(SpDevice.SP2_PID, "Desk plug");
        BLLet.Controller.addDevice(dev);
        mPlug = new BLDeviceInfo();
        mPlug.setDid(dev.getDid());
        mPlug.setPid(dev.getPid());
        mPlug.setName("Desk plug");
        BLStdControlParam on = new BLStdControlParam();
        on.setAct("set");
        on.getParams().add("pwr");
        BLStdData.Value one = new BLStdData.Value();
        one.setVal(1);
        on.getVals().add(new ArrayList<>(Collections.singletonList(one)));
        // The switch-on must succeed, or the test stops here before any screen opens.
        assertTrue(BLLet.Controller.dnaControl(dev.getDid(), null, on).succeed());
    }

    private AppWalker open(boolean enabled, int power) {
        BLStandbyInfo info = new BLStandbyInfo();
        info.setEnbale(enabled);
        info.setStandbyPwr(power);
        // The standby info goes in as INTENT_ACTION and the plug as INTENT_DEVICE, the same keys
        // the screen's result uses.
        Intent intent = new Intent(app(), StandbyActivity.class).putExtra("INTENT_ACTION", info).putExtra("INTENT_DEVICE", mPlug);
        return new AppWalker().open(StandbyActivity.class, intent);
    }

    /** The plug's "more" screen, then its standby row: it opens with the state the plug reports. */
    private AppWalker openFromMore() {
        // The plug's UI script is downloaded synchronously before the "more" screen opens.
        app().mBLSDKUtils.downLoadDevUiScriptSync(SpDevice.SP2_PID);
        Intent intent = new Intent(app(), SpMoreActivity.class).putExtra("INTENT_DEVICE", mPlug);
        AppWalker walker = new AppWalker().open(SpMoreActivity.class, intent).settle(1000);
        walker.tap("stadby_layout").settle(1000);
        assertTrue(walker.describe(), walker.current() instanceof StandbyActivity);
        return walker;
    }

    private String standby() {
        // Returns the first simulated "standbypower" value as text. For example, "1|2" after
        // saving an enabled 2 W measure, and "0|2" once it is disabled again.
        return String.valueOf(BLLet.Controller.simulatedValues(mPlug.getDid(), "standbypower").get(0));
    }

    @Test
    public void unmeasuredPlugIsMeasuredSavedAndShown() {
        // The load is set before the screen opens. The row shows "0W" since nothing has been
        // measured, and with this load the scan later yields 2 W.
        SpDevice.setLoad(mPlug.getDid(), 1500);
        AppWalker walker = openFromMore();
        Activity standby = walker.current();
        assertEquals("0W", ((TextView) find(walker, "standby_value_view")).getText().toString());

        walker.tap("standby_enable_box");
        walker.tap(string(R.string.str_appliances_detect_power_consumption));
        assertTrue(walker.describe(), walker.current() instanceof StandbyScanActivity);
        Activity scan = walker.current();
        // The 11.5-second settle covers the ten one-second samples, with time to spare before the
        // measured value is read.
        walker.tap("btn_submit").settle(11500);
        assertEquals("2W", ((TextView) find(walker, "standby_value_view")).getText().toString());

        // Submitting writes enabled 1 with 2 W to the plug and finishes the scan screen.
        pause(walker).tap("btn_submit").settle(1000);
        assertEquals("1|2", standby());
        assertTrue(scan.isFinishing());
        // The scan's result is passed back to the standby screen, which must then show the
        // measured 2 W.
        deliverResult(standby, scan);
        assertEquals("2W", ((TextView) find(walker, "standby_value_view")).getText().toString());

        walker.tap("standby_enable_box").settle(1000);
        // Unticking changes only the flag: the measured 2 W is kept, and going back returns the
        // same disabled 2 W info to the caller.
        assertEquals("0|2", standby());
        walker.run("back");
        BLStandbyInfo back = (BLStandbyInfo) shadowOf(standby).getResultIntent().getSerializableExtra("INTENT_ACTION");
        assertTrue(!back.isEnbale() && back.getStandbyPwr() == 2);
    }

    @Test
    public void measuredPlugTogglesWithoutMeasuringAgain() {
        // The plug was already measured at 3 W, so ticking it writes "1|3" straight away and stays
        // on the standby screen without opening a scan.
        AppWalker walker = open(false, 3);
        walker.tap("standby_enable_box").settle(1000);
        assertEquals("1|3", standby());
        assertTrue(walker.current() instanceof StandbyActivity);
    }
}
