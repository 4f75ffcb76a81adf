/*
 * Robolectric tests of an RM's set-top box screens. stbModule saves a box for library remote 2011
 * through AddRmSubModuleActivity, the way the match screen hands it on; each test then opens a
 * screen with that module and drives it through taps, list rows and dialogs. Sent codes are
 * checked with last(rm) against RmTvStbEndpoints.code. Stored buttons are read back through the
 * DAO, and channel() picks the channel buttons out of them by name. Cloud effects are read from
 * the CloudState tables stb_channel_numbers, ir_revisions and feedback. Screens that start others
 * are followed with nextStarted, and their results are fed back with receiveResult, as the system
 * would.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.TvStbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import cloud.CloudState;
import cloud.RmTvStbEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.sdk.RmDevice;

/** A matched set-top box: its keys, its channel screens (send, edit, pick, custom) and its corrections. */
@RunWith(RobolectricTestRunner.class)
public class RmStbChannelTest {

    /** Saves remote 2011 as a set-top box of provider 501 in Beijing, with its channel line, as the match screen hands it on. */
    static BLModuleInfo stbModule(BLDeviceInfo rm) throws Exception {
        // The code set of irid 2011 is fetched first and handed to the add screen as
        // INTENT_OBJECT.
        RmTvCodeInfoResult codes = new BLIRServicePresenter(app()).getIrCode("2011");
        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", codes);
        intent.putExtra("INTENT_DEVICE", rm);
        // Provider 501 and city 110100 set here are what later tests depend on: the cloud key
        // "501/1", the ready screen's city check, and the "Beijing" operator text.
        intent.putExtra("INTENT_EXTEND", "{\"irid\":2011,\"brandid\":201,\"providerid\":501,\"provinceid\":110000,\"cityid\":110100,\"irsource\":\"BroadLink\"}");
        intent.putExtra("INTENT_NAME", "Box");
        intent.putExtra("INTENT_TYPE", 25);
        intent.putExtra("INTENT_VALUE", true);
        tap(open(AddRmSubModuleActivity.class, intent), "done_btn");
        settle(1500);
        // The box is taken to be the first module stored on this RM; get(0) throws if the add
        // screen saved nothing.
        return new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(rm.getDid()).get(0);
    }

    /** The module's channel button of this name (null: none). */
    static BLRmButtonInfo channel(BLModuleInfo module, String name) throws Exception {
        // Channel buttons are the module's buttons of type 3, matched on the exact name. The first
        // match is returned, and null lets tests assert that a channel was deleted.
        for (BLRmButtonInfo button : new BLRmButtonInfoDao(helper()).queryBtnlist(module.getModuleId())) {
            if (button.getType() == 3 && name.equals(button.getName())) {
                return button;
            }
        }
        return null;
    }

    /**
     * The text goes straight into the number field's inner EditText, with no key events.
     */
    static void typeNumber(Activity activity, String number) {
        ((InputTextView) view(activity, "tv_num_view")).getEditText().setText(number);
    }

    /** The channel screen of the box, with the channel editor opened on a channel in edit mode. */
    static Intent editorOf(RMStbChannelActivity channels, String name) {
        // Edit switches the channel screen into edit mode, where a tapped row opens an editor
        // instead of sending. The started intent is returned without being opened.
        tapText(channels, channels.getString(R.string.str_common_edit));
        tapRow(channels.getWindow().getDecorView(), name);
        return nextStarted(channels);
    }

