/*
 * Tests for the screens that match an air conditioner to a cloud code set. Each test calls start
 * with its own account for a fresh session, adds an RM to the family, fills an intent with extras
 * and opens one screen. It then taps views by id and checks the intent the screen started, without
 * following it. The paging tests download every code file first and pass the urls and their ir ids
 * as two lists in the same order, so the page at position n belongs to ir id n. tapOnPage reaches
 * buttons that exist once per page.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.sdk.RmDevice;

/** Matching an air conditioner: from one learned code, or by trying a brand's codes, and the failed match. */
@RunWith(RobolectricTestRunner.class)
public class RmAcMatchTest {

    @Test
    public void oneTouchMatchRecognisesTheLearnedCodeAndAddsThatAc() throws Exception {
        // The account number differs in every test, so no test reuses another's sign-up.
        BLFamilyInfo family = start("13800000311");
        BLDeviceInfo rm = rm(family, "RM pro");
        // heating at 31 degrees, high fan: only remote 3021 (16-31, fan 0-3) can send it
        RmDevice.pressRemote(rm.getDid(), RmDevice.acCode(0, 1, 4, 31, 3, 0, 21, 5));
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", rm);
        RmAcMatchTypeActivity screen = open(RmAcMatchTypeActivity.class, intent);

        // settle(2500) gives the match time to finish its background work before the started
        // intent is read.
        tap(screen, "btn_ac_one_touch");
        settle(2500);

        Intent next = nextStarted(screen);
        assertNotNull("no module screen opened", next);
        assertEquals(AddRmSubModuleActivity.class.getName(), next.getComponent().getClassName());
        // The type is 10, the value the support's module helper uses for a cloud AC with a code
        // url.
        assertEquals(10, next.getIntExtra("INTENT_TYPE", 0));
        // The matched url travels inside the INTENT_EXTEND JSON string, not as an extra of its
        // own.
        String codeUrl = JSON.parseObject(next.getStringExtra("INTENT_EXTEND")).getString("codeUrl");
        // The url is also the assertion message, so a failure shows what was matched instead.
        assertTrue(codeUrl, codeUrl.contains("/irda/code_file/3021.txt?randkey="));

        // the matched code file downloads and decrypts into the library's code file
        BLCloudAcPrensenter presenter = BLCloudAcPrensenter.init(screen, codeUrl);
        assertTrue(presenter.downLoadIrCodeSyn());
        // The maximum of 31 is the top of remote 3021's 16-31 range, so this is that remote's code
        // file and no other.
        assertEquals(31, new cn.com.broadlink.blirdaconlib.BLIrdaConLib().irda_con_get_info(presenter.cloudAcCodePath()).max_temperature);
    }

