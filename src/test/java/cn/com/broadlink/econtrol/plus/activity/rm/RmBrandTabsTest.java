/*
 * Opens the brand-list screens in Robolectric against a simulated cloud and checks each tab's list
 * and the intent it starts when a row is picked. The pages appear only after the brands load, so
 * the helpers poll the fragment manager and the view pager. backup builds stored user remotes
 * whose code bytes embed the irid and the function name's length. assertCodes checks those two
 * bytes to prove which backup's codes reached the next screen. Each test seeds the endpoints,
 * opens the screen, then follows the started intents with nextStarted, or delivers a result by
 * hand with receiveResult.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.TvStbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cloud.AccountEndpoints;
import cloud.CloudServer;
import cloud.ProductEndpoints;
import cloud.RmAcEndpoints;
import cloud.RmTvStbEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductListByBrandActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.fragment.RMOfficeBrandFragment;
import cn.com.broadlink.econtrol.plus.fragment.RMPanelOfficeBrandFragment;
import cn.com.broadlink.econtrol.plus.fragment.RMUserBrandFragment;
import cn.com.broadlink.econtrol.plus.fragment.RmMeBrandFragment;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.view.AcBrandListView;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * The tabs of the brand lists: the office brands grouped by letter and searched, the panel brands
 * of a gateway, the remotes other users shared and the user's own backups, each opening the next
 * screen with what it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class RmBrandTabsTest {

    /**
     * The pid of module type 24, which most screens here are opened for. Backups stored under
     * other pids are expected to stay out of these lists.
     */
    private static final String TV_PID = BLCommonUtils.rmModuleType2Pid(24);

    /** The page of that type; the pages come once the brands have loaded on a background task (at most 10 s). */
    private static <T extends Fragment> T page(FragmentActivity screen, Class<T> type) {
        // Looks through the fragments before each 200 ms settle, for up to 50 passes. A page that
        // never appears fails after about 10 s with the type's simple name.
        for (int i = 0; i < 50; i++, settle(200)) {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // isInstance also matches subclasses, so the first fragment assignable to the type
                // is returned.
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static <T extends Fragment> T tab(FragmentActivity screen, int index, Class<T> type) {
        ViewPager pager = (ViewPager) view(screen, "brand_viewpager");
        // Waits up to 50 × 200 ms for the pager's adapter, because ViewPager ignores
        // setCurrentItem while it has none. The loop does not fail by itself if the adapter never
        // arrives.
        for (int i = 0; pager.getAdapter() == null && i < 50; i++) {
            settle(200);
        }
        pager.setCurrentItem(index);
        // Settling 400 ms lets the selected page be created before page() searches for it.
        settle(400);
        return page(screen, type);
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child is cast to TextView, so this is only used on the letter index strip,
            // whose children are all text.
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** A remote a user backed up: its power and mute keys with their IR codes. */
    private static JSONObject backup(String userId, long irid, String pid, String brand, String model,
            String sharetime, double score) {
        // Builds the JSON the user-brand endpoint stores: two keys, power and mute, each with one
        // six-byte code. Byte 4 is the irid cut to a byte and byte 5 is the length of the function
        // name. For example, irid 71 gives power {0x26,0,2,0,71,5} and mute {0x26,0,2,0,71,4}.
        JSONArray data = new JSONArray();
        for (String function : new String[] {"power", "mute"}) {
            JSONObject code = new JSONObject();
            code.put("code", new byte[] {0x26, 0x00, 0x02, 0x00, (byte) irid, (byte) function.length()});
            JSONObject key = new JSONObject();
            key.put("function", function);
            key.put("name", function);
            key.put("codeList", Collections.singletonList(code));
            data.add(key);
        }
        JSONObject info = new JSONObject();
        info.put("irid", irid);
        info.put("userid", userId);
        info.put("type", pid);
        info.put("brand", brand);
        info.put("model", model);
        // nickName is the user id. moduleName is the model plus " remote", which the mine-tab test
        // expects as the new module's name.
        info.put("nickName", userId);
        info.put("moduleName", model + " remote");
        info.put("sharetime", sharetime);
        // averscore is what the user tab orders by (best first), and sharetime what the mine tab
        // orders by (newest first), as the tests below check.
        info.put("averscore", score);
        info.put("data", data);
        return info;
    }

    private static void assertCodes(long irid, RmTvCodeInfoResult codes) {
        // Checks that the codes handed on came from the backup with this irid. There must be two
        // keys, and in each code byte 4 equals the irid as a byte and byte 5 the function's
        // length, as backup() wrote them.
        assertEquals(irid, codes.getIrId());
        assertEquals(2, codes.getFunctionList().size());
        for (RmTvCodeInfo key : codes.getFunctionList()) {
            assertEquals((byte) irid, key.getCode()[4]);
            assertEquals((byte) key.getFunction().length(), key.getCode()[5]);
        }
    }

    @Test
    public void theOfficeTabGroupsBrandsByLetterAndASearchedBrandOpensItsMatch() throws Exception {
        BLFamilyInfo family = start("13800000501");
        BLDeviceInfo rm = rm(family);
        // RmTvMatchTest.brandList builds the opening intent for module type 24 on this RM.
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, RmTvMatchTest.brandList(rm, 24));
        settle(1500);
        View office = page(brands, RMOfficeBrandFragment.class).getView();
        ViewGroup list = (ViewGroup) view(office, "ac_brand_listview");
        // The list view's third child is the letter index strip, so the test depends on that child
        // order.
        ViewGroup index = (ViewGroup) list.getChildAt(2);
        // the letters in order, then "#" for names that start with a digit
        List<String> letters = texts(index);
        // The strip ends with "#" for brands that start with a digit. It is removed so the rest
        // can be checked as sorted letters.
        assertEquals("#", letters.remove(letters.size() - 1));
        List<String> sorted = new ArrayList<String>(letters);
        Collections.sort(sorted);
        assertEquals(sorted, letters);
        assertTrue(letters.containsAll(Arrays.asList("N", "V")));
        // no more than 30 brands: the index strip stays hidden
        assertEquals(View.GONE, index.getVisibility());
        // With "#" removed, letters.size() is the section index just past the last letter, which
        // is the "#" group. Its first brand starts with a digit.
        assertEquals("4K Vision", ((AcBrandListView) list).getCountry(letters.size(), 0).getName());

        // the search field opens the search screen over the office brands
        tap(view(office, "et_put_identify"));
        Intent search = nextStarted(brands);
        assertEquals(RmBrandModelChooseActivity.class.getName(), search.getComponent().getClassName());
        // The office tab tags the search with an IR source string and module type 24. The user
        // tab's search below carries no source.
        assertEquals("BroadLink", search.getStringExtra("INTENT_IRSOURCE"));
        assertEquals(24, search.getIntExtra("INTENT_TYPE", 0));
        RmBrandModelChooseActivity chooser = open(RmBrandModelChooseActivity.class, new Intent(search));
        ((EditText) view(chooser, "et_put_identify")).setText("nov");
        settle(200);
        // Lowercase input still leaves exactly one matching row after only 200 ms, so this filter
        // matches without regard to case.
        assertEquals(1, ((ListView) view(chooser, "model_data")).getAdapter().getCount());
        tapRow(chooser.getWindow().getDecorView(), "Novatel");
        assertTrue(chooser.isFinishing());
        // The chooser finishes itself with RESULT_OK, and its result intent is handed back to the
        // brand list next.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // the picked brand comes back to the office tab, which fetches its codes and opens the match
        shadowOf(brands).receiveResult(search, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        settle(1500);
        Intent match = nextStarted(brands);
        assertEquals(RMNewTvMatchActivity.class.getName(), match.getComponent().getClassName());
        assertEquals("Novatel", ((BLRmBrandInfo) match.getSerializableExtra("INTENT_CAT")).getName());
        assertEquals(rm.getDid(), ((BLDeviceInfo) match.getSerializableExtra("INTENT_DEVICE")).getDid());
        // Sorting the hot code ids makes the check independent of the order they arrive in.
        List<String> ids = new ArrayList<String>(((RmIrTreeResult) match.getSerializableExtra("INTENT_DATA"))
                .getRespbody().getHotircode().getIrcodeid());
        Collections.sort(ids);
        assertEquals(Arrays.asList("1021", "1022", "1023"), ids);
    }

    @Test
    public void whenTheOfficeBrandsFailTheTabOffersARetryAndAModuleWithoutBrand() throws Exception {
        BLFamilyInfo family = start("13800000502");
        BLDeviceInfo rm = rm(family);
        // The brand-list route is swapped for one that answers with a parameter error. The finally
        // block re-registers the AC endpoints, so the retry below gets the normal list even if
        // opening the screen throws.
        CloudServer.route("/irda/cloud_brand_list", request -> AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "busy"));
        RMAcTvBrandListActivity brands;
        try {
            brands = open(RMAcTvBrandListActivity.class, RmTvMatchTest.brandList(rm, 24));
            settle(1500);
        } finally {
            RmAcEndpoints.register();
        }
        View office = page(brands, RMOfficeBrandFragment.class).getView();
        // A failed load shows the retry view and hides the data view.
        assertEquals(View.VISIBLE, view(office, "restart_req_View").getVisibility());
        assertEquals(View.GONE, view(office, "data_sucss").getVisibility());

        tap(view(office, "fail_retry"));
        settle(1500);
        assertEquals(View.VISIBLE, view(office, "data_sucss").getVisibility());
        // After the retry, the data view is shown and section 0 starts with the same brand the
        // search found in the first test, so the list was loaded again.
        assertEquals("Novatel", ((AcBrandListView) view(office, "ac_brand_listview")).getCountry(0, 0).getName());

        // no brand fits: an empty TV module is added
        tap(view(office, "btn_no_brand"));
        Intent add = nextStarted(brands);
        assertEquals(AddRmSubModuleActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(24, add.getIntExtra("INTENT_TYPE", 0));
        // With no brand chosen, only the type goes to the add-module screen and no code object is
        // attached.
        assertNull(add.getSerializableExtra("INTENT_OBJECT"));
    }

    @Test
    public void theUserTabFindsRemotesOthersSharedAndTheChosenOneIsTried() throws Exception {
        BLFamilyInfo family = start("13800000503");
        BLDeviceInfo rm = rm(family);
        // Two backups of the type-24 pid from other users and one under module type 25's pid. Only
        // the two type-24 ones should be listed.
        RmTvStbEndpoints.addUserBrand(backup("user-a", 71, TV_PID, "Vistar", "VT-home", "2026-03-01 10:00:00", 3.5));
        RmTvStbEndpoints.addUserBrand(backup("user-b", 72, TV_PID, "Vistar", "VT-hall", "2026-02-01 10:00:00", 4.5));
        RmTvStbEndpoints.addUserBrand(backup("user-c", 73, BLCommonUtils.rmModuleType2Pid(25), "Vistar", "VT-box",
                "2026-02-01 10:00:00", 5));
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, RmTvMatchTest.brandList(rm, 24));
        settle(1500);
        // Tab index 1 is the page of remotes that other users shared.
        View user = tab(brands, 1, RMUserBrandFragment.class).getView();
        tap(view(user, "et_put_identify"));
        Intent search = nextStarted(brands);
        assertEquals(RmBrandModelChooseActivity.class.getName(), search.getComponent().getClassName());
        assertNull(search.getStringExtra("INTENT_IRSOURCE"));

        RmBrandModelChooseActivity chooser = open(RmBrandModelChooseActivity.class, search);
        EditText field = (EditText) view(chooser, "et_put_identify");
        field.setText("Vistar");
        // The test fires the keyboard's search action after typing and settles 1500 ms before
        // counting rows.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(1500);
        // the TV remotes of that brand, best rated first
        ListView rows = (ListView) view(chooser, "model_data");
        assertEquals(2, rows.getAdapter().getCount());
        // irid 72 (score 4.5) comes before 71 (score 3.5), and the pid-25 backup scored 5 is
        // absent. So the rows are filtered by pid and sorted by score, highest first.
        assertEquals(72, ((UserBrandInfoResult.UserBrandInfo) rows.getAdapter().getItem(0)).getIrid());

        // Tapping the second row makes the irid-71 check below show that the tapped row's codes
        // were sent, not the first row's.
        tapRow(chooser.getWindow().getDecorView(), "VT-home");
        Intent match = nextStarted(chooser);
        assertEquals(RMNewTvMatchActivity.class.getName(), match.getComponent().getClassName());
        // The match screen receives type 2 here, not the module type 24 the list was opened with.
        assertEquals(2, match.getIntExtra("INTENT_TYPE", 0));
        assertEquals("UserShared", match.getStringExtra("INTENT_IRSOURCE"));
        // The title joins brand and model with one space.
        assertEquals("Vistar VT-home", match.getStringExtra("INTENT_TITLE"));
        assertCodes(71, (RmTvCodeInfoResult) match.getSerializableExtra("INTENT_DATA"));
    }

    @Test
    public void theMineTabListsTheUsersOwnBackupsNewestFirstAndOneBecomesAModule() throws Exception {
        BLFamilyInfo family = start("13800000504");
        BLDeviceInfo rm = rm(family);
        String me = AppContents.getUserInfo().getUserId();
        // Two backups by the signed-in user and a newer one by another user, which must stay out
        // of the mine tab.
        RmTvStbEndpoints.addUserBrand(backup(me, 81, TV_PID, "Vistar", "VT-old", "2026-01-05 08:00:00", 0));
        RmTvStbEndpoints.addUserBrand(backup(me, 82, TV_PID, "Novatel", "NT-new", "2026-04-05 08:00:00", 0));
        RmTvStbEndpoints.addUserBrand(backup("someone-else", 83, TV_PID, "Skybox", "SB-x", "2026-05-05 08:00:00", 0));
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, RmTvMatchTest.brandList(rm, 24));
        settle(1500);
        View mine = tab(brands, 2, RmMeBrandFragment.class).getView();
        ListView rows = (ListView) view(mine, "model_data");
        assertEquals(2, rows.getAdapter().getCount());
        // The backup with the later share time (irid 82) is first, so this tab lists newest first.
        assertEquals(82, ((UserBrandInfoResult.UserBrandInfo) rows.getAdapter().getItem(0)).getIrid());

        tapRow(mine, "Vistar");
        Intent add = nextStarted(brands);
        assertEquals(AddRmSubModuleActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(24, add.getIntExtra("INTENT_TYPE", 0));
        // The add screen receives the backup's moduleName as the name. It also gets an extend JSON
        // carrying the irid and a MyShared source, beside the codes.
        assertEquals("VT-old remote", add.getStringExtra("INTENT_NAME"));
        JSONObject extend = JSON.parseObject(add.getStringExtra("INTENT_EXTEND"));
        assertEquals(81, extend.getLongValue("irid"));
        assertEquals("MyShared", extend.getString("irsource"));
        assertCodes(81, (RmTvCodeInfoResult) add.getSerializableExtra("INTENT_OBJECT"));
    }

    @Test
    public void theGatewaysPanelTabListsItsBrandsAndABrandOpensItsModels() throws Exception {
        BLFamilyInfo family = start("13800000505");
        // The product endpoints are seeded, and one more product is added under category "3" with
        // a subdevice profile.
        ProductEndpoints.seed();
        ProductEndpoints.addProduct("3", "0000000000000000000000003e4e0000", "Smoke sensor", "Acme", "SM1",
                "{\"srvs\":[\"2.15.103\"],\"issubdev\":1}");
        // The hub's script must download with status 0 before a simulated device of that pid is
        // added.
        assertEquals(0, BLLet.Controller.downloadScript(ProductEndpoints.PID_HUB).getStatus());
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_HUB, "Hub");
        BLRoomInfo room = new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId()).get(0);
        // The hub goes into the family's first room and is read back from the device cache as the
        // BLDeviceInfo the intent carries.
        app().mBLDeviceManager.insterDevice(device, room.getRoomId(), family.getFamilyId());
        BLDeviceInfo hub = app().mBLDeviceManager.queryDeivceFromCache(device.getDid());

        // as the backup list's add button opens it: the category, the gateway and the room
        Intent intent = new Intent();
        // Here INTENT_TYPE is a category string, not the int module type the RM brand list takes.
        intent.putExtra("INTENT_TYPE", "3");
        intent.putExtra("INTENT_DEVICE", hub);
        intent.putExtra("INTENT_ROOM", room);
        ProductBrandListActivity brands = open(ProductBrandListActivity.class, intent);
        settle(1500);
        // a gateway is no remote: the office brands only, without tabs
        assertEquals(View.GONE, view(brands, "brand_tab_layout").getVisibility());
        View panel = page(brands, RMPanelOfficeBrandFragment.class).getView();
        View list = view(panel, "panel_brand_listview");
        // The panel list shows letter headers (A, H) alongside brand rows; find only checks that
        // each text is present.
        assertNotNull(find(list, "A"));
        assertNotNull(find(list, "H"));
        assertNotNull(find(list, "Acme"));

        tapRow(panel, "Home");
        Intent models = nextStarted(brands);
        assertEquals(ProductListByBrandActivity.class.getName(), models.getComponent().getClassName());
        // The picked brand is passed both as a parcelable object and as a plain name, while the
        // hub and room pass through unchanged.
        assertEquals("Home", ((RmPanelBrandInfo) models.getParcelableExtra("INTENT_OBJECT")).getName());
        assertEquals("Home", models.getStringExtra("INTENT_NAME"));
        assertEquals(hub.getDid(), ((BLDeviceInfo) models.getSerializableExtra("INTENT_DEVICE")).getDid());
        assertEquals(room.getRoomId(), ((BLRoomInfo) models.getSerializableExtra("INTENT_ROOM")).getRoomId());
    }

    @Test
    public void underAPanelCategoryAnRmsOwnBackupBecomesACustomModuleWithTheCategorysKeys() throws Exception {
        BLFamilyInfo family = start("13800000506");
        BLDeviceInfo rm = rm(family);
        String switchPid = "00000000000000000000000001060100";
        JSONObject backup = backup(AppContents.getUserInfo().getUserId(), 91, switchPid, "Acme", "AC-1",
                "2026-01-05 08:00:00", 0);
        JSONArray data = backup.getJSONArray("data");
        // The two keys are renamed on and off so that their functions line up with the category's
        // keys.
        data.getJSONObject(0).put("function", "on");
        data.getJSONObject(1).put("function", "off");
        JSONObject extend = new JSONObject();
        extend.put("pid", switchPid);
        // The pid also goes into the backup as an extend JSON string, and it comes back on the add
        // intent below.
        backup.put("extend", extend.toJSONString());
        RmTvStbEndpoints.addUserBrand(backup);

        Intent intent = new Intent();
        intent.putExtra("INTENT_TYPE", "00000000000000000000000000000006");
        intent.putExtra("INTENT_DEVICE", rm);
        ProductBrandListActivity brands = open(ProductBrandListActivity.class, intent);
        settle(1500);
        // Opened for a category on an RM, the screen shows its tabs, unlike the gateway case
        // above.
        assertEquals(View.VISIBLE, view(brands, "brand_tab_layout").getVisibility());
        View mine = tab(brands, 2, RmMeBrandFragment.class).getView();
        tapRow(mine, "Acme");
        Intent add = nextStarted(brands);
        assertEquals(AddRmSubModuleActivity.class.getName(), add.getComponent().getClassName());
        // The added module gets module type 27, not a type passed in the intent.
        assertEquals(27, add.getIntExtra("INTENT_TYPE", 0));
        // the keys are the category's (On, Off), each with the backed-up code of its function
        List<RmTvCodeInfo> keys = ((RmTvCodeInfoResult) add.getSerializableExtra("INTENT_OBJECT")).getFunctionList();
        assertEquals(Arrays.asList("on", "off"), Arrays.asList(keys.get(0).getFunction(), keys.get(1).getFunction()));
        assertEquals(Arrays.asList("On", "Off"), Arrays.asList(keys.get(0).getName(), keys.get(1).getName()));
        // Byte 4 of the first key's code is still 91, so the backed-up code was paired with the
        // category key by function.
        assertEquals(91, keys.get(0).getCode()[4]);
        assertEquals(switchPid, JSON.parseObject(add.getStringExtra("INTENT_EXTEND")).getString("pid"));
    }

    @Test
    public void anRfBackupIsRefusedOnAnRmThatCannotSendRf() throws Exception {
        BLFamilyInfo family = start("13800000507");
        // an RM without RF (its profile has no "rfscan")
        String pid = "00000000000000000000000083270000";
        assertEquals(0, BLLet.Controller.downloadScript(pid).getStatus());
        // A simulated RM of this pid is added to the family's first room and read back from the
        // cache, giving the screen an RM without RF.
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(pid, "RM mini");
        String roomId = new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId()).get(0).getRoomId();
        app().mBLDeviceManager.insterDevice(device, roomId, family.getFamilyId());
        BLDeviceInfo rm = app().mBLDeviceManager.queryDeivceFromCache(device.getDid());
        JSONObject backup = backup(AppContents.getUserInfo().getUserId(), 95, TV_PID, "Vistar", "VT-rf",
                "2026-01-05 08:00:00", 0);
        // an RF code: its first byte is outside the IR range 30..60
        backup.getJSONArray("data").getJSONObject(0).getJSONArray("codeList").getJSONObject(0)
                .put("code", new byte[] {(byte) 0xb2, 0x00, 0x02, 0x00, 95, 5});
        // Only the power key's code is replaced, so one RF code is enough here for the whole
        // backup to be refused.
        RmTvStbEndpoints.addUserBrand(backup);

        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, RmTvMatchTest.brandList(rm, 24));
        settle(1500);
        tapRow(tab(brands, 2, RmMeBrandFragment.class).getView(), "Vistar");
        // The refusal is an alert with the unsupported-RF message, and the null from nextStarted
        // shows no screen was started.
        assertEquals(brands.getString(R.string.str_not_support_rf_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextStarted(brands));
    }
}
