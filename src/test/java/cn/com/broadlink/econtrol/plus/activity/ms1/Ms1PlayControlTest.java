/*
 * Checks the music box's card on the home screen against the simulated box. Home hosts
 * MusicHomeFragment on its own, passing the room id from its intent, and answers the fragment's
 * listener calls with no-ops or 0. setUp binds the SD card's music folder to the first slot and
 * starts play on it, so the tests can read the playing song name off the card. Taps on the card
 * are then checked in the box's state through Ms1Device.state, each check polled by until.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.tap;
import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.text;
import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.fragment.HomeWindowFragment;
import cn.com.broadlink.econtrol.plus.fragment.MusicHomeFragment;
import cn.com.broadlink.econtrol.plus.http.data.M1PalyInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.Ms1Device;

/** The music box's card on the home screen: what it plays, the play controls, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class Ms1PlayControlTest {

    /** Holds the card as the home screen's window does for a room. */
    public static class Home extends FragmentActivity implements HomeWindowFragment.OnHomeMusicSelectListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout body = new FrameLayout(this);
            // The container gets an id of its own so the transaction below can add the card into
            // it.
            body.setId(android.R.id.content + 1);
            setContentView(body);
            MusicHomeFragment card = new MusicHomeFragment();
            Bundle args = new Bundle();
            // The card gets the room id the test put in the intent, sRoomId in both tests.
            args.putString("INTENT_ID", getIntent().getStringExtra("INTENT_ID"));
            card.setArguments(args);
            // commitNow adds the card before onCreate returns, so its views exist as soon as the
            // activity is created.
            getSupportFragmentManager().beginTransaction().add(body.getId(), card).commitNow();
        }

        @Override
        public void onSelected(boolean isMusic) {
        }

        @Override
        public int onSelectCDPostion() {
            // Reports position 0 to the card.
            return 0;
        }

        @Override
        public void onDevSwitch(String devId) {
        }

        @Override
        public void onRefreshMusicState(M1PalyInfoResult m1PalyResult, M1QueryDeviceInfoResult m1QueryResult) {
        }
    }

    private BLDeviceInfo mBox;

    @Before
    public void setUp() throws Exception {
        Ms1TestSupport.start();
        mBox = Ms1TestSupport.musicBox("Study music");
        // Slot 1 holds the "music" folder of the SD card, and the box plays it.
        BLLet.Controller.dnaControl(mBox.getDid(), null, BLDevCtrDataUtils.setDevStatus("bindsource",
                "{\"command\":\"source-setting\",\"map\":[{\"name\":\"music\",\"pbType\":0,\"source\":\"SOURCE0\","
                        + "\"url\":\"SD:/music:-:-\"}]}"));
        // Play starts on entry 0 of the map just bound.
        BLLet.Controller.dnaControl(mBox.getDid(), null, BLDevCtrDataUtils.setDevStatus("playcursource", 0));
    }

    private JSONObject box() {
        return Ms1Device.state(mBox.getDid());
    }

    @Test
    public void playsNextPausesAndSetsTheVolume() throws Exception {
        // Home is opened directly rather than through Ms1TestSupport.open, as it needs only the
        // room id and none of the box extras.
        final AppWalker walker = new AppWalker().open(Home.class,
                new Intent(Ms1TestSupport.app(), Home.class).putExtra("INTENT_ID", Ms1TestSupport.sRoomId));
        // Up to six seconds for the first song name; describe shows the screen on failure.
        assertTrue(walker.describe(), until(walker, 6000, () -> "morning.mp3".equals(text(walker, "music_name_view"))));
        tap(walker, "btn_next");
        // Next is checked in the box first, its id becoming 1, and then on the card as the next
        // song's name.
        assertTrue(until(walker, 3000, () -> box().getIntValue("id") == 1));
        assertTrue(until(walker, 6000, () -> "evening.mp3".equals(text(walker, "music_name_view"))));
        tap(walker, "btn_stop");
        assertTrue(until(walker, 3000, () -> "pause".equals(box().getString("status"))));
        tap(walker, "btn_max_volume");
        assertTrue(until(walker, 3000, () -> box().getIntValue("vol") == 100));
        // The play mode is kept on the binding, so the first binding's pbType goes from the 0 set
        // in setUp to 1.
        tap(walker, "btn_play_mode");
        assertTrue(until(walker, 3000, () -> box().getJSONArray("bindings").getJSONObject(0).getIntValue("pbType") == 1));
    }

    @Test
    public void opensTheMenuWithTheBoxState() throws Exception {
        // With two boxes in the room, the menu button first asks which one.
        Ms1TestSupport.musicBox("Hall music");
        final AppWalker walker = new AppWalker().open(Home.class,
                new Intent(Ms1TestSupport.app(), Home.class).putExtra("INTENT_ID", Ms1TestSupport.sRoomId));
        tap(walker, "btn_more");
        tap(walker, "Study music");
        // The menu opens only after a box is picked, so this waits for it.
        assertTrue(walker.describe(), until(walker, 3000, () -> walker.current() instanceof MS1MenuActivity));
        tap(walker, "btn_set_music");
        assertTrue(walker.current() instanceof MS1SetSoureListActivity);
        // Slot 1 shows what is bound to it.
        assertTrue(walker.describe(), walker.find("music") != null);
        // Slot SOURCE0 is shown as Source 1, so the screen numbers slots from one.
        assertEquals("Source 1", text(walker, "source_name"));
    }
}
