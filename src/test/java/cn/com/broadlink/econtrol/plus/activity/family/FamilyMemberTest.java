/*
 * Checks joining a family by code and removing a member, against the simulated cloud. familyCode
 * reads the code from the admin's property page and saves a join permission, waiting until the
 * cloud's familylimit matches. join then types that code as another signed-in user and taps join
 * on the family info page. The first test follows the join with the admin removing the guest; the
 * second shows that a locked family adds nobody. signIn switches users between steps.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.set.FamilySetActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/**
 * Members: my families -> a family -> family property shows its QR code; another user types the
 * code (my families -> "+" -> join a family -> enter a code), sees the family and joins it; the family's
 * members list then shows both, and the admin removes the new member.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyMemberTest {

    /**
     * The admin's login, kept to check that the admin is the only member left at the end.
     */
    private BLLoginResult mAdmin;
    private BLFamilyInfo mFamily;

    @Before
    public void setUp() {
        mAdmin = start("13800000001");
        mFamily = family("Home");
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * The code the family's property screen shows (upper case; it is sent in lower case), after the
     * admin set the join permission there (limit: the code that the permission saves as).
     */
    private String familyCode(int permission, int limit) {
        AppWalker walker = open(FamilyQrActivity.class, mFamily.getFamilyId());
        // The code view stays empty until the family's code has been loaded, so the test waits
        // before reading it.
        until(walker, () -> !text(walker, "qrcode_view").isEmpty());
        String code = text(walker, "qrcode_view");
        assertFalse(code.isEmpty());
        // Picks the given permission and saves. The wait then checks the cloud's familylimit: the
        // join permission is expected to save as 1 and the locked one as 2.
        walker.tap("set_permission_layout").tap(string(permission));
        walker.tap(string(R.string.str_common_save));
        until(walker, () -> cloudFamily(mFamily.getFamilyId()).getJSONObject("familyinfo").getIntValue("familylimit") == limit);
        return code;
    }

    /**
     * Runs the join as the currently signed-in user. It checks that the family info page shows
     * "Home" before tapping join, but leaves checking the outcome to the caller.
     */
    private void join(String code) {
        AppWalker walker = new AppWalker().open(FamilyAddScanQrActivity.class, new Intent(app(), FamilyAddScanQrActivity.class));
        walker.tap(string(R.string.str_family_invite_to_join));
        assertTrue(walker.describe(), walker.current() instanceof FamilyAddByQrActivity);
        type(walker, "code_input_text", code);
        walker.tap("btn_save");
        until(walker, () -> walker.current() instanceof FamilyInfoJoinActivity);
        assertTrue(walker.describe(), walker.current() instanceof FamilyInfoJoinActivity);
        assertEquals("Home", text(walker, "family_name_view"));
        walker.tap("btn_join");
    }

    @Test
    public void invitedUserJoinsByCodeAndTheAdminRemovesHim() {
        String code = familyCode(R.string.str_settings_place_invite_to_join, 1);
        BLLoginResult guest = signIn("13800000002");
        join(code);
        // Waits up to 10 s for the guest's family list to fill after joining.
        await(10000, () -> !app().mBLFamilyManager.getFamilyList().isEmpty());

        Intent home = nextScreen();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(mFamily.getFamilyId(), home.getStringExtra("INTENT_FAMILY_ID"));
        assertEquals(1, app().mBLFamilyManager.getFamilyList().size());
        assertEquals("Home", app().mBLFamilyManager.getFamilyList().get(0).getName());

        // Switches back to the admin, because only the admin removes members.
        signIn("13800000001");
        AppWalker walker = open(FamilySetActivity.class, mFamily.getFamilyId());
        walker.tap("btn_family_num");
        until(walker, () -> walker.current() instanceof FamilyNumActivity);
        assertTrue(walker.describe(), walker.current() instanceof FamilyNumActivity);
        assertNotNull(walker.find("13800000002"));

        // The members page is kept because the edit page's result has to be handed back to it.
        Activity members = walker.current();
        walker.tap("btn_num_manager");
        Activity edit = walker.current();
        assertTrue(walker.describe(), edit instanceof FamilyNumEditActivity);
        walker.tap("13800000002").tap("delete_layout");
        // Once the edit page finishes, returnResult passes its result to the members page, which
        // must then no longer list the guest.
        until(walker, () -> edit.isFinishing());
        returnResult(members, edit);
        assertTrue(walker.describe(), walker.current() instanceof FamilyNumActivity);
        assertTrue(walker.describe(), walker.find("13800000002") == null);
        // The cloud must keep exactly one member, the admin.
        assertEquals(1, cloudFamily(mFamily.getFamilyId()).getJSONArray("members").size());
        assertEquals(mAdmin.getUserid(), cloudFamily(mFamily.getFamilyId()).getJSONArray("members").getJSONObject(0).getString("userid"));
    }

    @Test
    public void aLockedFamilyRefusesTheCode() {
        String code = familyCode(R.string.str_settings_place_locked, 2);
        signIn("13800000002");
        join(code);
        // A fixed 3 s wait, since a refused join leaves nothing to poll for.
        await(3000);

        assertTrue(app().mBLFamilyManager.getFamilyList().isEmpty());
        assertEquals(1, cloudFamily(mFamily.getFamilyId()).getJSONArray("members").size());
    }
}
