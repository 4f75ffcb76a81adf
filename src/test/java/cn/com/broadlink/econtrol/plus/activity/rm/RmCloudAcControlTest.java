/*
 * Opens the cloud AC control screen for a module built from a numbered code set and checks what
 * the simulated RM is sent. lastSent decodes the newest code into its state fields, so each tap is
 * checked by the key, power, mode, temperature, fan speed and direction the code carries. The
 * tests also cover the mode buttons a code set hides, the direction toggle and the code set's
 * temperature ceiling. They check as well that nothing is sent while the AC is off and what state
 * is saved for the module.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.RmAcEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.RmDevice;

/** A cloud air conditioner's control screen: power, temperature, mode and fan go to the RM as IR codes. */
@RunWith(RobolectricTestRunner.class)
public class RmCloudAcControlTest {

    /** The state the last code the RM sent carries: key, power, mode, temperature, speed. */
    private static int[] lastSent(BLDeviceInfo rm) {
        // Sent codes accumulate, so only the last one is decoded and each check sees the latest
        // tap. Index 5 of the result holds the wind direction. An empty list fails with "nothing
        // sent".
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        assertFalse("nothing sent", sent.isEmpty());
        return RmAcEndpoints.decodeAcCode(BLCommonUtils.hexStringToByte(sent.get(sent.size() - 1)));
    }

    @Test
    public void powerTemperatureModeAndFanAreSentToTheRm() throws Exception {
        BLFamilyInfo family = start("13800000301");
        BLDeviceInfo rm = rm(family, "RM pro");
        // remote 3012: modes cool and heat, fan 1-3, 17-30 degrees
        BLModuleInfo module = module(family, rm, "ac1", 10, codeUrl(3012));
        Intent intent = new Intent(app(), RMCloudAcControlActivity.class);
        intent.putExtra("INTENT_MODEL", module);
        // AppWalker is used here because its tap accepts paths such as btn_temp_control/up.
        AppWalker walker = new AppWalker().asSystem().open(RMCloudAcControlActivity.class, intent);
        RMCloudAcControlActivity screen = (RMCloudAcControlActivity) walker.current();
        settle(1000);

        // the code set offers only its own modes
        assertEquals(View.VISIBLE, view(screen, "btn_mode_cool").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "btn_mode_heat").getVisibility());
        assertEquals(View.GONE, view(screen, "btn_mode_auto").getVisibility());

        tap(screen, "btn_pwr");
        int[] state = lastSent(rm);
        // The first power tap sends key 0 with power 1 at 25 degrees.
        assertEquals(0, state[0]);
        assertEquals(1, state[1]);
        assertEquals(25, state[3]);

        // the temperature control's up twice and down once: each code carries the temperature shown
        int[] temps = {26, 27, 26};
        String[] taps = {"btn_temp_control/up", "btn_temp_control/up", "btn_temp_control/down"};
        for (int i = 0; i < 3; i++) {
            walker.tap(taps[i]).settle(500);
            assertEquals(temps[i], lastSent(rm)[3]);
            assertEquals(String.valueOf(temps[i]), ((TextView) view(screen, "cur_ac_temp_view")).getText().toString());
        }

        tap(screen, "btn_mode_heat");
        state = lastSent(rm);
        // A mode tap sends key 1 together with the heat button's mode value, 4.
        assertEquals(1, state[0]);
        assertEquals(4, state[2]);

        tapControl(screen, "btn_wind_control", 1);
        // Part 1 of the wind control sends a code with speed 2.
        assertEquals(2, lastSent(rm)[4]);

        // The last state is saved under the module id ac1: on, 26 degrees, mode 4, speed 2.
        BLCloudAcInfo saved = new BLCloudAcInfoDao(helper()).queryForId("ac1");
        assertEquals(1, saved.getStatus());
        assertEquals(26, saved.getTem());
        assertEquals(4, saved.getMode());
        assertEquals(2, saved.getWindSpeed());
    }

    @Test
    public void theWindDirectionButtonSwingsTheAcInTheCodeSent() throws Exception {
        BLFamilyInfo family = start("13800000309");
        BLDeviceInfo rm = rm(family, "RM pro");
        // remote 3011: directions 0 (fixed) and 1 (swing)
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module(family, rm, "ac9", 10, codeUrl(3011)));
        RMCloudAcControlActivity screen = open(RMCloudAcControlActivity.class, intent);
        settle(1000);

        tap(screen, "btn_wind_dircte");
        // Each tap flips the direction: 1, then back to 0.
        assertEquals(1, lastSent(rm)[5]);
        tap(screen, "btn_wind_dircte");
        assertEquals(0, lastSent(rm)[5]);
    }

    @Test
    public void whileOffOnlyPowerIsSentAndLimitsHoldTheTemperature() throws Exception {
        BLFamilyInfo family = start("13800000302");
        BLDeviceInfo rm = rm(family, "RM pro");
        // remote 3032: 20-26 degrees
        BLModuleInfo module = module(family, rm, "ac2", 10, codeUrl(3032));
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMCloudAcControlActivity screen = open(RMCloudAcControlActivity.class, intent);
        settle(1000);

        tapControl(screen, "btn_temp_control", 1);
        // A temperature tap while the AC is still off sends nothing at all.
        assertTrue("a code was sent while off", RmDevice.sentCodes(rm.getDid()).isEmpty());

        tap(screen, "btn_pwr");
        for (int i = 0; i < 3; i++) {
            tapControl(screen, "btn_temp_control", 1);
        }
        // Three raises after power-on end at 26, the top of this code set's 20–26 range.
        assertEquals(26, lastSent(rm)[3]);

        tap(screen, "btn_pwr");
        // Turning off sends power 0 and makes the display invisible.
        assertEquals(0, lastSent(rm)[1]);
        assertEquals(View.INVISIBLE, view(screen, "screen_display_view").getVisibility());
    }
}
