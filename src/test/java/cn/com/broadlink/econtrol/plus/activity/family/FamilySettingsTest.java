/*
 * Drives the family-settings screens through AppWalker under Robolectric, against the cloud that
 * start resets, then checks the result twice: in the app's own family data and in the cloud's
 * stored family JSON. Before each test one account signs in and makes "Home" through the app;
 * after each, stop waits for the app's background threads so a late request cannot reach the next
 * test's cloud. Saving is asynchronous, so each test polls with until on the value it expects
 * before it asserts anything.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.set.LocalElectricityActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/**
 * Family settings (my families -> a family): its name and join permission (family property), its
 * post code and address, and the peak and valley electricity prices (local electricity).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilySettingsTest {

    /**
     * The family made in setUp. renamedAndOpenedFamilyIsSaved waits for this very object's name to
     * change, so it relies on the app updating this instance.
     */
    private BLFamilyInfo mFamily;

    @Before
    public void setUp() {
        // The same account is used in every test; start resets the cloud first, so signIn
        // registers it afresh each time.
        start("13800000001");
        mFamily = family("Home");
    }

    @After
    public void tearDown() {
        // Waits at most 5 s; a thread still busy after that is left running.
        stop();
    }

    /**
     * Looked up again on every call, so it always shows the cloud's current "familyinfo", the
     * sub-object that holds name, familylimit, postcode and mailaddress.
     */
    private JSONObject cloudInfo() {
        return cloudFamily(mFamily.getFamilyId()).getJSONObject("familyinfo");
    }

    @Test
    public void renamedAndOpenedFamilyIsSaved() {
        // The family id travels as INTENT_FAMILY_ID, and the walker settles 1000 ms so the screen
        // can load the family.
        AppWalker walker = open(FamilyQrActivity.class, mFamily.getFamilyId());
        type(walker, "family_name_view", "Villa");
        // The permission is chosen in two taps, the row and then the "open" option; the asserts
        // below expect this choice to come out as 0, both locally and as the cloud's familylimit.
        walker.tap("set_permission_layout").tap(string(R.string.str_settings_place_open));
        walker.tap(string(R.string.str_common_save));
        // The save runs in the background, so this waits, for at most 30 s, until the local name
        // changes.
        until(walker, () -> "Villa".equals(mFamily.getName()));

        assertEquals("Villa", mFamily.getName());
        assertEquals(0, mFamily.getPermissions());
        assertEquals("Villa", cloudInfo().getString("name"));
        assertEquals(0, cloudInfo().getIntValue("familylimit"));
        // Either the screen is finishing or the walker has already moved past it; both count as
        // leaving after the save.
        assertTrue(walker.describe(), walker.current().isFinishing() || !(walker.current() instanceof FamilyQrActivity));
    }

    @Test
    public void postCodeAndAddressAreSaved() {
        AppWalker walker = open(FamilyAddressEditActivity.class, mFamily.getFamilyId());
        type(walker, "post_code_view", "518000");
        type(walker, "address_view", "1 Sea Road");
        walker.tap(string(R.string.str_common_save));
        // Waits on a fresh database query rather than on mFamily, so what it confirms is the
        // stored record.
        until(walker, () -> "1 Sea Road".equals(app().mBLFamilyManager.queryFamilyInfo(mFamily.getFamilyId()).getAddress()));

        // The cloud keeps these under its own keys, postcode and mailaddress, which differ from
        // the view names.
        assertEquals("518000", cloudInfo().getString("postcode"));
        assertEquals("1 Sea Road", cloudInfo().getString("mailaddress"));
        assertEquals("1 Sea Road", app().mBLFamilyManager.queryFamilyInfo(mFamily.getFamilyId()).getAddress());
    }

    @Test
    public void peakAndValleyPricesAreSavedOnLeaving() {
        AppWalker walker = open(LocalElectricityActivity.class, mFamily.getFamilyId());
        price(walker, "high_price_layout", "1.2");
        price(walker, "low_price_layout", "0.4");
        // pause moves the main clock on 1 s so this tap is not dropped as a double tap. The prices
        // are only checked after this tap, which is the screen's way out.
        pause(walker).tap("title_left_btn");
        until(walker, () -> walker.current().isFinishing());

        // A tolerance of 0.001 absorbs float rounding: 1.2f is not exactly 1.2.
        assertEquals(1.2f, AppContents.getSettingInfo().getPeakTimeInfo().getPeakprice(), 0.001f);
        assertEquals(0.4f, AppContents.getSettingInfo().getPeakTimeInfo().getValleyprice(), 0.001f);
        assertTrue(walker.describe(), walker.current().isFinishing() || !(walker.current() instanceof LocalElectricityActivity));
    }
}
