/*
 * Drives the online music screens of a simulated music box and checks what each pick binds to a
 * slot. Each test opens a screen through Ms1TestSupport.open with the slot extra, walks the lists
 * by tapping the texts the screens show, and reads the box's state back through Ms1Device.state.
 * setUp must run start before musicBox, because musicBox puts the box in the room and family that
 * start creates. Every wait goes through until, which settles the walker and idles the main looper
 * against a wall-clock deadline, so lists loaded in the background have time to appear.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.open;
import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.tap;
import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.sdk.Ms1Device;

/** The online music services' lists, as the cloud stand-in serves them, bound to a slot. */
@RunWith(RobolectricTestRunner.class)
public class Ms1OnlineMusicTest {

    /**
     * The box made in setUp; its did keys both the intents that open screens and the device state
     * read back.
     */
    private BLDeviceInfo mBox;

    @Before
    public void setUp() throws Exception {
        Ms1TestSupport.start();
        mBox = Ms1TestSupport.musicBox("Bedroom music");
    }

    /**
     * The INTENT_ACTION value names the slot the pick is bound to; putting an MS1BindSourceResult
     * in INTENT_DATA means open does not add its default M1QueryDeviceInfoResult there.
     */
    private static Intent slot(String slot) {
        return new Intent().putExtra("INTENT_ACTION", slot).putExtra("INTENT_DATA", new MS1BindSourceResult());
    }

    /** The URL last bound (to any slot). */
    private String boundUrl() throws Exception {
        JSONArray bindings = Ms1Device.state(mBox.getDid()).getJSONArray("bindings");
        // Returns null while nothing is bound, so the first bind compares against null; otherwise
        // the last entry of the bindings array is taken.
        return bindings.isEmpty() ? null : bindings.getJSONObject(bindings.size() - 1).getString("url");
    }

    private void bind(AppWalker walker, String item) throws Exception {
        // Read before the taps, so the wait below ends only on a different URL; binding the URL
        // already last bound would make the wait time out and the assertion fail.
        final String last = boundUrl();
        // describe is the failure message, showing what the screen held when the item never
        // appeared.
        assertTrue(walker.describe(), until(walker, 3000, () -> walker.find(item) != null));
        tap(walker, item);
        // tap idles the main looper 600 ms first, so Bind is not ignored by the click guard right
        // after the item's tap.
        tap(walker, "Bind");
        assertTrue(until(walker, 3000, () -> boundUrl() != null && !boundUrl().equals(last)));
    }

    @Test
    public void xiamiCollectionsRanksAndRadios() throws Exception {
        AppWalker walker = open(MS1XiaMiSourceActivity.class, mBox, slot("SOURCE3"));
        tap(walker, "layout_collect");
        bind(walker, "Morning Run");
        assertEquals("XIAMI:{\"feature\":2,\"id\":4002}", boundUrl());

        // A second screen on another slot; boundUrl still reads the last binding, so this checks
        // only the newest one.
        walker = open(MS1XiaMiRankActivity.class, mBox, slot("SOURCE4"));
        bind(walker, "Global chart 1");
        assertEquals("XIAMI:{\"feature\":4,\"str\":\"billboard\"}", boundUrl());
    }

    @Test
    public void xiamiSearchFindsSongs() throws Exception {
        // The search key goes in as INTENT_NAME alongside the slot's extras.
        Intent intent = slot("SOURCE3").putExtra("INTENT_NAME", "morning");
        AppWalker walker = open(MS1XiamiSearchActivity.class, mBox, intent);
        bind(walker, "Morning Song");
        assertEquals("XIAMI:{\"feature\":12,\"id\":1004}", boundUrl());
    }

