/*
 * Drives the virtual-device pages under Robolectric and checks what each page shows. It also
 * checks what reaches the simulated device layer, the local database or the cloud tables. Each
 * test opens a page with a device built by device(...), either through openDevice or, for the
 * weather device, through the product catalogue. It then taps and types through AppWalker and
 * reads results back from BLLet.Controller.simulatedValues, a DAO or CloudState. The sensor test
 * seeds the device status with dnaControl before opening its page. The magic and weather tests
 * poll until the expected page replaces the first one.
 */
package cn.com.broadlink.econtrol.plus.activity.devinfo;

import static cn.com.broadlink.econtrol.plus.activity.devinfo.DevInfoTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceAuthActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductCategoryListActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.AddTTSCmdActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.HumanActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.HumanParamActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.HumanSetCmdActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.HumanValueActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.MagicActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.TTSDevActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.WeatherActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.db.dao.TTSCmdInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.TTSCmdInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.VirtualDevices;

/**
 * The virtual devices' pages: text to speech, the human sensor, the magic device and the weather
 * (added from the catalogue).
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualDeviceTest {

    /**
     * Runs start with the same account string before each test, so every test opens its pages in
     * that session.
     */
    @Before
    public void setUp() throws Exception {
        start("13800000114");
    }

    /**
     * Opens the page with the device under INTENT_DEVICE and its module under INTENT_MODEL, then
     * lets 500 ms pass so the page's first load has run before the caller inspects it.
     */
    private static AppWalker openDevice(Class<? extends android.app.Activity> page, BLDeviceInfo device) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_MODEL", module(device));
        return open(page, intent).settle(500);
    }

    /**
     * Adding a command on the speaker page must show it in the list and store exactly one
     * TTSCmdInfo row carrying the typed text and source value 1.
     */
    @Test
    public void addedSpeechCommandIsSavedAndListedAfterTheDevicesLibrary() throws Exception {
        BLDeviceInfo speaker = device(VirtualDevices.TTS_PID, "Speaker");
        AppWalker walker = openDevice(TTSDevActivity.class, speaker);
        assertNotNull(walker.describe(), walker.find("Jokes"));
        assertNotNull(walker.describe(), walker.find("Stories"));

        walker.tap(string(R.string.str_common_add));
        assertTrue(walker.describe(), walker.current() instanceof AddTTSCmdActivity);
        type(walker, "text_view", "Good morning");
        walker.tap("sex_woman_layout");
        // The 800 ms settle after saving lets the add page close and the list page reload before
        // the assertions run.
        pause(walker).tap("btn_save").settle(800);

        assertTrue(walker.describe(), walker.current() instanceof TTSDevActivity);
        assertNotNull(walker.describe(), walker.find("Good morning"));
        // A fresh DAO reads the database itself, so the count of 1 proves that one row was
        // written, not only that a list entry appeared.
        List<TTSCmdInfo> saved = new TTSCmdInfoDao(helper()).queryForAll();
        assertEquals(1, saved.size());
        assertEquals("Good morning", saved.get(0).getText());
        assertEquals(1, saved.get(0).getSoures());
    }

    @Test
    public void humanSensorShowsItsReadingsAndKeepsTheCommandsOfAValue() throws Exception {
        BLDeviceInfo sensor = device(VirtualDevices.HUMAN_PID, "Buddy");
        // The status is written to the simulated device before the page opens, so the page's first
        // read already sees it. The noise value is left unset, and the page is expected to show it
        // as "Quiet".
        BLLet.Controller.dnaControl(sensor.getDid(), null, BLDevCtrDataUtils.setDevStatus("human_temp", 3));
        BLLet.Controller.dnaControl(sensor.getDid(), null, BLDevCtrDataUtils.setDevStatus("human_emotion", 1));
        AppWalker walker = openDevice(HumanActivity.class, sensor);
        // waitText polls for up to 3000 ms until the temperature view reads "Warm". Once it does,
        // the other two views are read directly without waiting.
        assertEquals("Warm", waitText(walker, "human_temp_view", "Warm", 3000));
        assertEquals("Calm", text(walker, "human_emotion_view"));
        assertEquals("Quiet", text(walker, "human_noise_view"));

        // Path: title button, parameter list, "Light", value list, "Bright", and finally the page
        // holding that value's commands.
        walker.tap("title_right_btn");
        assertTrue(walker.describe(), walker.current() instanceof HumanParamActivity);
        walker.tap("Light");
        assertTrue(walker.describe(), walker.current() instanceof HumanValueActivity);
        walker.tap("Bright").settle(500);
        assertTrue(walker.describe(), walker.current() instanceof HumanSetCmdActivity);
        walker.tap(string(R.string.str_common_add));
        type(walker, "value_view", "open the curtains");
        // No save button is tapped; the back press is what must store the typed command and return
        // to the value list.
        walker.current().onBackPressed();
        walker.settle(800);

        // The device keeps the commands under human_light_3 as a single entry: the typed text
        // followed by "|".
        assertEquals(Arrays.<Object>asList("open the curtains|"), BLLet.Controller.simulatedValues(sensor.getDid(), "human_light_3"));
        assertTrue(walker.describe(), walker.current() instanceof HumanValueActivity);
    }

    @Test
    public void magicDeviceWithoutTicketIsAuthorizedAndKeepsTheTicket() throws Exception {
        BLDeviceInfo magic = device("000000000000000000000000499c0000", "Magic");
        AppWalker walker = openDevice(MagicActivity.class, magic);
        // Polls up to 20 times with 100 ms settles, about 2 s in all, until the magic page hands
        // over to DeviceAuthActivity. The assertion after the loop fails if that never happens.
        for (int i = 0; i < 20 && !(walker.current() instanceof DeviceAuthActivity); i++) {
            walker.settle(100);
        }
        assertTrue(walker.describe(), walker.current() instanceof DeviceAuthActivity);
        walker.tap("btn_agree").settle(1000);

        assertTrue(walker.describe(), walker.current() instanceof MagicActivity);
        // After agreeing, the device must hold an auth_ticket whose first value is a key of the
        // cloud's device_auth_tickets table. Its userid must be the signed-in user's id.
        List<Object> ticket = BLLet.Controller.simulatedValues(magic.getDid(), "auth_ticket");
        assertNotNull(ticket);
        assertTrue(CloudState.table("device_auth_tickets").containsKey(ticket.get(0)));
        assertEquals(Arrays.<Object>asList(AppContents.getUserInfo().getUserId()), BLLet.Controller.simulatedValues(magic.getDid(), "userid"));
    }

    @Test
    public void weatherOfTheChosenCityIsSentToTheDeviceAndShown() throws Exception {
        // The city is set in the settings before the device exists, so the weather page can send
        // it as soon as it opens.
        AppContents.getSettingInfo().setCity("Shanghai");
        // the catalogue's weather device, added as a new user would: it needs no configuring
        AppWalker walker = open(ProductCategoryListActivity.class, new Intent());
        walker.tap("Virtual devices").settle(300).tap("Weather").settle(1500);
        assertTrue(walker.describe(), walker.current() instanceof AddModuleCommActivity);
        walker.tap("done_btn");
        // Polls up to 20 times with 250 ms settles, about 5 s, while the added device's page
        // opens.
        for (int i = 0; i < 20 && !(walker.current() instanceof WeatherActivity); i++) {
            walker.settle(250);
        }
        assertTrue(walker.describe(), walker.current() instanceof WeatherActivity);
        // The catalogue creates the device, so its id is not known in advance; it is read back
        // from the intent the weather page was started with.
        BLDeviceInfo station = (BLDeviceInfo) walker.current().getIntent().getSerializableExtra("INTENT_DEVICE");
        assertEquals("Shanghai", waitText(walker, "city_view", "Shanghai", 3000));

        assertEquals(Arrays.<Object>asList("Shanghai"), BLLet.Controller.simulatedValues(station.getDid(), "city"));
        // Instead of a fixed temperature, the test sends the same city again and takes outsidetemp
        // from the device's answer. The page must show that value with "℃" appended.
        Object temp = BLDevCtrDataUtils.checkOutItfValue(BLLet.Controller.dnaControl(station.getDid(), null,
                BLDevCtrDataUtils.setDevStatus("city", "Shanghai")).getData(), "outsidetemp");
        assertEquals(temp + "℃", text(walker, "weater_temp"));
    }
}
