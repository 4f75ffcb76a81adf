package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/** Create a family: my families -> "+" -> create -> name -> country, province, city -> home page. */
@RunWith(RobolectricTestRunner.class)
public class FamilyCreateTest {

    @Before
    public void setUp() {
        start("13800000001");
    }

    @Test
    public void namedFamilyWithItsCityBecomesTheCurrentOne() {
        AppWalker walker = new AppWalker().open(FamilyCreateNameActivity.class,
                new Intent(app(), FamilyCreateNameActivity.class)).settle(300);
        type(walker, "family_name_view", "Beach House");
        walker.tap("btn_save").settle(1500);
        assertTrue(walker.describe(), walker.current() instanceof CountrySelectActivity);

        walker.tap("China").tap("Guangdong").tap("Shenzhen");
        await(2000);

        assertEquals(1, app().mBLFamilyManager.getFamilyList().size());
        BLFamilyInfo family = app().mBLFamilyManager.getFamilyList().get(0);
        assertEquals("Beach House", family.getName());
        assertEquals("CN-44-03", family.getLocationObject().getCity());
        JSONObject cloud = cloudFamily(family.getFamilyId());
        assertNotNull(cloud);
        assertEquals("CN-44", cloud.getJSONObject("familyinfo").getJSONObject("location").getString("province"));
        Intent home = nextScreen();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(family.getFamilyId(), home.getStringExtra("INTENT_FAMILY_ID"));
    }
}
