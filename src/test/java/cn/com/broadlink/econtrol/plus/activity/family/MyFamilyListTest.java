/*
 * Tests the family list from the point of view of a user who belongs to two families: one where he
 * is a member and one he administers. setUp builds that state directly in the cloud and has the
 * app load it; the test then long-presses a row, quits, and checks the cloud's member list and the
 * app's list. Last, it taps the remaining family and checks that its settings screen opens.
 * openList and longPress are static so other tests in the package can use them.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.set.FamilySetActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/** My families (home -> me -> my families): the list, a family's settings by a tap, quit or delete by a long press. */
@RunWith(RobolectricTestRunner.class)
public class MyFamilyListTest {

    /**
     * The first account's family; the guest joins it only as a member.
     */
    private BLFamilyInfo mHome;
    /**
     * Made after signIn switches users, so the guest created it.
     */
    private BLFamilyInfo mFlat;

    /** A member of the admin's "Home" (joined in the cloud, loaded by the app) with a "Flat" of his own. */
    @Before
    public void setUp() {
        start("13800000001");
        mHome = family("Home");
        // From here on the guest is the signed-in user; mHome's admin stays signed out.
        BLLoginResult guest = signIn("13800000002");
        JSONObject member = new JSONObject();
        member.put("userid", guest.getUserid());
        // Member type 1. After the quit, the test expects 1 entry left, so this is one of two
        // entries.
        member.put("type", 1);
        cloudFamily(mHome.getFamilyId()).getJSONArray("members").add(member);
        // The cloud edit alone is not seen by the app; this reload writes the joined family into
        // the database and must report success.
        assertTrue(app().mBLFamilyManager.checkoutCloudBaseFamilyDataToDB(helper()));
        mFlat = family("Flat");
    }

    @After
    public void tearDown() {
        stop();
    }

    static AppWalker openList() {
        // Settles 1000 ms so that the list is filled before the test looks for rows.
        return new AppWalker().open(MyFamilyListActivity.class, new Intent(app(), MyFamilyListActivity.class)).settle(1000);
    }

    /** A long press on the row that shows this text. */
    static void longPress(AppWalker walker, String text) {
        // getChildCount counts only the row views on screen, so the row searched for must be
        // visible.
        ListView list = (ListView) walker.find("listview");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without the name view are skipped rather than failing. contentEquals compares
            // the shown CharSequence directly.
            if (row.findViewById(R.id.fiamily_name_view) != null
                    && text.contentEquals(((android.widget.TextView) row.findViewById(R.id.fiamily_name_view)).getText())) {
                // Calls the long-press listener directly instead of making a touch gesture. The
                // child index i is passed as the adapter position, which matches only while the
                // list is scrolled to its first row.
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getItemIdAtPosition(i));
                walker.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " on " + walker.describe());
    }

    @Test
    public void memberQuitsAFamilyAndOpensHisOwn() {
        AppWalker walker = openList();
        assertNotNull(walker.describe(), walker.find("Home"));
        assertNotNull(walker.describe(), walker.find("Flat"));

        longPress(walker, "Home");
        walker.tap(string(R.string.str_common_quit)).tap(string(R.string.str_common_sure));
        // There were two families before, so a size of 1 means the quit has reached the local
        // list.
        until(walker, () -> app().mBLFamilyManager.getFamilyList().size() == 1);
        assertNull(walker.describe(), walker.find("Home"));
        // The cloud's members array is back to a single entry.
        assertEquals(1, cloudFamily(mHome.getFamilyId()).getJSONArray("members").size());
        assertEquals(1, app().mBLFamilyManager.getFamilyList().size());

        // With Home gone, Flat is the only row, and tapping it opens the family's settings screen.
        walker.tap("Flat");
        until(walker, () -> walker.current() instanceof FamilySetActivity);
        assertTrue(walker.describe(), walker.current() instanceof FamilySetActivity);
        assertEquals("Flat", text(walker, "family_name_view"));
    }
}
