/*
 * These Robolectric tests drive the TV matching screens one activity at a time. Each test builds
 * an intent by hand, opens the screen, and taps views found by their id name. It then checks the
 * codes the RM sent, as `RmDevice.sentCodes` records them, and follows the intent the screen
 * started into the next screen. The signed-in family, the RM, `open`, `tap` and `settle` come from
 * `TvStbTestSupport`, and each test starts with its own account number. The local helpers build
 * brand and code-tree intents, find a pager's shown page, and wait for a screen that starts only
 * after background work. Saved modules and their buttons are read back through the DAOs.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.TvStbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.RmTvStbEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.sdk.RmDevice;

/** Matching a TV by its keys' tree, the match screen's number and media pages, match failed, models, fan, combo. */
@RunWith(RobolectricTestRunner.class)
public class RmTvMatchMoreTest {

    /**
     * Both `name` and `brand` carry the same string. `codes` passes type 1 and the fan models test
     * passes type 9.
     */
    private static BLRmBrandInfo brand(long brandid, String name, int type) {
        BLRmBrandInfo brand = new BLRmBrandInfo();
        brand.setBrandid(brandid);
        brand.setName(name);
        brand.setBrand(name);
        brand.setType(type);
        return brand;
    }

    /** The intent the TV match screen opens a brand's code tree with (type 1: TV in the library). */
    private static Intent codes(BLDeviceInfo rm, long brandid, String name) {
        Intent intent = new Intent();
        // The presenter builds the brand's code tree for category 1 before the screen opens, so
        // the screen starts with the tree already in `INTENT_DATA`.
        intent.putExtra("INTENT_DATA", new BLIRServicePresenter(app()).getIrCodeTree(1, brandid));
        intent.putExtra("INTENT_CAT", brand(brandid, name, 1));
        intent.putExtra("INTENT_DEVICE", rm);
        intent.putExtra("INTENT_NAME", "TV");
        // 24 is the module type that the saved module and the match failed page are later checked
        // against.
        intent.putExtra("INTENT_TYPE", 24);
        return intent;
    }

    /** The screen the activity opens once its background work is done (waits up to 8 s). */
    private static Intent started(Activity activity) {
        Intent next = nextStarted(activity);
        // Polls up to 40 times with 200 ms settles, 40 × 200 = 8000 ms, and returns null if
        // nothing has started by then.
        for (int i = 0; next == null && i < 40; i++) {
            settle(200);
            next = nextStarted(activity);
        }
        return next;
    }

    /** The page of the pager that is shown (its layout params hold the page's position). */
    private static View page(Activity screen, String pager) throws Exception {
        ViewPager vp = (ViewPager) view(screen, pager);
        // The child index of a `ViewPager` does not tell which page is shown, because neighbouring
        // pages are also laid out as children. So the private `position` of each child's layout
        // params is read by reflection and compared with `getCurrentItem`.
        java.lang.reflect.Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (position.getInt(vp.getChildAt(i).getLayoutParams()) == vp.getCurrentItem()) {
                return vp.getChildAt(i);
            }
        }
        // Reached when no child's position equals the current item. The error names that item.
        throw new AssertionError("no page " + vp.getCurrentItem());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the shown candidate's key, then answers whether the TV reacted. */
    private static void tryKey(RMTreeButtonMatchActivity tree, boolean works) throws Exception {
        // Tapping the key icon on the shown page must bring up the yes/no bar `ll_match` before
        // the answer can be tapped.
        tap(view(page(tree, "vp_button"), "iv_icon"));
        assertEquals(View.VISIBLE, view(tree, "ll_match").getVisibility());
        tap(tree, works ? "btn_match_positive" : "btn_match_negative");
    }

