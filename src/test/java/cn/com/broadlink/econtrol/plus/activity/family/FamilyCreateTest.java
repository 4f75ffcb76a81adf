/*
 * Checks family creation along two routes against the simulated cloud. The first route starts at
 * the name page and continues through the country, province and city pickers. The second starts
 * from app launch for a user without a family. Both routes wait until the cloud table holds one
 * family with a location. They then compare the app's family list, the stored location codes and
 * the next screen's intent.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/** Create a family: my families -> "+" -> create -> name -> country, province, city -> home page; the first one from the start. */
@RunWith(RobolectricTestRunner.class)
public class FamilyCreateTest {

    @Before
    public void setUp() {
        start("13800000001");
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * The number of families in the cloud table; the tests start from none and wait for exactly
     * one.
     */
    private static int cloudFamilies() {
        return CloudState.table("families").size();
    }

    /**
     * Returns the location of the first family the table yields, or null while the table is empty.
     * With the single family the tests wait for, that family is the new one.
     */
    private static Object cloudLocation() {
        for (Object family : CloudState.<JSONObject>table("families").values()) {
            return ((JSONObject) family).getJSONObject("familyinfo").get("location");
        }
        return null;
    }

    @Test
    public void namedFamilyWithItsCityBecomesTheCurrentOne() {
        // The 300 ms settle lets the name page finish loading before text is typed into it.
        AppWalker walker = new AppWalker().open(FamilyCreateNameActivity.class,
                new Intent(app(), FamilyCreateNameActivity.class)).settle(300);
        type(walker, "family_name_view", "Beach House");
        walker.tap("btn_save");
        until(walker, () -> walker.find("China") != null);
        assertTrue(walker.describe(), walker.current() instanceof CountrySelectActivity);

        walker.tap("China").tap("Guangdong").tap("Shenzhen");
        // Waits up to 10 s for both conditions, so no check runs while the family exists without
        // its location.
        await(10000, () -> cloudFamilies() == 1 && cloudLocation() != null);

        assertEquals(1, app().mBLFamilyManager.getFamilyList().size());
        BLFamilyInfo family = app().mBLFamilyManager.getFamilyList().get(0);
        assertEquals("Beach House", family.getName());
        // China is country 1, whose families get the set-top box areas and providers
        assertEquals("1", family.getLocationObject().getCountry());
        // The city is held as a code; the province code is checked on the cloud copy rather than
        // on the local object.
        assertEquals("440300", family.getLocationObject().getCity());
        JSONObject cloud = cloudFamily(family.getFamilyId());
        assertNotNull(cloud);
        assertEquals("440000", cloud.getJSONObject("familyinfo").getJSONObject("location").getString("province"));
        // nextScreen gives the intent of the next activity started. It must be the home page and
        // carry the new family's id.
        Intent home = nextScreen();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(family.getFamilyId(), home.getStringExtra("INTENT_FAMILY_ID"));
    }

    /** From the start: a signed-in user without a family -> "Start smart home" -> a country. */
    @Test
    public void firstFamilyFromTheStart() {
        // Launches with every permission granted and dismisses the "Got it" prompt before the
        // welcome page.
        AppWalker walker = new AppWalker().grantAll().launch().tap("Got it");
        until(walker, () -> walker.current() instanceof WelcomeHomePageActivity);
        walker.tap("btn_start_smart_home");
        until(walker, () -> walker.find("Japan") != null);
        walker.tap("Japan");
        await(10000, () -> cloudFamilies() == 1 && cloudLocation() != null);

        assertEquals(1, app().mBLFamilyManager.getFamilyList().size());
        BLFamilyInfo family = app().mBLFamilyManager.getFamilyList().get(0);
        // Japan is stored as "JP". Because no name was typed, the family takes the default name
        // resource.
        assertEquals("JP", family.getLocationObject().getCountry());
        assertEquals(string(R.string.str_defalut_family_name), family.getName());
        assertEquals(HomePageActivity.class.getName(), nextScreen().getComponent().getClassName());
    }
}
