/*
 * Exercises the home page and its neighbouring screens from a launch, with the cloud, the SDK and
 * the database prepared by HomeTestSupport. Every test starts from a user signed in with the
 * family "Sunny home" and a "Kettle plug" card in its Kitchen room. Some tests add a second
 * family, simulated SDK devices or a cloud notice before launching. Screens are driven by view id
 * names and shown text through AppWalker, and popups are read from Robolectric's latest popup
 * window.
 */
package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudState;
import cloud.HomeEndpoints;
import com.alibaba.fastjson.JSONArray;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.activity.set.SystemSetActivity;
import cn.com.broadlink.econtrol.plus.activity.thrid.ThridServiceListActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.server.BLSDKUpdateService;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.RmDevice;
import cn.com.broadlink.sdk.SpDevice;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import q.rorbin.badgeview.QBadgeView;

/**
 * The home page after login (start -> home): the family dropdown, the rooms pager with the module
 * cards kept in the database, the add popup, the "me" page and the left menu; the welcome page
 * for a user without a family.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    private BLLoginResult mUser;

    private BLFamilyInfo  mFamily;

    @Before
    public void setUp() throws Exception {
        // The result is kept for its user id, which the notice tests send to.
        mUser = signedIn("13800000001");
        mFamily = family("Sunny home");
        // room() finds Kitchen among the new family's rooms by name and fails if it is not there;
        // the card gets type 3.
        module(mFamily, room(mFamily, "Kitchen"), "Kettle plug", 3);
    }

    private static PopupWindow popup() {
        // Both the family dropdown and the add menu are popups, and this returns whichever one was
        // shown last.
        return shadowOf(app()).getLatestPopupWindow();
    }

    private static String familyName(AppWalker walker) {
        return ((TextView) find(walker, "family_name_view")).getText().toString();
    }

    @Test
    public void startShowsTheFamilyItsRoomsAndModuleCards() {
        AppWalker walker = home();
        assertTrue(walker.describe(), walker.current() instanceof HomePageActivity);
        assertEquals("Sunny home", familyName(walker));
        assertNotNull(walker.describe(), walker.find("Kitchen"));
        assertNotNull(walker.describe(), walker.find("Kettle plug"));
    }

    /** Switching to a family brings the scripts of its devices (BLSDKUpdateService). */
    @Test
    public void shownFamilysDeviceScriptsAreFetched() throws Exception {
        // No profile exists for the plug's pid before home starts, so finding one afterwards shows
        // the fetch happened.
        BLDNADevice plug = BLLet.Controller.addSimulatedDevice(SpDevice.SP_MINI_PID, "Desk plug");
        familyDevice(mFamily, room(mFamily, "Kitchen"), plug);
        assertNull(BLLet.Controller.queryProfileByPid(SpDevice.SP_MINI_PID));
        home();
        // Home is expected to start the update service with SDKUPATEACTION. Robolectric only
        // records started services, so the test creates the service and runs the command itself.
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals(BLSDKUpdateService.SDKUPATEACTION, update.getAction());
        Robolectric.buildService(BLSDKUpdateService.class, update).create().startCommand(0, 1);
        // Gives the service's work time to finish before the profile is queried.
        await(1000, 1);
        assertNotNull(BLLet.Controller.queryProfileByPid(SpDevice.SP_MINI_PID));
    }

    /** The Devices tab lists the family's devices, a remote among them. */
    @Test
    public void devicesTabListsTheFamilysRemote() throws Exception {
        BLDNADevice remote = BLLet.Controller.addSimulatedDevice(RmDevice.RM_PIDS[1], "Hall remote");
        familyDevice(mFamily, room(mFamily, "Kitchen"), remote);
        BLModuleInfo card = module(mFamily, room(mFamily, "Kitchen"), "Hall remote", 3);
        // module() saved the card without a device; setting the did and saving again ties the card
        // to the remote.
        card.setDid(remote.getDid());
        new BLModuleInfoDao(helper()).createOrUpdate(card);
        AppWalker walker = home();
        // dev_layout is the Devices tab.
        walker.tap("dev_layout").settle(1000);
        assertNotNull(walker.describe(), walker.find("Hall remote"));
    }

    @Test
    public void familyDropdownSwitchesTheShownFamily() {
        BLFamilyInfo other = family("Beach house");
        AppWalker walker = home();
        String first = familyName(walker);

        // This id opens the family dropdown popup, which lists both families.
        walker.tap("drawer_layout");
        ListView list = (ListView) popup().getContentView().findViewById(R.id.pop_list);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not tied to the family shown, so the test picks the entry whose name
        // differs from the shown one.
        int target = ((BLFamilyInfo) list.getAdapter().getItem(0)).getName().equals(first) ? 1 : 0;
        list.performItemClick(list, target, target);
        walker.settle(500);

        assertTrue(!popup().isShowing());
        assertEquals(((BLFamilyInfo) list.getAdapter().getItem(target)).getName(), familyName(walker));
        // The static current family must follow the switch, not just the label.
        assertEquals(familyName(walker), HomePageActivity.mBlFamilyInfo.getName());
        assertNotNull(other);
    }

    @Test
    public void addPopupOffersDeviceSceneAndThirdPartyService() {
        AppWalker walker = home();
        walker.tap("btn_add_type");
        ListView list = (ListView) popup().getContentView().findViewById(R.id.pop_list);
        assertEquals(string(R.string.str_devices_add), list.getAdapter().getItem(0));
        assertEquals(string(R.string.str_scene_add), list.getAdapter().getItem(1));
        // The third entry, after device and scene, opens the third-party service list.
        list.performItemClick(list, 2, 2);
        walker.settle(500);
        assertTrue(walker.describe(), walker.current() instanceof ThridServiceListActivity);
    }

    @Test
    public void mePageShowsTheUserCountsAndTheUnreadNoticeMark() {
        // Sends an unread notice to the user in the test cloud; the second family below makes the
        // shown family count 2.
        HomeEndpoints.notify(mUser.getUserid(), "Your kettle is on");
        family("Beach house");
        AppWalker walker = home();
        View meTab = find(walker, "me_layout");
        // The Me tab carries a badge whose number is -1 rather than a count.
        assertEquals(-1, badge((ViewGroup) meTab).getBadgeNumber());

        walker.tap("me_layout");
        // Ann is the nickname that signedIn registers.
        assertEquals("Ann", ((TextView) find(walker, "nickname_view")).getText().toString());
        assertEquals("2", ((TextView) find(walker, "tv_family_cnt")).getText().toString());
        assertEquals(View.VISIBLE, badge((ViewGroup) find(walker, "msg_view")).getVisibility());

        walker.tap("btn_setting");
        assertTrue(walker.describe(), walker.current() instanceof SystemSetActivity);
    }

    @Test
    public void helpAndMessagePagesAreServedAndANoticeShownIsRead() {
        HomeEndpoints.notify(mUser.getUserid(), "Your kettle is on");
        // run takes steps separated by ";", each "tap:" naming a view. The walker's log records
        // each screen's text, so the help page's section title appears in it.
        AppWalker walker = home().tap("me_layout").run("tap:btn_help");
        assertTrue(walker.describe(), walker.current() instanceof BaseCordovaActivity);
        assertTrue(walker.log(), walker.log().contains("\n  Adding a device\n"));

        walker.run("back;tap:msg_view");
        // The message list shows the notice marked new, and opening the list sets queried on that
        // notice in the cloud's notices table.
        assertTrue(walker.log(), walker.log().endsWith("\n  Messages\n  Your kettle is on (new)\n"));
        assertTrue(CloudState.<JSONArray>table("notices").get(mUser.getUserid()).getJSONObject(0).getBooleanValue("queried"));
    }

    /**
     * Returns the first QBadgeView among the direct children of the given view, and fails the test
     * if there is none.
     */
    private static QBadgeView badge(ViewGroup target) {
        for (int i = 0; i < target.getChildCount(); i++) {
            if (target.getChildAt(i) instanceof QBadgeView) {
                return (QBadgeView) target.getChildAt(i);
            }
        }
        throw new AssertionError("no badge on " + target);
    }

    @Test
    public void leftMenuListsTheFamiliesAndSwitchesToTheChosenOne() {
        family("Beach house");
        AppWalker walker = home();
        ((DrawerLayout) find(walker, "id_drawerLayout")).openDrawer(Gravity.LEFT, false);
        walker.settle(300);
        String current = familyName(walker);
        walker.tap("pull_family_view");
        // Which family shows first is not fixed, so the test chooses the other one by name.
        String other = current.equals("Sunny home") ? "Beach house" : "Sunny home";
        walker.tap(other).settle(500);
        assertEquals(other, HomePageActivity.mBlFamilyInfo.getName());
        assertEquals(other, familyName(walker));
    }

    @Test
    public void userWithoutFamilyIsWelcomedAndAskedForTheCountry() throws Exception {
        // Resets the cloud and signs in a new account that has no family.
        signedIn("13800000009");
        AppWalker walker = launch();
        assertTrue(walker.describe(), walker.current() instanceof WelcomeHomePageActivity);
        walker.tap("btn_start_smart_home");
        assertTrue(walker.describe(), walker.current() instanceof CountrySelectActivity);
    }
}