    @Test
    public void theKeyTreeIsWalkedByYesAndNoToARemoteThatIsTestedAndSaved() throws Exception {
        BLFamilyInfo family = start("13800000461");
        BLDeviceInfo rm = rm(family);
        RMTreeButtonMatchActivity tree = open(RMTreeButtonMatchActivity.class, codes(rm, 110, "Wavecrest"));
        assertEquals(tree.getString(R.string.str_rm_button_match_power), text(view(page(tree, "vp_button"), "tv_name")));

        // power: the first candidate does nothing, the second does
        tryKey(tree, false);
        // `get(0)` also proves that nothing was sent before this tap. The first power candidate is
        // remote 1101.
        assertEquals(RmTvStbEndpoints.code(1101, "power"), RmDevice.sentCodes(rm.getDid()).get(0));
        // After a "no", the subscript moves on to candidate 2 of the same key.
        assertEquals(tree.getString(R.string.str_rm_button_match_subscript, 2), text(view(tree, "tv_subscript")));
        tryKey(tree, true);
        // A "yes" on 1102's power code takes its branch of the tree, and the branch restarts the
        // subscript at 1.
        assertEquals(RmTvStbEndpoints.code(1102, "power"), last(rm));

        // its children ask for the mute key, from their first candidate
        assertEquals(tree.getString(R.string.str_rm_button_match_subscript, 1), text(view(tree, "tv_subscript")));
        assertEquals(tree.getString(R.string.str_rm_button_match_mute), text(view(page(tree, "vp_button"), "tv_name")));
        tryKey(tree, false);
        assertEquals(RmTvStbEndpoints.code(1102, "mute"), last(rm));
        tryKey(tree, true);
        // Confirming 1103's mute ends the walk. The remote is then fetched in the background, so
        // `started` waits for the match screen rather than reading it at once.
        assertEquals(RmTvStbEndpoints.code(1103, "mute"), last(rm));

        // the remote the answers lead to is downloaded and tested on the match screen
        Intent next = started(tree);
        assertEquals(RMNewTvMatchActivity.class.getName(), next.getComponent().getClassName());
        // `MODE_TREE` tells the match screen that it came from a tree walk, which shows in the
        // tree title checked below.
        assertEquals(RMNewTvMatchActivity.MODE_TREE, next.getIntExtra("INTENT_TYPE", -1));
        RMNewTvMatchActivity match = open(RMNewTvMatchActivity.class, next);
        assertEquals(match.getString(R.string.str_rm_code_match_tree_title), match.getTitle().toString());
        // The match screen opens with a guide dialog that must be dismissed before its keys can be
        // tapped.
        tapInDialog(match.getString(R.string.str_common_got_it));
        tap(match, "btn_pwr");
        assertEquals(RmTvStbEndpoints.code(1103, "power"), last(rm));
        tap(match, "btn_match_positive");
        // A "yes" on the match screen opens the add screen directly, so no wait is needed here.
        AddRmSubModuleActivity add = open(AddRmSubModuleActivity.class, nextStarted(match));
        tap(add, "done_btn");
        assertEquals(RMTvActivity.class.getName(), started(add).getComponent().getClassName());
        List<BLModuleInfo> modules = new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(rm.getDid());
        assertEquals(1, modules.size());
        // Exactly one module is saved, and its extend holds the chosen remote's id 1103.
        assertTrue(modules.get(0).getExtend().contains("1103"));
    }

    @Test
    public void aTreeThatRunsOutOffersTheRemotesItCannotTellApartElseTheMatchFailedPage() throws Exception {
        BLFamilyInfo family = start("13800000462");
        BLDeviceInfo rm = rm(family);
        RMTreeButtonMatchActivity tree = open(RMTreeButtonMatchActivity.class, codes(rm, 110, "Wavecrest"));
        // Both power candidates are rejected, so the tree cannot narrow the choice any further.
        tryKey(tree, false);
        tryKey(tree, false);
        // The dialog offers the remotes left in that branch, and "sure" accepts them. The match
        // screen then lists them, and its title reads as the first of 2.
        tapInDialog(tree.getString(R.string.str_common_sure));
        Intent next = started(tree);
        assertEquals(RMNewTvMatchActivity.class.getName(), next.getComponent().getClassName());
        RMNewTvMatchActivity match = open(RMNewTvMatchActivity.class, next);
        assertEquals(match.getString(R.string.str_rm_code_match_title, 1, 2), match.getTitle().toString());
        tapInDialog(match.getString(R.string.str_common_got_it));
        tap(match, "btn_pwr");
        // The first offered remote is 1101, so its power code is the one sent.
        assertEquals(RmTvStbEndpoints.code(1101, "power"), last(rm));

        // Novatel's tree has no such remotes: the match failed page opens
        tree = open(RMTreeButtonMatchActivity.class, codes(rm, 102, "Novatel"));
        // For brand 102 the same two rejections open the match failed page straight away, with no
        // dialog. That is why `nextStarted` is enough here.
        tryKey(tree, false);
        tryKey(tree, false);
        next = nextStarted(tree);
        assertEquals(RMTvStbMatchFailActivity.class.getName(), next.getComponent().getClassName());
        // The TV type 24 from the intent is passed on to the failed page.
        assertEquals(24, next.getIntExtra("INTENT_TYPE", 0));
    }