    @Test
    public void ximalayaCategoriesTagsAndAlbums() throws Exception {
        AppWalker walker = open(MS1XiMaLaYaRadioListActivity.class, mBox, slot("SOURCE5"));
        // The categories load after the screen opens, so the first tap waits until the category
        // name is found.
        assertTrue(until(walker, 3000, () -> walker.find("Children") != null));
        tap(walker, "Children");
        assertTrue(walker.describe(), until(walker, 3000, () -> walker.find("Children Bedtime") != null));
        tap(walker, "Children Bedtime");
        bind(walker, "Bedtime Children album 2");
        // Only the prefix is checked; the album id after its leading 6 is left open.
        assertTrue(boundUrl(), boundUrl().startsWith("XIMALAYA:{\"feature\":1,\"id\":6"));
    }

    @Test
    public void qingtingChannelsAndPrograms() throws Exception {
        AppWalker walker = open(MS1QtFmCategoryActivity.class, mBox, slot("SOURCE6"));
        assertTrue(until(walker, 3000, () -> walker.find("News") != null));
        tap(walker, "News");
        assertTrue(walker.describe(), until(walker, 3000, () -> walker.find("News channel 2") != null));
        tap(walker, "News channel 2");
        // Open folder goes into the channel's programs, where a single program is then bound.
        tap(walker, "Open folder");
        bind(walker, "Program 3 of channel 54502");
        assertEquals("QINGTING:{\"feature\":2,\"id1\":54502,\"id2\":545023}", boundUrl());
    }

    @Test
    public void qingtingRadioStations() throws Exception {
        AppWalker walker = open(QtFmRadioCategoryActivity.class, mBox, slot("SOURCE7"));
        assertTrue(until(walker, 3000, () -> walker.find("Music") != null));
        tap(walker, "Music");
        bind(walker, "Music station 3");
        assertEquals("QINGTING:{\"feature\":1,\"id1\":2,\"id2\":2003}", boundUrl());
    }

    @Test
    public void aKnownKeyKeepsTheTenHistoryRows() throws Exception {
        // Ten rows with search times 1 to 10 go straight into the history table before the screen
        // opens.
        cn.com.broadlink.econtrol.plus.db.dao.MS1SearchHistoryInfoDao dao =
                new cn.com.broadlink.econtrol.plus.db.dao.MS1SearchHistoryInfoDao(Ms1TestSupport.helper());
        for (int i = 1; i <= 10; i++) {
            cn.com.broadlink.econtrol.plus.db.data.MS1SearchHistoryInfo info = new cn.com.broadlink.econtrol.plus.db.data.MS1SearchHistoryInfo();
            info.setSearchKey("song " + i);
            info.setSearchTime(i);
            dao.createOrUpdate(info);
        }
        // With null, open builds an empty intent and adds the default INTENT_BIND_LIST and
        // INTENT_DATA.
        AppWalker walker = open(MS1SearcheHistoryActivity.class, mBox, null);
        tap(walker, "song 10");
        // Tapping a key already stored must reuse its row, so the count stays at 10 rather than
        // growing to 11.
        assertEquals(10, dao.queryForAll().size());
    }

    @Test
    public void qingtingStationsRefreshInPlace() throws Exception {
        AppWalker walker = open(QtFmRadioCategoryActivity.class, mBox, slot("SOURCE7"));
        assertTrue(until(walker, 3000, () -> walker.find("Music") != null));
        tap(walker, "Music");
        assertTrue(walker.describe(), until(walker, 3000, () -> walker.find("Music station 3") != null));
        // The refresh is started on the pull layout directly, without a drag gesture.
        cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout pull =
                (cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout) walker.find("pull_refresh_scrollview");
        pull.setRefreshing();
        // A refresh that never finishes fails here after three seconds.
        assertTrue(until(walker, 3000, () -> !pull.isRefreshing()));
        android.widget.ListView list = (android.widget.ListView) walker.find("albumslist");
        // Header and footer rows are subtracted so only station rows count; three stations are
        // expected, and a refresh that appended the same three again would give 6.
        assertEquals(3, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }
}
