/*
 * Covers the plug screen's home tab. The switch sets pwr on the simulated plug to 1 and then 0,
 * and the current-power text follows the load the plug reports. A second test opens the screen
 * under a language-only default locale: the currency stays blank but switching still works.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SpDevice;

/** The plug screen's home tab: the switch, read back from the plug, and the power it draws now. */
@RunWith(RobolectricTestRunner.class)
public class SpPlugHomeTest {

    @Before
    public void setUp() {
        SpTestSupport.start();
    }

    @Test
    public void switchTurnsPlugOnAndOffAndShowsItsPower() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP2_PID, "Desk plug");
        // A load of 75500 shows as 75.5, so the figure is displayed divided by 1000.
        SpDevice.setLoad(plug.getDid(), 75500);
        AppWalker walker = SpTestSupport.open(plug, SpTestSupport.module(plug, "Desk lamp"));

        SpTestSupport.tap(walker, "btn_switch");
        assertTrue(SpTestSupport.until(walker, 3000,
                () -> Collections.<Object>singletonList(1).equals(BLLet.Controller.simulatedValues(plug.getDid(), "pwr"))));
        // The result of this until is ignored; the assertEquals below then reports the text
        // actually shown if it never matched.
        SpTestSupport.until(walker, 8000, () -> "75.5".equals(SpTestSupport.text(walker, "cyr_pwr_textview")));
        assertEquals("75.5", SpTestSupport.text(walker, "cyr_pwr_textview"));

        SpTestSupport.tap(walker, "btn_switch");
        assertTrue(SpTestSupport.until(walker, 3000,
                () -> Collections.<Object>singletonList(0).equals(BLLet.Controller.simulatedValues(plug.getDid(), "pwr"))));
        // The load stays set, yet with the plug off the screen must fall to 0.0.
        SpTestSupport.until(walker, 8000, () -> "0.0".equals(SpTestSupport.text(walker, "cyr_pwr_textview")));
        assertEquals("0.0", SpTestSupport.text(walker, "cyr_pwr_textview"));
    }

    @Test
    public void plugOpensOnAPhoneWhoseLanguageHasNoCountry() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP2_PID, "Hall plug");
        // Language only, no country: the case the currency view below must survive.
        Locale.setDefault(Locale.ENGLISH);
        AppWalker walker = SpTestSupport.open(plug, SpTestSupport.module(plug, "Hall lamp"));

        // No country, so no currency to name; the switch still works.
        assertEquals("", SpTestSupport.text(walker, "currency_code_view"));
        SpTestSupport.tap(walker, "btn_switch");
        assertTrue(SpTestSupport.until(walker, 3000,
                () -> Collections.<Object>singletonList(1).equals(BLLet.Controller.simulatedValues(plug.getDid(), "pwr"))));
    }
}