    /** Taps a view on the page of the code at this position (the pager keeps its neighbours too). */
    private static void tapOnPage(RMNewCloudAcMatchActivity screen, int position, String idName) throws Exception {
        // The pager keeps neighbouring pages as children too, so a child's index need not equal
        // its page position.
        android.view.ViewGroup pager = (android.view.ViewGroup) view(screen, "vp_content");
        // ViewPager.LayoutParams.position is not public, so reflection reads the page number each
        // child was laid out for.
        java.lang.reflect.Field field = android.support.v4.view.ViewPager.LayoutParams.class.getDeclaredField("position");
        field.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View page = pager.getChildAt(i);
            if (field.getInt(page.getLayoutParams()) == position) {
                // The pause comes before the click because the app ignores a second tap within 0.5
                // s.
                pause();
                page.findViewById(screen.getResources().getIdentifier(idName, "id", screen.getPackageName())).performClick();
                settle(1500);
                return;
            }
        }
        // This is reached when the pager has no child laid out for that position, for example a
        // page two or more steps from the current one.
        throw new AssertionError("no page " + position);
    }

    @Test
    public void brandCodesAreTriedOnTheAcAndTheConfirmedOneIsAdded() throws Exception {
        BLFamilyInfo family = start("13800000312");
        BLDeviceInfo rm = rm(family, "RM pro");
        ArrayList<String> urls = new ArrayList<>();
        // The ir ids are kept in the same order as the urls, so index 1 pairs 3012 with its url.
        ArrayList<String> irids = new ArrayList<>(Arrays.asList("3011", "3012", "3013"));
        for (String irid : irids) {
            String url = codeUrl(Integer.parseInt(irid));
            // The presenter starts with a null url and the url is set afterwards, so it is not
            // given at init.
            BLCloudAcPrensenter presenter = BLCloudAcPrensenter.init(app(), null);
            presenter.setmCodeUrl(url);
            assertTrue(presenter.downLoadIrCodeSyn());
            urls.add(url);
        }
        BLRmBrandInfo brand = new BLRmBrandInfo();
        brand.setBrandid(301);
        brand.setName("Aircool");
        Intent intent = new Intent();
        intent.putExtra("INTENT_TYPE", RMNewCloudAcMatchActivity.MODE_HOT);
        intent.putExtra("INTENT_CAT", brand);
        intent.putStringArrayListExtra("INTENT_ARRAY", urls);
        intent.putStringArrayListExtra("INTENT_ARRAY_REF", irids);
        intent.putExtra("INTENT_DEVICE", rm);
        RMNewCloudAcMatchActivity screen = open(RMNewCloudAcMatchActivity.class, intent);
        // The screen opens with a notice dialog, and it must be dismissed before the pages take
        // taps.
        tapInDialog(screen.getString(cn.com.broadlink.econtrol.plus.R.string.str_common_got_it));

        // the first code does not work the AC: the second is tried
        tapOnPage(screen, 0, "btn_pwr");
        // Each button press sends exactly one code, so the sent list grows by one per tap and its
        // count shows which tap sent what.
        assertEquals(1, RmDevice.sentCodes(rm.getDid()).size());
        // The negative answer moves the pager to the next code, which makes page 1 the current
        // one.
        tap(screen, "btn_match_negative");
        tapOnPage(screen, 1, "btn_mode_cool");
        assertEquals(2, RmDevice.sentCodes(rm.getDid()).size());
        // Index 1 is the code sent from page 1, and it is decoded back into an array of AC fields.
        int[] state = cloud.RmAcEndpoints.decodeAcCode(BLCommonUtils.hexStringToByte(RmDevice.sentCodes(rm.getDid()).get(1)));
        // After the cool button, the decoded fields at index 1 and 2 must both equal 1.
        assertEquals(1, state[1]);
        assertEquals(1, state[2]);

        tap(screen, "btn_match_positive");
        Intent next = nextStarted(screen);
        assertEquals(AddRmSubModuleActivity.class.getName(), next.getComponent().getClassName());
        JSONObject extend = JSON.parseObject(next.getStringExtra("INTENT_EXTEND"));
        // The confirmed code is the second url, so the module being added carries 3012 and brand
        // 301 from the brand extra.
        assertEquals(urls.get(1), extend.getString("codeUrl"));
        assertEquals(3012, extend.getLongValue("irid"));
        assertEquals(301, extend.getLongValue("brandid"));
    }

    @Test
    public void eachRestModePageSendsWithItsOwnCodeSetsDefaults() throws Exception {
        BLFamilyInfo family = start("13800000314");
        BLDeviceInfo rm = rm(family, "RM pro");
        ArrayList<String> urls = new ArrayList<>();
        // 3011 starts with fan speed 0, 3012 (speeds 1-3) with 1
        ArrayList<String> irids = new ArrayList<>(Arrays.asList("3011", "3012"));
        for (String irid : irids) {
            BLCloudAcPrensenter presenter = BLCloudAcPrensenter.init(app(), null);
            presenter.setmCodeUrl(codeUrl(Integer.parseInt(irid)));
            assertTrue(presenter.downLoadIrCodeSyn());
            urls.add(codeUrl(Integer.parseInt(irid)));
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_TYPE", RMNewCloudAcMatchActivity.MODE_REST);
        intent.putStringArrayListExtra("INTENT_ARRAY", urls);
        intent.putStringArrayListExtra("INTENT_ARRAY_REF", irids);
        intent.putExtra("INTENT_DEVICE", rm);
        RMNewCloudAcMatchActivity screen = open(RMNewCloudAcMatchActivity.class, intent);
        tapInDialog(screen.getString(cn.com.broadlink.econtrol.plus.R.string.str_common_got_it));

        // A negative answer on page 0 without a send moves on, so the first code sent comes from
        // page 1.
        tap(screen, "btn_match_negative");
        tapOnPage(screen, 1, "btn_mode_cool");
        // A fan speed of 1 is 3012's starting value, so page 1 used its own code set's defaults.
        assertEquals(1, cloud.RmAcEndpoints.decodeAcCode(BLCommonUtils.hexStringToByte(RmDevice.sentCodes(rm.getDid()).get(0)))[4]);
        // Going back must return to page 0 and retitle the screen.
        tap(screen, "btn_match_previous");
        assertEquals(screen.getString(cn.com.broadlink.econtrol.plus.R.string.str_rm_code_match_title, 4, 5),
                ((android.widget.TextView) view(screen, "title_view")).getText().toString());
        tapOnPage(screen, 0, "btn_mode_cool");
        // Page 0 now sends with 3011's fan speed of 0, not the 1 page 1 just used.
        assertEquals(0, cloud.RmAcEndpoints.decodeAcCode(BLCommonUtils.hexStringToByte(RmDevice.sentCodes(rm.getDid()).get(1)))[4]);
    }

    @Test
    public void aCodeNoRemoteSendsEndsOnTheMatchFailedScreen() throws Exception {
        BLFamilyInfo family = start("13800000313");
        BLDeviceInfo rm = rm(family, "RM pro");
        // 35 degrees is beyond every remote of the library
        RmDevice.pressRemote(rm.getDid(), RmDevice.acCode(0, 1, 1, 35, 1, 0, 21, 5));
        // The tree carries only the hot code ids the match tries, and the url and ir id lists go
        // in empty.
        RmIrTreeResult tree = new RmIrTreeResult();
        RmIrTreeResult.RespBody body = new RmIrTreeResult.RespBody();
        RmIrTreeResult.HotIrCode hot = new RmIrTreeResult.HotIrCode();
        hot.setIrcodeid(new ArrayList<>(Arrays.asList("3011", "3012", "3013")));
        body.setHotircode(hot);
        tree.setRespbody(body);
        Intent intent = new Intent();
        intent.putExtra("INTENT_DATA", tree);
        intent.putExtra("INTENT_DEVICE", rm);
        intent.putStringArrayListExtra("INTENT_ARRAY", new ArrayList<String>());
        intent.putStringArrayListExtra("INTENT_ARRAY_REF", new ArrayList<String>());
        RmCloudAcMatchActivity screen = open(RmCloudAcMatchActivity.class, intent);

        tap(screen, "btn_start_match");
        settle(2500);
        Intent next = nextStarted(screen);
        assertNotNull("no fail screen", next);
        assertEquals(RMCloudAcMatchFailActivity.class.getName(), next.getComponent().getClassName());
        // The fail screen is opened with INTENT_TYPE 1.
        assertEquals(1, next.getIntExtra("INTENT_TYPE", 0));

        // from there the AC can still be added as a custom one
        RMCloudAcMatchFailActivity fail = open(RMCloudAcMatchFailActivity.class, next);
        // The custom path opens the add screen with type 23, which the module helper uses for a
        // custom AC.
        tap(fail, "tv_add_custom");
        Intent custom = nextStarted(fail);
        assertEquals(AddRmSubModuleActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals(23, custom.getIntExtra("INTENT_TYPE", 0));
    }
}
