/*
 * Checks how a family's location is chosen and saved to the simulated cloud. One route is the tip
 * page shown for a family without a location; the other is the country picker opened from the
 * family's settings. setUp creates the family, and tearDown calls stop. cloudLocation reads what
 * the cloud holds, and pick opens the picker with an optional starting value. Results from the
 * picker are handed back to the tip page by hand through returnResult.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;

/**
 * A family's location: the tip shown for a family without one (adding a device asks for it), and
 * the location picked in the family's settings (my families -> a family -> location).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyLocationTest {

    private BLFamilyInfo mFamily;

    @Before
    public void setUp() {
        start("13800000001");
        mFamily = family("Home");
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Returns null while no location has been saved, which is what the "nothing is saved" checks
     * rely on.
     */
    private JSONObject cloudLocation() {
        return cloudFamily(mFamily.getFamilyId()).getJSONObject("familyinfo").getJSONObject("location");
    }

    /**
     * Opens the picker for the family, with the current pick under INTENT_VALUE; null means there
     * is none. The 1000 ms settle lets the country list load.
     */
    private static AppWalker pick(String familyId, Object current) {
        Intent intent = new Intent(app(), CountrySelectActivity.class);
        intent.putExtra("INTENT_FAMILY_ID", familyId);
        intent.putExtra("INTENT_VALUE", (android.os.Parcelable) current);
        return new AppWalker().open(CountrySelectActivity.class, intent).settle(1000);
    }

    @Test
    public void familyWithoutLocationGetsTheCountryPicked() {
        AppWalker walker = open(NoLocTipActivity.class, mFamily.getFamilyId());
        Activity tip = walker.current();
        walker.tap("contry_view");
        until(walker, () -> walker.find("Japan") != null);
        Activity picker = walker.current();
        assertTrue(walker.describe(), picker instanceof CountrySelectActivity);
        walker.tap("Japan");
        // Passes the picker's result back to the tip page by hand. The tip page only shows the
        // country and must not save it.
        returnResult(tip, picker);
        assertEquals("Japan", text(walker, "contry_view"));
        assertNull("nothing is saved before done", cloudLocation());

        walker.tap("done_btn");
        await(10000, () -> cloudLocation() != null);
        assertEquals("JP", cloudLocation().getString("country"));
        assertEquals("JP", mFamily.getLocationObject().getCountry());
        // Saving must also update the local family object and close the tip page.
        assertTrue(tip.isFinishing());
    }

    /** A province with no cities is the pick itself; picking the same place again sends nothing. */
    @Test
    public void provinceWithoutCitiesIsSavedAndAnUnchangedPickIsNot() {
        // Bavaria has no cities, so tapping it ends the pick and saves a location whose city is
        // null.
        pick(mFamily.getFamilyId(), null).tap("Germany").tap("Bavaria");
        await(10000, () -> cloudLocation() != null);
        assertEquals("DE-BY", cloudLocation().getString("province"));
        assertNull(cloudLocation().getString("city"));
        // The cloud family's version is kept so that a later unwanted save would show as a change.
        String version = cloudFamily(mFamily.getFamilyId()).getJSONObject("familyinfo").getString("version");

        FamilyLocation location = mFamily.getLocationObject();
        // The second picker starts from the saved location, matched back to the picker's own
        // country and province entry.
        AppWalker walker = pick(mFamily.getFamilyId(), CountryContentProvider.getInstance(app())
                .matchCountryProvinceByCode(location.getCountry(), location.getProvince(), location.getCity()));
        walker.tap("Germany").tap("Bavaria");
        // A fixed 1 s wait replaces until, because the expected outcome is that nothing changes.
        // An equal version proves that no save was sent, even though the picker closed.
        await(1000);
        assertTrue(walker.current().isFinishing());
        assertEquals(version, cloudFamily(mFamily.getFamilyId()).getJSONObject("familyinfo").getString("version"));
    }
}
