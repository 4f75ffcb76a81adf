package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.set.LocalElectricityActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/** The rules and refusals the family jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesTest {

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

    /** A new family needs a name, and not the name of a family the user already administers. */
    @Test
    public void newFamilyNameMustBeGivenAndNew() {
        AppWalker walker = new AppWalker().open(FamilyCreateNameActivity.class, new Intent(app(), FamilyCreateNameActivity.class));
        walker.tap("btn_save");
        assertEquals(string(R.string.str_settings_enter_place_name), ShadowToast.getTextOfLatestToast());
        type(walker, "family_name_view", "Home");
        pause(walker).tap("btn_save");
        assertEquals(string(R.string.str_scene_rename), ShadowToast.getTextOfLatestToast());
        assertTrue(walker.describe(), walker.current() instanceof FamilyCreateNameActivity);
        assertNull(nextScreen());
    }

    /** Renaming a family to the name of another of the user's families is refused. */
    @Test
    public void renameToAnotherFamilysNameIsRefused() {
        family("Office");
        AppWalker walker = open(FamilyQrActivity.class, mFamily.getFamilyId());
        type(walker, "family_name_view", "Office");
        walker.tap(string(R.string.str_common_save)).settle(500);
        assertEquals(string(R.string.str_scene_rename), ShadowToast.getTextOfLatestToast());
        assertEquals("Home", cloudFamily(mFamily.getFamilyId()).getJSONObject("familyinfo").getString("name"));
    }

    /** A code that no family has is refused, and the user stays where he typed it. */
    @Test
    public void unknownInvitationCodeFindsNoFamily() {
        signIn("13800000002");
        AppWalker walker = new AppWalker().open(FamilyAddByQrActivity.class, new Intent(app(), FamilyAddByQrActivity.class));
        type(walker, "code_input_text", "nosuchcode");
        walker.tap("btn_save");
        until(walker, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.data_error), ShadowToast.getTextOfLatestToast());
        assertTrue(walker.describe(), walker.current() instanceof FamilyAddByQrActivity);
        assertTrue(app().mBLFamilyManager.getFamilyList().isEmpty());
    }

    /** A room that holds a device cannot be deleted: the dialog only says so. */
    @Test
    public void roomWithDeviceCannotBeDeleted() {
        device(mFamily, "00000000000000000000b4430d000001", "Desk plug");
        AppWalker walker = open(FamilyRoomListActivity.class, mFamily.getFamilyId());
        walker.tap(string(R.string.str_common_edit)).tap("delete_view");
        assertNotNull(walker.find(string(R.string.str_settings_place_cannot_delete_room_with_devices)));
        assertNull(walker.find(string(R.string.str_common_delete)));
        walker.tap(string(R.string.str_common_sure));
        assertNotNull(walker.describe(), walker.find("Living room"));
    }

    /** A member sees the rooms but may not add, edit or delete them. */
    @Test
    public void memberCannotEditRooms() {
        signIn("13800000002");
        JSONObject member = new JSONObject();
        member.put("userid", AppContents.getUserInfo().getUserId());
        member.put("type", 1);
        cloudFamily(mFamily.getFamilyId()).getJSONArray("members").add(member);
        assertTrue(app().mBLFamilyManager.checkoutCloudBaseFamilyDataToDB(helper()));

        AppWalker walker = open(FamilyRoomListActivity.class, mFamily.getFamilyId());
        assertNotNull(walker.describe(), walker.find("Kitchen"));
        assertNull(walker.find(string(R.string.str_settings_add_a_room)));
        assertNull(walker.find(string(R.string.str_common_edit)));
    }

    /** A price above 1000 is refused with its reason, and the price shown stays. */
    @Test
    public void priceAboveTheMaximumIsRefused() {
        AppWalker walker = open(LocalElectricityActivity.class, mFamily.getFamilyId());
        String before = text(walker, "high_price_tv");
        price(walker, "high_price_layout", "1500");
        assertEquals(string(R.string.str_electricity_num_max_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(before, text(walker, "high_price_tv"));
    }
}
