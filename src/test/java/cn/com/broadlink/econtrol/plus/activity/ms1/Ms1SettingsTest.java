/*
 * Exercises the music box's settings screens: alarms, stored Wi-Fi networks, firmware updates,
 * voice prompt, sleep mode and the SD card entry. Each test opens one screen through
 * Ms1TestSupport.open, acts on it by taps and typing, and checks the simulated box's state through
 * Ms1Device.state: its alarms, networks, upgrade and flag fields. Some tests take the box off the
 * device network with removeDevice and add a device with the same did back, to check what a screen
 * does when a call fails. Where a child screen returns a value, tapForResult waits for it to close
 * and hands its result to the screen below with the request code given.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.open;
import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.tap;
import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.text;
import static cn.com.broadlink.econtrol.plus.activity.ms1.Ms1TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.Ms1Endpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.sdk.Ms1Device;

/** Alarms, Wi-Fi networks, firmware and the other settings of the music box. */
@RunWith(RobolectricTestRunner.class)
public class Ms1SettingsTest {

    private BLDeviceInfo mBox;

    @Before
    public void setUp() throws Exception {
        Ms1TestSupport.start();
        mBox = Ms1TestSupport.musicBox("Living room music");
    }

    private JSONObject box() {
        return Ms1Device.state(mBox.getDid());
    }

    @Test
    public void setsAnAlarmOnWeekdaysWithASource() throws Exception {
        // A binding on slot 3 the alarm can ring with.
        cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult bound = new cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult();
        cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo info = new cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo();
        info.setName("hello.mp3");
        info.setSource("SOURCE2");
        info.setUrl("SD:/hello.mp3:-:-");
        bound.getMap().add(info);
        // The list goes in as INTENT_BIND_LIST, so open keeps it and hello.mp3 can be picked as
        // the alarm's source.
        final AppWalker walker = open(MS1AlarmListActivity.class, mBox, new Intent().putExtra("INTENT_BIND_LIST", bound));
        // Waits until the hint layout is found, before any alarm has been added.
        assertTrue(until(walker, 2000, () -> walker.find("alarm_hint_layout") != null));
        tap(walker, "title_right_btn");
        assertTrue(walker.current() instanceof MS1AlarmSetActivity);
        tap(walker, "select_weeks_layout");
        tap(walker, "Mon");
        tap(walker, "Wed");
        // The request codes, 0 here and 1 for the source picker below, must match those the alarm
        // editor opened each picker with, because tapForResult passes them to its onActivityResult
        // unchanged.
        Ms1TestSupport.tapForResult(walker, "title_right_btn", 0);
        // The two chosen days come back joined by a comma.
        assertEquals("Mon,Wed", text(walker, "weeks"));
        tap(walker, "layout_source");
        Ms1TestSupport.tapForResult(walker, "hello.mp3", 1);
        // Slot SOURCE2 is shown as Source 3, one above its index.
        assertEquals("Source 3", text(walker, "tv_source"));
        tap(walker, "title_right_btn");
        // Saving returns to the list, which must show the new alarm by its days.
        assertTrue(walker.describe(), until(walker, 3000, () -> walker.current() instanceof MS1AlarmListActivity
                && walker.find("Mon,Wed") != null));
        // Enabled, Monday and Wednesday with the repeat bit (0x85), slot 3, wake-up mode.
        String alarm = box().getJSONArray("alarms").getString(0);
        // Hour and minute are matched as any digits because the test never sets the time.
        assertTrue(alarm, alarm.matches("1-\\d+:\\d+-85-SOURCE2-1"));
        assertEquals("Source 3", text(walker, "tv_source"));
    }

    @Test
    public void turnsAnAlarmOffFromTheList() throws Exception {
        // An enabled alarm is set on the box before the list opens, so the list has one row to
        // switch.
        cn.com.broadlink.sdk.BLLet.Controller.dnaControl(mBox.getDid(), null, cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils
                .setDevStatus("setalarm", "{\"command\":\"alarm-setting\",\"map\":[\"1-7:30-ff-SOURCE0-0\"]}"));
        final AppWalker walker = open(MS1AlarmListActivity.class, mBox, null);
        assertTrue(until(walker, 2000, () -> walker.find("Every day") != null));
        tap(walker, "btn_enable");
        // Only the leading enable field is expected to change; the time and days stay 7:30 and ff.
        assertTrue(until(walker, 3000, () -> box().getJSONArray("alarms").getString(0).startsWith("0-7:30-ff")));
    }