    @Test
    public void theNumberAndMediaPagesSendThePagesCodesAndEachPressCountsAsATest() throws Exception {
        BLFamilyInfo family = start("13800000463");
        BLDeviceInfo rm = rm(family);
        Intent intent = codes(rm, 101, "Vistar");
        // Without `INTENT_TYPE` the screen does not take `MODE_TREE`. It opens on the brand's
        // first remote, 1011, whose codes the asserts below expect.
        intent.removeExtra("INTENT_TYPE");
        RMNewTvMatchActivity match = open(RMNewTvMatchActivity.class, intent);
        tapInDialog(match.getString(R.string.str_common_got_it));
        View remote = page(match, "vp_content");

        // The number pad is its own activity, yet its presses send the codes of the remote shown
        // on the match screen.
        tap(view(remote, "btn_num"));
        RMTvMatchNumActivity numbers = open(RMTvMatchNumActivity.class, nextStarted(match));
        tap(numbers, "btn_num_7");
        assertEquals(RmTvStbEndpoints.code(1011, "7"), last(rm));
        // After one press, the yes/no bar on the match screen is still hidden.
        assertEquals(View.GONE, view(match, "ll_match").getVisibility());
        // the library's remote has no dot key: nothing is sent, yet the press counts
        assertEquals(numbers.getResources().getColor(R.color.button_unlearn_text),
                ((Button) view(numbers, "btn_num_changge")).getCurrentTextColor());
        tap(numbers, "btn_num_changge");
        // The dot key sent nothing, so only the "7" code is in the list.
        assertEquals(1, RmDevice.sentCodes(rm.getDid()).size());
        // The bar shows after the second press, even though that press sent nothing. Presses are
        // counted, not codes sent.
        assertEquals(View.VISIBLE, view(match, "ll_match").getVisibility());
        tap(numbers, "tv_back");
        assertTrue(numbers.isFinishing());

        // The shown page is read again from the match screen rather than reusing `remote`.
        tap(view(page(match, "vp_content"), "btn_medio"));
        RMTvMatchMediaActivity media = open(RMTvMatchMediaActivity.class, nextStarted(match));
        tap(media, "btn_play");
        assertEquals(RmTvStbEndpoints.code(1011, "play"), last(rm));
        tap(media, "btn_stop");
        // The media screen also sends remote 1011's codes.
        assertEquals(RmTvStbEndpoints.code(1011, "stop"), last(rm));
    }

    @Test
    public void theMatchFailedPageAddsTheRemoteWithoutCodesOrGivesUp() throws Exception {
        BLFamilyInfo family = start("13800000464");
        BLDeviceInfo rm = rm(family);
        // The intent has no code tree, brand or code info. It gives only the RM, a name and type
        // 24.
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", rm);
        intent.putExtra("INTENT_NAME", "TV");
        intent.putExtra("INTENT_TYPE", 24);
        RMTvStbMatchFailActivity fail = open(RMTvStbMatchFailActivity.class, intent);
        assertEquals(fail.getString(R.string.str_rm_button_match_fail_title), fail.getTitle().toString());
        tap(fail, "btn_add");
        Intent next = nextStarted(fail);
        assertEquals(AddRmSubModuleActivity.class.getName(), next.getComponent().getClassName());
        // No code info is handed on, so the module the add screen saves has no codes.
        assertNull(next.getSerializableExtra("INTENT_OBJECT"));
        AddRmSubModuleActivity add = open(AddRmSubModuleActivity.class, next);
        tap(add, "done_btn");
        assertEquals(RMTvActivity.class.getName(), started(add).getComponent().getClassName());
        BLModuleInfo module = new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(rm.getDid()).get(0);
        assertEquals(24, module.getType());
        // Every saved button must have an empty code list. If there are no buttons, the loop
        // checks nothing.
        for (BLRmButtonInfo button : new BLRmButtonInfoDao(helper()).queryBtnlist(module.getModuleId())) {
            assertTrue(button.getCodeList().isEmpty());
        }

        // a custom fan panel that matched nothing gets the panel's default keys, as a type 27 panel
        intent.putExtra("INTENT_TYPE", 20801);
        fail = open(RMTvStbMatchFailActivity.class, intent);
        tap(fail, "btn_add");
        next = nextStarted(fail);
        // The panel type 20801 given to the failed page becomes type 27 on the add screen.
        assertEquals(27, next.getIntExtra("INTENT_TYPE", 0));
        assertTrue(next.getStringExtra("INTENT_EXTEND").contains("00000000000000000000000041510000"));
        RmTvCodeInfoResult keys = (RmTvCodeInfoResult) next.getSerializableExtra("INTENT_OBJECT");
        assertEquals("power", keys.getFunctionList().get(0).getFunction());
        // The default keys come with names but no codes. The first key is power.
        assertNull(keys.getFunctionList().get(0).getCode());

        // giving up goes back to the brand list
        fail.onBackPressed();
        // Going back asks for confirmation first, and "yes" opens the brand list.
        tapInDialog(fail.getString(R.string.str_common_yes));
        assertEquals(RMAcTvBrandListActivity.class.getName(), nextStarted(fail).getComponent().getClassName());
    }