    static Intent with(BLModuleInfo module) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        return intent;
    }

    @Test
    public void keysSendTheirCodesAndChannelsTheirNumbers() throws Exception {
        BLFamilyInfo family = start("13800000431");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo box = stbModule(rm);
        RMStbActivity stb = open(RMStbActivity.class, with(box));
        tap(stb, "btn_pwr");
        // Each key sends the code its function has in library remote 2011, checked as the latest
        // code sent through the RM.
        assertEquals(RmTvStbEndpoints.code(2011, "power"), last(rm));
        tap(stb, "btn_ok");
        assertEquals(RmTvStbEndpoints.code(2011, "ok"), last(rm));
        // Channel up is the up button inside the BLRMControlBtnView, reached through getUpButton
        // rather than an id.
        tap(((BLRMControlBtnView) view(stb, "stb_channel_control")).getUpButton());
        assertEquals(RmTvStbEndpoints.code(2011, "channel_up"), last(rm));

        tap(stb, "btn_channel");
        Intent next = nextStarted(stb);
        assertEquals(RMStbChannelActivity.class.getName(), next.getComponent().getClassName());
        RMStbChannelActivity channels = open(RMStbChannelActivity.class, next);
        // Outside edit mode a channel row sends its number; "Music Box" is channel 5, a single
        // digit, so the one last code is digit 5.
        tapRow(channels.getWindow().getDecorView(), "Music Box");
        assertEquals(RmTvStbEndpoints.code(2011, "5"), last(rm));
    }

    /** A channel's number corrected: taken numbers and unlearned keys are refused, a good one is kept here and in the cloud. */
    @Test
    public void aChannelsNumberIsCorrectedLocallyAndInTheCloud() throws Exception {
        BLFamilyInfo family = start("13800000432");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo box = stbModule(rm);
        RMStbChannelActivity channels = open(RMStbChannelActivity.class, with(box));
        Intent next = editorOf(channels, "News One");
        assertEquals(RMStbChannelEditActivity.class.getName(), next.getComponent().getClassName());
        RMStbChannelEditActivity edit = open(RMStbChannelEditActivity.class, next);
        String save = edit.getString(R.string.str_common_save);

        // "3" already belongs to another channel, so save shows the "number exists" hint in place
        // and the editor stays open.
        typeNumber(edit, "3");
        tapText(edit, save);
        TextView hint = (TextView) view(edit, "tv_num_hint_view");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(edit.getString(R.string.str_tv_channel_num_exist), hint.getText().toString());

        // "1.5" needs the dot key, which this box has no code for. A dialog offers to learn it,
        // and the study guide is asked for "dot" only, while the stored number stays "1".
        typeNumber(edit, "1.5");
        tapText(edit, save);
        tapInDialog(edit.getString(R.string.str_goto_unstudy));
        Intent study = nextStarted(edit);
        assertEquals(RMBtnStduyGuideActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(Arrays.asList("dot"), Arrays.asList(study.getStringArrayExtra("INTENT_ARRAY")));
        assertEquals("1", channel(box, "News One").getExtend());

        // "15" is free and uses only digit keys the library has. It is saved, the editor finishes,
        // and the cloud's number for provider 501, channel 1 becomes 15.
        typeNumber(edit, "15");
        tapText(edit, save);
        settle(2000);
        assertTrue(edit.isFinishing());
        assertEquals("15", channel(box, "News One").getExtend());
        assertEquals(15, ((Number) CloudState.table("stb_channel_numbers").get("501/1")).intValue());

        channels = open(RMStbChannelActivity.class, with(box));
        tapRow(channels.getWindow().getDecorView(), "News One");
        settle(1500);
        // Sending "News One" now sends digit 1 and then digit 5, the last two codes sent.
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        assertEquals(Arrays.asList(RmTvStbEndpoints.code(2011, "1"), RmTvStbEndpoints.code(2011, "5")),
                sent.subList(sent.size() - 2, sent.size()));
    }

    /** A listed channel's number edited to just the dot, whose key is learned: saved, and the editor closes. */
    @Test
    public void aChannelNumberOfJustTheDotIsSaved() throws Exception {
        BLFamilyInfo family = start("13800000439");
        BLModuleInfo box = stbModule(rm(family));
        // The dot key gets a code (the library's ok code), so it counts as learned and a number of
        // just "." is accepted.
        BLRmButtonInfo dot = new BLRmButtonInfo();
        dot.setFunction("dot");
        dot.setName("dot");
        cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo code = new cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo();
        code.setCode(RmTvStbEndpoints.code(2011, "ok"));
        dot.getCodeList().add(code);
        new BLRmButtonInfoDao(helper()).createOrUpdateBtn(dot, box.getModuleId());
        RMStbChannelActivity channels = open(RMStbChannelActivity.class, with(box));
        RMStbChannelEditActivity edit = open(RMStbChannelEditActivity.class, editorOf(channels, "News One"));

        typeNumber(edit, ".");
        tapText(edit, edit.getString(R.string.str_common_save));
        settle(2000);
        assertTrue(edit.isFinishing());
        assertEquals(".", channel(box, "News One").getExtend());
    }

    /** A channel deleted, then added back by picking it from the channel list. */
    @Test
    public void aDeletedChannelIsAddedBackFromTheChannelList() throws Exception {
        BLFamilyInfo family = start("13800000433");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo box = stbModule(rm);
        RMStbChannelActivity channels = open(RMStbChannelActivity.class, with(box));
        tapText(channels, channels.getString(R.string.str_common_edit));
        View row = find(channels.getWindow().getDecorView(), "Kids Land");
        // The climb goes from the matched text up to the row, the direct child of the AdapterView,
        // so the row's own delete button can be found.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        tap(view(row, "btn_delete"));
        tapInDialog(channels.getString(R.string.str_common_sure));
        settle(1500);
        // Once deletion is confirmed, the button is gone from the database and the row from the
        // screen.
        assertNull(channel(box, "Kids Land"));
        assertNull(find(channels.getWindow().getDecorView(), "Kids Land"));

        // out of edit mode, the last cell adds a channel
        channels = open(RMStbChannelActivity.class, with(box));
        AdapterView<?> grid = (AdapterView<?>) view(channels, "module_gridview");
        // Outside edit mode, the grid's last cell is the add cell; its child view and position are
        // both passed to the click.
        grid.performItemClick(grid.getChildAt(grid.getCount() - 1), grid.getCount() - 1, 0);
        settle(400);
        Intent next = nextStarted(channels);
        assertEquals(RMStbChannelEditActivity.class.getName(), next.getComponent().getClassName());
        RMStbChannelEditActivity edit = open(RMStbChannelEditActivity.class, next);
        tap(edit, "btn_channel_layout");
        Intent pick = nextStarted(edit);
        assertEquals(RMStbChannelListActivity.class.getName(), pick.getComponent().getClassName());
        RMStbChannelListActivity list = open(RMStbChannelListActivity.class, pick);
        // the screen's layout is set once the channels are loaded
        for (int i = 0; i < 75 && list.findViewById(R.id.btn_custom_channel) == null; i++) {
            settle(200);
        }
        tap(list, "btn_custom_channel");
        assertEquals(RMStbChannelCustomEditActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        // Picking "Kids Land" finishes the list with that channel as its result, which is handed
        // back to the editor through receiveResult.
        tapRow(list.getWindow().getDecorView(), "Kids Land");
        assertTrue(list.isFinishing());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("Kids Land", ((TextView) view(edit, "tv_name_view")).getText().toString());
        // The list supplies the channel's number, 4. Saving stores it as the extend value and as
        // channel id 4, unlike a custom channel, which gets id 0.
        assertEquals("4", ((InputTextView) view(edit, "tv_num_view")).getTextString());
        tapText(edit, edit.getString(R.string.str_common_save));
        settle(2000);
        BLRmButtonInfo added = channel(box, "Kids Land");
        assertEquals("4", added.getExtend());
        assertEquals(4, added.getChannelId());
    }

    /** Learn (the box's menu): a key learned again, tested, confirmed and saved; the library remote's correction goes to the cloud. */
    @Test
    public void aKeyLearnedAgainReplacesTheLibrarysCode() throws Exception {
        BLFamilyInfo family = start("13800000435");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo box = stbModule(rm);
        RMStbActivity stb = open(RMStbActivity.class, with(box));
        // Item 0 of the box's more menu opens the key editor, RMStbEditActivity.
        stb.onMoreMenuItemClick(0);
        Intent next = nextStarted(stb);
        assertEquals(RMStbEditActivity.class.getName(), next.getComponent().getClassName());
        RMStbEditActivity edit = open(RMStbEditActivity.class, next);
        String learned = "26000400abcd010d";
        // The pressed code is what the RM reports while learning, so the study of the power key
        // captures it.
        RmDevice.pressRemote(rm.getDid(), learned);
        // The power row is found by the key's display name for the "power" function.
        View row = find(edit.getWindow().getDecorView(), BLRMConstants.getRmBtnNameByFuncation(edit, "power"));
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        tap(view(row, "btn_study"));
        settle(3000);
        // After learning, a dialog offers a test. btn_test sends the learned code, yes accepts it,
        // and save stores it and posts a correction under "2011/power".
        Dialog test = ShadowDialog.getLatestDialog();
        tap(view(test.getWindow().getDecorView(), "btn_test"));
        settle(1000);
        assertEquals(learned, last(rm));
        tapInDialog(edit.getString(R.string.str_common_yes));
        tapText(edit, edit.getString(R.string.str_common_save));
        settle(2000);
        assertTrue(edit.isFinishing());
        assertEquals(learned, CloudState.table("ir_revisions").get("2011/power"));

        // A reopened box sends the learned code for power in place of the library's.
        stb = open(RMStbActivity.class, with(box));
        tap(stb, "btn_pwr");
        assertEquals(learned, last(rm));
    }

    /** The address pickers: the province (Beijing by default), then a city of it; both are needed. */
    @Test
    public void aProvinceAndACityOfItArePicked() throws Exception {
        start("13800000436");
        RMStbAddressChooseActivity choose = open(RMStbAddressChooseActivity.class, new Intent());
        settle(1000);
        assertEquals("Beijing", ((TextView) view(choose, "btn_province")).getText().toString());
        // Beijing is filled in by default, but save is refused while no city is chosen, so the
        // screen stays open.
        tapText(choose, choose.getString(R.string.str_common_save));
        assertFalse(choose.isFinishing());

        tap(choose, "btn_province");
        Intent pick = nextStarted(choose);
        assertEquals(RMStbProvinceListActivity.class.getName(), pick.getComponent().getClassName());
        RMStbProvinceListActivity provinces = open(RMStbProvinceListActivity.class, pick);
        tapRow(provinces.getWindow().getDecorView(), "Shanghai");
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, shadowOf(provinces).getResultIntent());
        assertEquals("Shanghai", ((TextView) view(choose, "btn_province")).getText().toString());

        tap(choose, "btn_city");
        pick = nextStarted(choose);
        assertEquals(RMStbCityListActivity.class.getName(), pick.getComponent().getClassName());
        RMStbCityListActivity cities = open(RMStbCityListActivity.class, pick);
        // The city list holds only the picked province's cities, so Beijing is absent; Shanghai's
        // city, also named "Shanghai", is picked.
        assertNull(find(cities.getWindow().getDecorView(), "Beijing"));
        tapRow(cities.getWindow().getDecorView(), "Shanghai");
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        tapText(choose, choose.getString(R.string.str_common_save));
        assertTrue(choose.isFinishing());
        Intent result = shadowOf(choose).getResultIntent();
        // The result carries the province under INTENT_CROP_X (310000) and the city under
        // INTENT_CROP_Y (310100).
        assertEquals(310000, ((ProvinceInfo) result.getSerializableExtra("INTENT_CROP_X")).getProvinceid());
        assertEquals(310100, ((CityInfo) result.getSerializableExtra("INTENT_CROP_Y")).getCityid());
    }

    /**
     * The ready screen reads the city, the provider and the brand (201, "Skybox") from these
     * extras.
     */
    private static Intent ready(long cityid, long providerid) {
        CityInfo city = new CityInfo();
        city.setCityid(cityid);
        RmStbProviderInfo provider = new RmStbProviderInfo();
        provider.setProviderid(providerid);
        BLRmBrandInfo brand = new BLRmBrandInfo();
        brand.setBrandid(201);
        brand.setName("Skybox");
        Intent intent = new Intent();
        intent.putExtra("INTENT_CROP_Y", city);
        intent.putExtra("INTENT_PROVIDER", provider);
        intent.putExtra("INTENT_CAT", brand);
        return intent;
    }

    /** The ready screen (nothing opens it) downloads the provider's code files and hands on to matching; a provider of another city has none. */
    @Test
    public void theReadyScreenDownloadsTheProvidersCodes() throws Exception {
        start("13800000437");
        // Provider 501 with city 310100 has no code files, so nothing is started and the static
        // list stays empty.
        RMStbMatchReadyActivity ready = open(RMStbMatchReadyActivity.class, ready(310100, 501));
        tap(ready, "btn_sure");
        settle(1500);
        assertNull(nextStarted(ready));
        assertTrue(RMStbMatchReadyActivity.list.isEmpty());

        ready = open(RMStbMatchReadyActivity.class, ready(110100, 501));
        assertEquals("Skybox", ((TextView) view(ready, "brand_name_view")).getText().toString());
        tap(ready, "btn_sure");
        settle(2000);
        Intent next = nextStarted(ready);
        assertNotNull(next);
        assertEquals(RMNewStbMatchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(501, ((RmStbProviderInfo) next.getSerializableExtra("INTENT_PROVIDER")).getProviderid());
        // The static list holds the two downloaded remotes, 2011 and 2012, each with one code per
        // entry of RmTvStbEndpoints.FUNCTIONS; the list of irids is the failure message.
        assertEquals(2, RMStbMatchReadyActivity.list.size());
        List<Long> irids = new java.util.ArrayList<Long>();
        for (cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult codes : RMStbMatchReadyActivity.list) {
            irids.add(codes.getIrId());
            assertEquals(RmTvStbEndpoints.FUNCTIONS.length, codes.getFunctionList().size());
        }
        assertTrue(irids.toString(), irids.containsAll(Arrays.asList(2011L, 2012L)));
    }

    /** A channel the list lacks, added by hand with the box's area and operator, and sent to the cloud as feedback. */
    @Test
    public void aCustomChannelIsSavedAndReported() throws Exception {
        BLFamilyInfo family = start("13800000434");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo box = stbModule(rm);
        // as the channel list's "custom channel" button opens it
        Intent next = new Intent();
        next.putExtra("INTENT_MODULE", box);
        RMStbChannelCustomEditActivity custom = open(RMStbChannelCustomEditActivity.class, next);
        settle(1500);
        // The operator line is filled in after loading, from the box's provider.
        assertTrue(((TextView) view(custom, "provider_view")).getText().toString().endsWith("Capital Cable"));
        ((InputTextView) view(custom, "tv_name_view")).getEditText().setText("Local TV");
        typeNumber(custom, "7");
        tapText(custom, custom.getString(R.string.str_common_save));
        BLRmButtonInfo added = null;
        // The test polls up to 30 × 200 ms = 6 s for the saved channel; if it never appears, the
        // latest toast text is the failure message.
        for (int i = 0; i < 30 && added == null; i++) {
            settle(200);
            added = channel(box, "Local TV");
        }
        assertNotNull(ShadowToast.getTextOfLatestToast(), added);
        assertEquals("7", added.getExtend());
        assertEquals(0, added.getChannelId());
        assertEquals(RMStbChannelActivity.class.getName(), nextStarted(custom).getComponent().getClassName());
        // A feedback message counts only if its info names the channel, the operator and the city.
        boolean reported = false;
        for (Object message : CloudState.table("feedback").values()) {
            String info = ((com.alibaba.fastjson.JSONObject) message).getString("info");
            reported |= info.contains("Local TV") && info.contains("Capital Cable") && info.contains("Beijing");
        }
        assertTrue(reported);

        // in edit mode a custom channel opens the custom editor again
        RMStbChannelActivity channels = open(RMStbChannelActivity.class, with(box));
        // In edit mode a custom channel, which has id 0, opens the custom editor rather than the
        // normal one.
        assertEquals(RMStbChannelCustomEditActivity.class.getName(),
                editorOf(channels, "Local TV").getComponent().getClassName());
    }
}