    @Test
    public void aRefusedSwitchLeavesTheAlarmAsItWas() throws Exception {
        cn.com.broadlink.sdk.BLLet.Controller.dnaControl(mBox.getDid(), null, cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils
                .setDevStatus("setalarm", "{\"command\":\"alarm-setting\",\"map\":[\"1-7:30-ff-SOURCE0-0\"]}"));
        final AppWalker walker = open(MS1AlarmListActivity.class, mBox, null);
        assertTrue(until(walker, 2000, () -> walker.find("Every day") != null));
        // The box is off the network: the switch is refused, the alarm stays on, and the next tap
        // (back on the network) turns it off.
        cn.com.broadlink.sdk.BLLet.Controller.removeDevice(mBox.getDid());
        // This tap goes out while the box is off the network, so it must be refused with a toast.
        tap(walker, "btn_enable");
        assertTrue(until(walker, 3000, () -> ShadowToast.getLatestToast() != null));
        cn.com.broadlink.sdk.data.controller.BLDNADevice back = new cn.com.broadlink.sdk.data.controller.BLDNADevice();
        back.setDid(mBox.getDid());
        // A device with the same did is added back, so the next control call reaches the box
        // again.
        cn.com.broadlink.sdk.BLLet.Controller.addDevice(back);
        tap(walker, "btn_enable");
        // Had the refused tap flipped the switch in the app anyway, this second tap would send the
        // alarm on again and the 0- prefix would never appear.
        assertTrue(until(walker, 3000, () -> box().getJSONArray("alarms").getString(0).startsWith("0-7:30-ff")));
    }

    @Test
    public void addsAWifiNetwork() throws Exception {
        final AppWalker walker = open(MS1SSIDListActivity.class, mBox, null);
        // The current network comes from the box, whose network here is Home-WiFi.
        assertTrue(until(walker, 2000, () -> "Home-WiFi".equals(text(walker, "current_ssid_view"))));
        tap(walker, "title_right_btn");
        walker.type("ssid_view", "Garden");
        walker.type("pwd_edit", "flowers1");
        // Request code 1 answers the add-network screen; the list then sends the new network to
        // the box.
        Ms1TestSupport.tapForResult(walker, "title_right_btn", 1);
        assertTrue(until(walker, 3000, () -> walker.find("Garden") != null));
        JSONArray networks = box().getJSONArray("networks");
        // The new network is first and Home-WiFi second, so adding keeps the networks already
        // stored.
        assertEquals("Garden", networks.getJSONObject(0).getString("ssid"));
        assertEquals("flowers1", networks.getJSONObject(0).getString("psk"));
        assertEquals("Home-WiFi", networks.getJSONObject(1).getString("ssid"));
    }

