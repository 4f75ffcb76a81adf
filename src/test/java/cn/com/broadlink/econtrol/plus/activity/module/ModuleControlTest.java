/*
 * Drives the app under Robolectric from its launcher to the home page and checks one plug module's
 * card there. Tapping the card opens the control menu, and the menu's Switch action sends power on
 * to the simulated plug. The card's cached state follows the plug's power value and shows the
 * matching on or off icon. Setup starts a session that yields the family, adds one simulated plug,
 * and adds its "Desk lamp" module in the living room through the add-module screen.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import static cn.com.broadlink.econtrol.plus.activity.module.ModuleTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.AdapterView;

import java.util.Collections;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.activity.ModuleControlActivity;
import cn.com.broadlink.econtrol.plus.adapter.ModuleAdapter;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/** A module's control menu, opened from its card on the home page, and the card itself. */
@RunWith(RobolectricTestRunner.class)
public class ModuleControlTest {

    private BLDNADevice mPlug;
    private BLModuleInfo mModule;

    @Before
    public void setUp() throws Exception {
        BLFamilyInfo family = start("13800000012");
        mPlug = plug("Plug 1");
        mModule = addPlugModule(mPlug, room(family, "Living room"), "Desk lamp");
        // The location is written both to the cloud's family table and to the local family row, so
        // the home page finds it whichever copy it reads.
        locate(family);
    }

    @Test
    public void plugCardOpensMenuAndSwitchTurnsThePlugOn() {
        AppWalker walker = launchHome();
        assertNotNull(walker.describe(), walker.find("Desk lamp"));
        // The tap's settle, a plain wait and a second settle all run before the check, because the
        // menu screen is asserted only once the work started by the tap has been processed.
        walker.tap("Desk lamp").settle(500);
        await(300);
        walker.settle(300);
        assertTrue(walker.describe(), walker.current() instanceof ModuleControlActivity);
        assertNotNull(walker.describe(), walker.find("Timer"));

        walker.tap("Switch").settle(1500);
        // singletonList(1) requires exactly one recorded "pwr" value for the plug, and that value
        // must be 1 (on).
        assertEquals(Collections.<Object>singletonList(1), BLLet.Controller.simulatedValues(mPlug.getDid(), "pwr"));
    }

    @Test
    public void plugCardFollowsThePlugState() throws Exception {
        AppWalker walker = launchHome();
        ModuleAdapter cards = (ModuleAdapter) ((AdapterView<?>) walker.find("module_gridview")).getAdapter();
        // The adapter has no state for the module right after launch, so this polls up to 10
        // times, settling 500 ms each time, until one arrives.
        for (int i = 0; i < 10 && cards.queryModuleState(mModule.getModuleId()) == null; i++) {
            walker.settle(500);
        }
        // The first state is off (0), shown with "lamp_off.png", the close icon that lamp() gives
        // the appliance.
        assertEquals(0, cards.queryModuleState(mModule.getModuleId()).getValue());
        assertEquals("lamp_off.png", cards.queryModuleState(mModule.getModuleId()).getIconPath());

        // Power is set through the SDK wrapper rather than the UI, so the card must pick the
        // change up on its own; up to 20 polls of 500 ms give it time.
        BLLetWrapperUtil.dnaCtrl(mPlug.getPid(), mPlug.getDid(), null, BLDevCtrDataUtils.pwrSet(1));
        for (int i = 0; i < 20 && cards.queryModuleState(mModule.getModuleId()).getValue() != 1; i++) {
            walker.settle(500);
        }
        assertEquals(1, cards.queryModuleState(mModule.getModuleId()).getValue());
        assertEquals("lamp_on.png", cards.queryModuleState(mModule.getModuleId()).getIconPath());
    }
}
