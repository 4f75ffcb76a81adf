package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.VoiceControlActivity;
import cn.com.broadlink.econtrol.plus.activity.landscape.LandscapeMainActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.http.data.VoiceControlCmdInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SpDevice;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;

/**
 * The landscape control centre (opened on the home page's family) and the voice control it opens:
 * what the microphone hears is matched to a room and a module, and the module's device is switched.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAndControlCentreTest {

    private BLFamilyInfo mFamily;

    private BLDNADevice  mPlug;

    @Before
    public void setUp() throws Exception {
        signedIn("13800000031");
        SpeechRecognizer.reset();
        // A silent phone: the voice screen then plays no beep (Robolectric's player has no media).
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        BLLet.Controller.resetSimulation();
        mPlug = BLLet.Controller.addSimulatedDevice(SpDevice.SP2_PID, "Kettle plug");
        BLLet.Controller.addDevice(mPlug);
        // the plug was added before, with its script (profile)
        assertTrue(BLLet.Controller.downloadScript(SpDevice.SP2_PID).succeed());
        mFamily = family("Sunny home");
        familyDevice(mFamily, room(mFamily, "Kitchen"), mPlug);
        BLModuleInfo module = module(mFamily, room(mFamily, "Kitchen"), "Kettle", 3);
        module.setDid(mPlug.getDid());
        new BLModuleInfoDao(helper()).createOrUpdate(module);
    }

    /** The voice screen's loading sweep runs back and forth for ever: frames then wait for the clock. */
    private static AppWalker toVoice(AppWalker walker) {
        ShadowChoreographer.setPaused(true);
        return walker.tap("btn_microphone");
    }

    /** Waits until the app has spoken its answer (at most about 15 s), then a little more. */
    private static void answered() {
        String before = SpeechSynthesizer.lastSpoken();
        for (int i = 0; i < 30 && java.util.Objects.equals(before, SpeechSynthesizer.lastSpoken()); i++) {
            await(500, 1);
        }
        await(500, 1);
    }

    /**
     * The command list back at its first row, as a finger scrolls it. The screen scrolls its newest row to
     * the top once the list is laid out; when the command was worked out before that, the newest is the
     * answer, and the heard text is the row above it.
     */
    private static void scrollToFirstRow(AppWalker walker) {
        ((ListView) view(walker, "cmd_listview")).setSelection(0);
        await(100, 1);
    }

    private AppWalker controlCentre() {
        AppWalker walker = home();
        walker.open(LandscapeMainActivity.class, new Intent(app(), LandscapeMainActivity.class));
        return walker.settle(500);
    }

    @Test
    public void controlCentreShowsTheFamilyRoomsAndKeepsTheOrientationLock() {
        AppWalker walker = controlCentre();
        assertEquals("Sunny home", ((TextView) find(walker, "family_name_view")).getText().toString());
        assertNotNull(walker.describe(), walker.find("Kitchen"));

        boolean locked = AppContents.getSettingInfo().ctrlCentreIsLandscape();
        walker.tap("btn_lock");
        assertEquals(!locked, AppContents.getSettingInfo().ctrlCentreIsLandscape());

        walker.tap("btn_energy");
        assertNotNull(walker.describe(), walker.find("Energy"));
    }

    @Test
    public void spokenCommandSwitchesTheNamedModuleOn() {
        AppWalker walker = controlCentre();
        toVoice(walker);
        assertTrue(walker.describe(), walker.current() instanceof VoiceControlActivity);

        SpeechRecognizer.hear("Turn on the kitchen kettle");
        answered();
        assertEquals(Collections.<Object>singletonList(1), BLLet.Controller.simulatedValues(mPlug.getDid(), "pwr"));
        String done = string(R.string.str_audio_order_succeed, "Kitchen", "Kettle", string(R.string.str_common_start));
        assertNotNull(walker.describe(), walker.find(done));
    }

    @Test
    public void unknownCommandIsAnsweredAndNothingIsSwitched() {
        AppWalker walker = controlCentre();
        toVoice(walker);
        SpeechRecognizer.hear("sing me a song");
        answered();
        assertEquals(string(R.string.str_audio_cannot_recognize_order), SpeechSynthesizer.lastSpoken());
        assertEquals(null, BLLet.Controller.simulatedValues(mPlug.getDid(), "pwr"));
        scrollToFirstRow(walker);
        assertNotNull(walker.describe(), walker.find("sing me a song"));
        assertNotNull(walker.describe(), walker.find(string(R.string.str_audio_cannot_recognize_order)));
    }

    @Test
    public void sceneNamedByVoiceIsAnsweredOnceWhenItsSureButtonIsTapped() throws Exception {
        // the scene "Evening" switches the kettle plug on
        BLModuleInfo scene = module(mFamily, room(mFamily, "Kitchen"), "Evening", 5);
        BLCustomSceneCmdParam on = new BLCustomSceneCmdParam();
        on.getParams().add("pwr");
        on.getVals().add(new ArrayList<BLStdData.Value>(Collections.singletonList(new BLStdData.Value<Object>(1, 1))));
        BLCutomSceneCmdItemInfo item = new BLCutomSceneCmdItemInfo();
        item.getCmdParamList().add(on);
        BLModuleDevInfo command = new BLModuleDevInfo();
        command.setModuleId(scene.getModuleId());
        command.setDid(mPlug.getDid());
        command.setExtend(JSON.toJSONString(item));
        new BLModuleDevTableDao(helper()).create(command);

        AppWalker walker = controlCentre();
        toVoice(walker);
        SpeechRecognizer.hear("Evening");
        // the run has ended when its button reads Sure; it is tapped before the dialog closes itself
        TextView sure = null;
        for (int i = 0; i < 600 && sure == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView button = dialog == null ? null : (TextView) dialog.findViewById(R.id.alert_cancle_button);
            if (button != null && string(R.string.str_common_sure).contentEquals(button.getText())) {
                sure = button;
            } else {
                await(20, 0);
            }
        }
        assertNotNull(walker.describe(), sure);
        sure.performClick();
        await(1500, 1);
        assertEquals(Collections.<Object>singletonList(1), BLLet.Controller.simulatedValues(mPlug.getDid(), "pwr"));
        ListView list = (ListView) view(walker, "cmd_listview");
        int answers = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof VoiceControlCmdInfo
                    && string(R.string.str_add_scene_finish).equals(((VoiceControlCmdInfo) row).getContent())) {
                answers++;
            }
        }
        assertEquals(1, answers);
    }
}