    @Test
    public void aFailedNetworkQueryKeepsTheStoredNetworks() throws Exception {
        // The box is off the network when the list is asked for: the query fails and says so.
        cn.com.broadlink.sdk.BLLet.Controller.removeDevice(mBox.getDid());
        // The box is removed before the screen opens, so the screen's first query is the one that
        // fails.
        final AppWalker walker = open(MS1SSIDListActivity.class, mBox, null);
        assertTrue(until(walker, 3000, () -> ShadowToast.getLatestToast() != null));
        // The toast text is compared with the app's own err_network string.
        assertEquals(walker.current().getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
        cn.com.broadlink.sdk.data.controller.BLDNADevice back = new cn.com.broadlink.sdk.data.controller.BLDNADevice();
        back.setDid(mBox.getDid());
        cn.com.broadlink.sdk.BLLet.Controller.addDevice(back);
        // Without the stored list no network is added, so none is overwritten.
        tap(walker, "title_right_btn");
        // The tap on the title button left the network list open.
        assertTrue(walker.current() instanceof MS1SSIDListActivity);
        // The box's list is unchanged, with Home-WiFi still first.
        assertEquals("Home-WiFi", box().getJSONArray("networks").getJSONObject(0).getString("ssid"));
    }

    @Test
    public void updatesTheFirmwareToTheNewestVersion() throws Exception {
        final AppWalker walker = open(MS1VersionActivity.class, mBox, null);
        // Waits for the update button before the version texts are read.
        assertTrue(until(walker, 3000, () -> walker.find("btn_force_update") != null));
        assertEquals("0.0.7.1", text(walker, "firmware_version"));
        assertEquals("0.0.7.2", text(walker, "remote_version"));
        tap(walker, "btn_force_update");
        // Confirms the dialog by its str_common_sure text.
        tap(walker, walker.current().getString(R.string.str_common_sure));
        assertTrue(until(walker, 3000, () -> box().getJSONObject("upgrade") != null));
        // Only the end of the URL is checked, the host part being left open.
        assertTrue(box().getJSONObject("upgrade").getString("url").endsWith("/ms1/firmware/" + Ms1Endpoints.NEWEST_FIRMWARE + ".bin"));
    }

    @Test
    public void offersTheInstallOnlyOnceTheDownloadIsDone() throws Exception {
        // Firmware from 0x30 on downloads first and asks before installing.
        cn.com.broadlink.econtrol.plus.common.app.AppContents.getSettingInfo().setMs1FwVersion(mBox.getDid(), 0x47);
        final AppWalker walker = open(MS1VersionActivity.class, mBox, null);
        assertTrue(until(walker, 3000, () -> walker.find("btn_force_update") != null));
        tap(walker, "btn_force_update");
        tap(walker, walker.current().getString(R.string.str_common_sure));
        // The download passes 90% before it is done; the install is offered only after that.
        final String prompt = walker.current().getString(R.string.download_success_update);
        // Up to fifteen seconds for the whole simulated download to reach the prompt.
        assertTrue(until(walker, 15000, () -> walker.find(prompt) != null));
        // download_done of 1 shows the box had finished the download when the prompt was found.
        assertEquals(1, box().getJSONObject("upgrade").getIntValue("download_done"));
    }

    @Test
    public void advancedUpdateRefusesABadUrl() throws Exception {
        AppWalker walker = open(MS1AdvancedUpdateActivity.class, mBox, null);
        // A text that is not a URL gives the err_url toast.
        walker.type("force_update_url", "not a url");
        tap(walker, "btn_force_update");
        assertEquals(walker.current().getString(R.string.err_url), ShadowToast.getTextOfLatestToast());
        // A well-formed URL is passed to the box as typed, as the equality below checks.
        walker.type("force_update_url", "http://127.0.0.1/fw.bin");
        tap(walker, "btn_force_update");
        assertTrue(until(walker, 3000, () -> box().getJSONObject("upgrade") != null));
        assertEquals("http://127.0.0.1/fw.bin", box().getJSONObject("upgrade").getString("url"));
    }

    @Test
    public void moreSettingsSwitchVoicePromptAndSleepMode() throws Exception {
        // Voice prompts start at 1 in the state handed to the screen, so the first tap sets them
        // to 0.
        M1QueryDeviceInfoResult state = new M1QueryDeviceInfoResult();
        state.setVoiceRemaind(1);
        final AppWalker walker = open(MS1MoreSetActivity.class, mBox, new Intent().putExtra("INTENT_DATA", state));
        assertTrue(until(walker, 2000, () -> "Home-WiFi".equals(text(walker, "link_ssid_view"))));
        tap(walker, "voice_prompt_enable");
        assertTrue(until(walker, 3000, () -> box().getIntValue("voiceRemaind") == 0));
        tap(walker, "btn_sleep_mode_enable");
        assertTrue(until(walker, 3000, () -> box().getIntValue("sleepMode") == 1));
        // Setting sleep mode leaves the voice prompt at the 0 set before.
        assertEquals(0, box().getIntValue("voiceRemaind"));
    }

    @Test
    public void sdCardMissingKeepsTheListClosed() throws Exception {
        M1QueryDeviceInfoResult state = new M1QueryDeviceInfoResult();
        // sd is 1 in the state handed over, and with it the SD entry only shows warn_sdcard_miss.
        state.setSd(1);
        AppWalker walker = open(MS1SourceListActivity.class, mBox,
                new Intent().putExtra("INTENT_ACTION", "SOURCE0").putExtra("INTENT_DATA", state));
        tap(walker, "layout_sd_source");
        assertEquals(walker.current().getString(R.string.warn_sdcard_miss), ShadowToast.getTextOfLatestToast());
        // The tap left the source list open.
        assertTrue(walker.current() instanceof MS1SourceListActivity);
    }
}
