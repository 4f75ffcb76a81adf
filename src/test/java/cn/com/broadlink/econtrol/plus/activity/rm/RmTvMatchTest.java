/*
 * These Robolectric tests follow a TV remote through the cloud code library. The path starts at
 * the RM's product list and goes through the brand list, where a brand opens the match screen.
 * There each candidate remote is tried and either rejected or confirmed, and a confirmed one is
 * saved as a type 24 module with its buttons. A second test rejects every candidate, which ends on
 * the match failed page or on the brand's button tree depending on the brand. `brandList` builds
 * the brand list's intent, and `matchScreen` opens a brand's match screen the way the brand list
 * does.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.TvStbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.RmTvStbEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.GatewaySubProductCategoryListActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.sdk.RmDevice;

/** A TV remote matched from the cloud's code library and saved as a module. */
@RunWith(RobolectricTestRunner.class)
public class RmTvMatchTest {

    static Intent brandList(BLDeviceInfo rm, int type) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_TYPE", type);
        // Only type 24 is named "TV". Any other type is named "Set-top box".
        intent.putExtra("INTENT_NAME", type == 24 ? "TV" : "Set-top box");
        intent.putExtra("INTENT_DEVICE", rm);
        return intent;
    }

    @Test
    public void aBrandsCodesAreTestedAndTheConfirmedOneIsSavedAsATvModule() throws Exception {
        BLFamilyInfo family = start("13800000401");
        BLDeviceInfo rm = rm(family);
        // the RM's page adds an appliance through the products its profile takes
        Intent adding = new Intent();
        adding.putExtra("INTENT_DEVICE", rm);
        GatewaySubProductCategoryListActivity products = open(GatewaySubProductCategoryListActivity.class, adding);
        // "Remotes" has to be opened first, because the "TV" row is found under it.
        tapRow(products.getWindow().getDecorView(), "Remotes");
        tapRow(products.getWindow().getDecorView(), "TV");
        // The brand list starts only after this wait, and it is then read from the products
        // screen.
        settle(1000);
        Intent list = nextStarted(products);
        assertEquals(RMAcTvBrandListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(24, list.getIntExtra("INTENT_TYPE", 0));
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, list);
        settle(1500);
        tapRow(brands.getWindow().getDecorView(), "Vistar");
        settle(1500);
        Intent next = nextStarted(brands);
        assertNotNull("no match screen", next);
        assertEquals(RMNewTvMatchActivity.class.getName(), next.getComponent().getClassName());

        // The match screen is also opened through an `AppWalker`. `walker.tap` below then reaches
        // the key on the page that is currently shown.
        AppWalker walker = new AppWalker().asSystem().open(RMNewTvMatchActivity.class, next.setClass(app(), RMNewTvMatchActivity.class));
        RMNewTvMatchActivity match = (RMNewTvMatchActivity) walker.current();
        // The title reads as remote 1 of 3, the brand's three candidates.
        assertEquals(match.getString(R.string.str_rm_code_match_title, 1, 3), match.getTitle().toString());
        tapInDialog(match.getString(R.string.str_common_got_it));
        tap(match, "btn_pwr");
        tap(match, "btn_mute");
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        assertEquals(RmTvStbEndpoints.code(1011, "power"), sent.get(0));
        // The sends are kept in order: power first, then mute, both from remote 1011.
        assertEquals(RmTvStbEndpoints.code(1011, "mute"), sent.get(1));

        // the first remote does not work the TV: the second one is tried and kept
        tap(match, "btn_match_negative");
        // A "no" moves on to candidate 2 of 3.
        assertEquals(match.getString(R.string.str_rm_code_match_title, 2, 3), match.getTitle().toString());
        // its key is the one on the page shown, not the first remote's page beside it
        walker.tap("btn_pwr");
        // `contains` is used because the earlier codes are still in the list.
        assertTrue(RmDevice.sentCodes(rm.getDid()).contains(RmTvStbEndpoints.code(1012, "power")));
        tap(match, "btn_match_positive");
        next = nextStarted(match);
        assertEquals(AddRmSubModuleActivity.class.getName(), next.getComponent().getClassName());
        // The add screen receives the confirmed remote's code info, id 1012.
        assertEquals(1012, ((RmTvCodeInfoResult) next.getSerializableExtra("INTENT_OBJECT")).getIrId());

        AddRmSubModuleActivity add = open(AddRmSubModuleActivity.class, next);
        tap(add, "done_btn");
        settle(1500);
        List<BLModuleInfo> modules = new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(rm.getDid());
        assertEquals(1, modules.size());
        assertEquals(24, modules.get(0).getType());
        // The extend holds the confirmed id 1012, and the module type is the TV type 24.
        assertTrue(modules.get(0).getExtend().contains("1012"));
        List<BLRmButtonInfo> buttons = new BLRmButtonInfoDao(helper()).queryBtnlist(modules.get(0).getModuleId());
        // At least one button is saved for each function of the library.
        assertTrue(buttons.size() >= RmTvStbEndpoints.FUNCTIONS.length);
    }

    /** Opens the match screen of a TV brand of the library as the brand list does. */
    private static RMNewTvMatchActivity matchScreen(BLDeviceInfo rm, String brand) {
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, brandList(rm, 24));
        // Waits for the brand list to load before looking for the brand's row.
        settle(1500);
        tapRow(brands.getWindow().getDecorView(), brand);
        settle(1500);
        RMNewTvMatchActivity match = open(RMNewTvMatchActivity.class, nextStarted(brands));
        // Dismisses the guide dialog that the match screen shows when it opens.
        tapInDialog(match.getString(R.string.str_common_got_it));
        return match;
    }

    @Test
    public void rejectingEveryCodeEndsOnTheMatchFailedPageOrOnTheBrandsButtonTree() throws Exception {
        BLFamilyInfo family = start("13800000402");
        BLDeviceInfo rm = rm(family);
        // Vistar has no match tree: after its three codes the match failed page opens
        RMNewTvMatchActivity match = matchScreen(rm, "Vistar");
        tap(match, "btn_match_negative");
        tap(match, "btn_match_negative");
        // Before the last candidate, the "no" button's text changes to mark it as the end.
        assertEquals(match.getString(R.string.str_rm_code_match_useless_end), ((android.widget.Button) view(match, "btn_match_negative")).getText().toString());
        tap(match, "btn_match_negative");
        Intent next = nextStarted(match);
        assertEquals(RMTvStbMatchFailActivity.class.getName(), next.getComponent().getClassName());

        // Novatel has a tree on its power key: the candidates' power codes are tried one by one
        match = matchScreen(rm, "Novatel");
        // All three candidates are rejected, and the brand's tree opens instead of the failed
        // page.
        for (int i = 0; i < 3; i++) {
            tap(match, "btn_match_negative");
        }
        next = nextStarted(match);
        assertEquals(RMTreeButtonMatchActivity.class.getName(), next.getComponent().getClassName());
        RMTreeButtonMatchActivity tree = open(RMTreeButtonMatchActivity.class, next);
        // Taps the icon on the pager's first child directly, without `page()`, and checks that the
        // power code of candidate 1022 was among the codes sent.
        tap(view(((android.view.ViewGroup) view(tree, "vp_button")).getChildAt(0), "iv_icon"));
        assertTrue(RmDevice.sentCodes(rm.getDid()).contains(RmTvStbEndpoints.code(1022, "power")));
    }
}