    @Test
    public void aModelFoundInTheBrandsListIsSavedAsAFanWhoseKeysSendItsCodes() throws Exception {
        BLFamilyInfo family = start("13800000465");
        BLDeviceInfo rm = rm(family);
        Intent intent = new Intent();
        intent.putExtra("INTENT_CAT", brand(930, "Zephyr", 9));
        intent.putExtra("INTENT_DEVICE", rm);
        // The models list is given the family's first room along with the brand and the RM.
        intent.putExtra("INTENT_ROOM", new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId()).get(0));
        intent.putExtra("INTENT_NAME", "Fan");
        RmModeListActivity models = open(RmModeListActivity.class, intent);
        android.widget.ListView list = (android.widget.ListView) view(models, "model_listview");
        // Polls for the model list to load, up to 40 × 200 ms.
        for (int i = 0; list.getAdapter().getCount() == 0 && i < 40; i++) {
            settle(200);
        }
        assertEquals(2, list.getAdapter().getCount());
        ((TextView) view(models, "et_put_identify")).setText("50");
        settle(200);
        // Typing "50" filters the two models down to one and shows the clear icon.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(models, "iv_clear").getVisibility());

        // the model's code file is downloaded and the fan saved with its keys
        tapRow(models.getWindow().getDecorView(), "ZE-50");
        Intent next = started(models);
        // After saving, the app returns to the home page with the new module in `INTENT_MODEL`.
        assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
        BLModuleInfo module = (BLModuleInfo) next.getSerializableExtra("INTENT_MODEL");
        // The module is saved as type 26, even though the brand was given as type 9.
        assertEquals(26, module.getType());
        // One button is saved for each fan key.
        assertEquals(RmTvStbEndpoints.FAN_KEYS.length, new BLRmButtonInfoDao(helper()).queryBtnlist(module.getModuleId()).size());

        // the fan screen, as a fan module's tile opens it
        intent = new Intent();
        intent.putExtra("INTENT_DEVICE", rm);
        intent.putExtra("INTENT_MODEL", module);
        RMFanActivity fan = open(RMFanActivity.class, intent);
        tap(fan, "btn_power");
        // The fan keys send the codes of the chosen model's file, id 9302.
        assertEquals(RmTvStbEndpoints.code(9302, "power"), last(rm));
        tap(fan, "btn_wind_speed_add");
        assertEquals(RmTvStbEndpoints.code(9302, "wind_speed_increase"), last(rm));
        tap(fan, "btn_timer_120");
        assertEquals(RmTvStbEndpoints.code(9302, "timer_120_min"), last(rm));
    }

    @Test
    public void theComboScreenShowsItsNameIconAndCommandList() throws Exception {
        start("13800000467");
        // An empty intent is enough for the combo screen to lay out its name, icon and command
        // list.
        RMComboActivity combo = open(RMComboActivity.class, new Intent());
        assertTrue(view(combo, "module_name_view").isShown());
        assertTrue(view(combo, "combo_key_icon") instanceof android.widget.ImageView);
        assertTrue(view(combo, "cmd_listview").isShown());
    }
}
