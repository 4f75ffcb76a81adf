/*
 * Drives one whole set-top-box setup through Robolectric, using the TvStbTestSupport helpers. A
 * provider brand chosen in the brand list leads to the provider list. A province and city returned
 * from the address chooser decide which providers are listed, and the chosen provider opens the
 * match screen. Its two test keys must send that remote's codes in order before the confirmation
 * hands type 25 to the add-module screen. That screen's save must store one module together with
 * its channel buttons.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.TvStbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cloud.RmTvStbEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.sdk.RmDevice;

/** A set-top box: its area and provider, the brand's codes tested, and the module saved with the provider's channels. */
@RunWith(RobolectricTestRunner.class)
public class RmStbMatchTest {

    @Test
    public void aProvidersBoxIsMatchedAndSavedWithItsChannelLine() throws Exception {
        BLFamilyInfo family = start("13800000411");
        // The location JSON is put on the family before any screen opens, so every screen that
        // reads it later sees this value.
        family.setLocation("{\"country\":\"1\"}");
        BLDeviceInfo rm = rm(family);
        // RmTvMatchTest.brandList builds the brand-list intent for module type 25, the same type
        // that the add-module intent must carry at the end.
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, RmTvMatchTest.brandList(rm, 25));
        // The wait lets the list finish loading, so the row to tap exists when tapRow searches the
        // view tree.
        settle(1500);
        tapRow(brands.getWindow().getDecorView(), "Skybox");
        Intent next = nextStarted(brands);
        // This brand must lead to the provider list rather than straight to matching.
        assertEquals(RMStbBrandListActivity.class.getName(), next.getComponent().getClassName());

        RMStbBrandListActivity providers = open(RMStbBrandListActivity.class, next);
        tap(providers, "btn_address");
        Intent address = nextStarted(providers);
        assertEquals(RMStbAddressChooseActivity.class.getName(), address.getComponent().getClassName());
        ProvinceInfo province = new ProvinceInfo();
        province.setProvinceid(110000);
        province.setProvince("Beijing");
        CityInfo city = new CityInfo();
        city.setCityid(110100);
        city.setCity("Beijing");
        // The chooser's answer is faked: the province goes under INTENT_CROP_X and the city under
        // INTENT_CROP_Y, then it is delivered as a RESULT_OK result for the address intent started
        // above.
        Intent chosen = new Intent();
        chosen.putExtra("INTENT_CROP_X", province);
        chosen.putExtra("INTENT_CROP_Y", city);
        shadowOf(providers).receiveResult(address, Activity.RESULT_OK, chosen);
        // The wait gives the provider list for the chosen city time to load before a row is
        // picked.
        settle(1500);
        tapRow(providers.getWindow().getDecorView(), "Capital Cable");
        settle(1500);
        next = nextStarted(providers);
        assertEquals(RMNewStbMatchActivity.class.getName(), next.getComponent().getClassName());
        // The tapped provider row must pass provider id 501 on through the INTENT_PROVIDER extra.
        assertEquals(501, ((RmStbProviderInfo) next.getSerializableExtra("INTENT_PROVIDER")).getProviderid());

        RMNewStbMatchActivity match = open(RMNewStbMatchActivity.class, next);
        // The guide dialog that comes up when the match screen opens is closed through its got-it
        // button before any key is tapped.
        tapInDialog(match.getString(R.string.str_common_got_it));
        tap(match, "btn_pwr");
        tap(match, "btn_ok");
        // sentCodes lists this RM's codes in the order they were sent, so index 0 must be power
        // and index 1 ok, both for remote 2011.
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        assertEquals(RmTvStbEndpoints.code(2011, "power"), sent.get(0));
        assertEquals(RmTvStbEndpoints.code(2011, "ok"), sent.get(1));
        tap(match, "btn_match_positive");
        next = nextStarted(match);
        assertEquals(AddRmSubModuleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(25, next.getIntExtra("INTENT_TYPE", 0));

        tap(open(AddRmSubModuleActivity.class, next), "done_btn");
        settle(1500);
        List<BLModuleInfo> modules = new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(rm.getDid());
        // Exactly one module of type 25 for this RM shows the save ran once and kept the type
        // passed to it.
        assertEquals(1, modules.size());
        assertEquals(25, modules.get(0).getType());
        List<String> channels = new ArrayList<String>();
        for (BLRmButtonInfo button : new BLRmButtonInfoDao(helper()).queryBtnlist(modules.get(0).getModuleId())) {
            // Only buttons of type 3 are collected, each written as name=extend, so a check such
            // as "News One=1" pairs a channel name with its number.
            if (button.getType() == 3) {
                channels.add(button.getName() + "=" + button.getExtend());
            }
        }
        assertTrue(channels.toString(), channels.contains("News One=1"));
        assertTrue(channels.toString(), channels.contains("Music Box=5"));
    }
}
