/*
 * Binds sources to slots of the simulated box and checks the bindings the box keeps. Each test
 * opens a screen through Ms1TestSupport.open with the slot as INTENT_ACTION, walks the SD card
 * files or the net radio catalogue by tapping shown names, and reads the box's bindings array
 * through Ms1Device.state. The net radio tests first wait until the app's MS1NetRadioInfoDao table
 * holds seven rows before tapping any category. Each wait is polled by until, with describe as the
 * failure message where a screen's content is awaited.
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
import cn.com.broadlink.sdk.Ms1Device;

/** Binding sources to a slot of the music box: its SD card and the net radio catalogue. */
@RunWith(RobolectricTestRunner.class)
public class Ms1SourcesTest {

    private BLDeviceInfo mBox;

    @Before
    public void setUp() throws Exception {
        Ms1TestSupport.start();
        mBox = Ms1TestSupport.musicBox("Kitchen music");
    }

    private static Intent slot(String slot) {
        // Only the slot is given; open adds the default INTENT_DATA and INTENT_BIND_LIST.
        return new Intent().putExtra("INTENT_ACTION", slot);
    }

    private JSONArray bindings() {
        // Read afresh at each call, so polling sees the box's latest bindings.
        return Ms1Device.state(mBox.getDid()).getJSONArray("bindings");
    }

    @Test
    public void bindsAFileOfTheSdCard() throws Exception {
        final AppWalker walker = open(MS1SourceListActivity.class, mBox, slot("SOURCE2"));
        tap(walker, "layout_sd_source");
        // hello.mp3 and the music folder are both awaited in the SD card's first list.
        assertTrue(walker.describe(), until(walker, 3000, () -> walker.find("hello.mp3") != null));
        assertTrue(walker.find("music") != null);
        tap(walker, "hello.mp3");
        tap(walker, "Bind");
        // Exactly one binding, as the box has none before this tap.
        assertTrue(until(walker, 3000, () -> bindings().size() == 1));
        assertEquals("SOURCE2", bindings().getJSONObject(0).getString("source"));
        // The URL has the SD: prefix, the file's path and the -:- ending.
        assertEquals("SD:/hello.mp3:-:-", bindings().getJSONObject(0).getString("url"));
    }

    @Test
    public void opensAFolderOfTheSdCard() throws Exception {
        final AppWalker walker = open(MS1SourceListActivity.class, mBox, slot("SOURCE0"));
        tap(walker, "layout_sd_source");
        assertTrue(until(walker, 3000, () -> walker.find("music") != null));
        tap(walker, "music");
        // music is a folder, so Open folder goes into it instead of binding it.
        tap(walker, "Open folder");
        assertTrue(walker.describe(), until(walker, 3000, () -> walker.find("morning.mp3") != null));
        // The files inside are shown on the SD source list screen.
        assertTrue(walker.current() instanceof MS1SDSoureListActivity);
    }

    @Test
    public void bindsAChannelOfTheNetRadioCatalogue() throws Exception {
        // These radio screens get an MS1BindSourceResult as INTENT_DATA instead of the default
        // that open would add.
        final AppWalker walker = open(MS1NetRadioClassifyActivity.class, mBox, slot("SOURCE1").putExtra("INTENT_DATA", new cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult()));
        // The catalogue comes encrypted from the radio service and lands in the app's tables.
        assertTrue(until(walker, 3000, () -> new cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioInfoDao(
                Ms1TestSupport.helper()).queryForAll().size() == 7));
        // A country is picked, then a city within it.
        tap(walker, "China");
        tap(walker, "Beijing");
        assertTrue(walker.describe(), until(walker, 2000, () -> walker.find("Beijing News") != null));
        tap(walker, "Beijing News");
        tap(walker, "Bind");
        assertTrue(until(walker, 3000, () -> bindings().size() == 1));
        // The port of the local service changes from run to run, so it is matched as digits.
        assertTrue(bindings().getJSONObject(0).getString("url").matches("IR:http://127.0.0.1:\\d+/ms1/radio/stream/1:-:-"));
    }

    @Test
    public void searchesAndAddsCustomRadios() throws Exception {
        final AppWalker walker = open(MS1NetRadioClassifyActivity.class, mBox, slot("SOURCE1").putExtra("INTENT_DATA", new cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult()));
        assertTrue(until(walker, 3000, () -> new cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioInfoDao(
                Ms1TestSupport.helper()).queryForAll().size() == 7));
        tap(walker, "search_view");
        walker.type("search_view", "shanghai");
        assertTrue(until(walker, 2000, () -> walker.find("Shanghai Opera") != null && walker.find("Shanghai Sports") != null));
        // Back closes the search and returns to the category grid.
        walker.current().onBackPressed();
        walker.settle(300);
        android.widget.GridView grid = (android.widget.GridView) walker.find("radio_classify_view");
        // Custom is the grid's last cell; selecting it brings it into view so it can be tapped.
        grid.setSelection(grid.getCount() - 1);
        walker.settle(200);
        tap(walker, "Custom");
        // The custom list is empty: its hint shows, and the title's + adds a radio.
        assertTrue(walker.find("add_radio_view") != null);
        // The title button opens the form for a new radio.
        tap(walker, "title_right_btn");
        walker.type("radio_name_view", "My station");
        walker.type("radio_url_view", "http://127.0.0.1/my.mp3");
        // The same title button then saves the form.
        tap(walker, "title_right_btn");
        assertTrue(walker.describe(), until(walker, 2000, () -> walker.find("My station") != null));
        // After saving, the custom list shows the new station on the net radio screen.
        assertTrue(walker.current() instanceof MS1NetRadioActivity);
    }
}
