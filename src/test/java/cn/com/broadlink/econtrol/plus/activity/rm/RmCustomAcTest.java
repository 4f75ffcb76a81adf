/*
 * Drives the custom air conditioner screens on Robolectric. The list fragment inside
 * RMCustomAcActivity starts the study screen, and RmDevice supplies the code pressed on the RM's
 * remote. The study screen's result intent is then handed back to the fragment by hand. Sent codes
 * are read back through RmDevice.sentCodes and saved buttons through BLRmButtonInfoDao, so each
 * check sees what the screens did to the device and to the database.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.rm.fragemnt.RMCustomAcFragment;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.sdk.RmDevice;

/** A custom air conditioner: its off button and its state buttons are learned from the AC's own remote. */
@RunWith(RobolectricTestRunner.class)
public class RmCustomAcTest {

    /**
     * Both codes come from RmDevice's own encoder, so a sent code can be compared with them as
     * plain strings.
     */
    private static final String OFF = RmDevice.acCode(0, 0, 1, 26, 1, 0, 22, 0);
    private static final String HEAT_28_HIGH = RmDevice.acCode(0, 1, 4, 28, 3, 0, 22, 0);

    /** Learns on the study screen the list opened, and hands its result back to the list. */
    private static Intent learn(Activity screen, String remoteCode, BLDeviceInfo rm) {
        // The list must already have started the study screen; its started intent is read here,
        // which checks the class that was asked for before that screen is opened separately.
        Intent study = nextStarted(screen);
        assertNotNull("no study screen", study);
        assertEquals(RmAcCustomStudyActivity.class.getName(), study.getComponent().getClassName());
        // The remote's code is pressed before the study screen opens, so it is ready when that
        // screen starts learning.
        RmDevice.pressRemote(rm.getDid(), remoteCode);
        Activity studyScreen = open(RmAcCustomStudyActivity.class, study);
        tap(studyScreen, "btn_add");
        // Learning takes time; two seconds of settling let it finish and let the screen close
        // itself, which the next assertion requires.
        settle(2000);
        assertTrue(studyScreen.isFinishing());
        // The result is read off the finished screen because nothing routes it back to the list
        // here; callers pass it to the fragment's onActivityResult.
        return shadowOf(studyScreen).getResultIntent();
    }

    @Test
    public void offAndStateButtonsAreLearnedTestedSavedAndSent() throws Exception {
        BLFamilyInfo family = start("13800000331");
        BLDeviceInfo rm = rm(family, "RM pro");
        BLModuleInfo module = module(family, rm, "cac1", 23, null);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMCustomAcActivity screen = open(RMCustomAcActivity.class, intent);
        Fragment list = screen.getSupportFragmentManager().findFragmentById(R.id.ac_body_layout);

        // the off button: learned and saved with the module, in the cloud too
        tap(screen, "btn_power");
        Intent result = learn(screen, OFF, rm);
        // INTENT_TYPE true marks the learned code as the off button; the state button below comes
        // back with false.
        assertTrue(result.getBooleanExtra("INTENT_TYPE", false));
        BLRmButtonInfo off = new BLRmButtonInfoDao(helper()).queryBtnInfoByFuncation("cac1", "off");
        assertNotNull(off);
        // Passed to the list by hand with the fragment's own request code, so the list takes up
        // the off code before the power key is tapped again.
        list.onActivityResult(RMCustomAcFragment.REQUEST_CODE, Activity.RESULT_OK, result);
        settle(300);
        tap(screen, "btn_power");
        settle(1000);
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        // sentCodes keeps every code in order, so the newest one is the last element.
        assertEquals(OFF, sent.get(sent.size() - 1));

        // a state button: learned, set to heating, 28 degrees, high fan, tested, then saved
        tap(screen, "btn_add");
        result = learn(screen, HEAT_28_HIGH, rm);
        assertFalse(result.getBooleanExtra("INTENT_TYPE", true));
        list.onActivityResult(RMCustomAcFragment.REQUEST_CODE, Activity.RESULT_OK, result);
        settle(1000);
        GridView modes = (GridView) view(screen, "mode_gridview");
        // Mode position 2 and wind position 3 are the choices that the saved extend string below
        // is expected to reflect.
        modes.performItemClick(null, 2, 2);
        GridView winds = (GridView) view(screen, "wind_gridview");
        winds.performItemClick(null, 3, 3);
        pause();
        // The slider follows the learned code's 28 degrees; the test expects progress 12 for it.
        assertEquals(12, ((SeekBar) view(screen, "temp_seekbar")).getProgress());
        tap(screen, "btn_test");
        settle(1000);
        sent = RmDevice.sentCodes(rm.getDid());
        assertEquals(HEAT_28_HIGH, sent.get(sent.size() - 1));
        // Answering that the device responded normally is what saves the button; the database is
        // read only after that.
        tapInDialog(screen.getString(R.string.str_normal_response));
        settle(1500);

        List<BLRmButtonInfo> buttons = new BLRmButtonInfoDao(helper()).queryCustomBtnlistWithCode("cac1");
        assertEquals(1, buttons.size());
        // The extend string joins the third, fourth and fifth values given to HEAT_28_HIGH,
        // separated by bars.
        assertEquals("4|28|3", buttons.get(0).getExtend());

        // back on the list, the button sends its code and shows its state
        ListView listView = (ListView) view(screen, "btn_listview");
        assertEquals(1, listView.getAdapter().getCount());
        pause();
        // Tapping the single row sends the stored code and sets the temperature label to the saved
        // 28.
        listView.performItemClick(null, 0, 0);
        settle(1000);
        sent = RmDevice.sentCodes(rm.getDid());
        assertEquals(HEAT_28_HIGH, sent.get(sent.size() - 1));
        assertEquals("28", ((TextView) view(screen, "cur_ac_temp_view")).getText().toString());
    }

    @Test
    public void leavingAStateButtonAtOnceAfterItsLearningKeepsTheScreen() throws Exception {
        BLFamilyInfo family = start("13800000332");
        BLDeviceInfo rm = rm(family, "RM pro");
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module(family, rm, "cac2", 23, null));
        RMCustomAcActivity screen = open(RMCustomAcActivity.class, intent);
        Fragment list = screen.getSupportFragmentManager().findFragmentById(R.id.ac_body_layout);

        tap(screen, "btn_add");
        list.onActivityResult(RMCustomAcFragment.REQUEST_CODE, Activity.RESULT_OK, learn(screen, HEAT_28_HIGH, rm));
        settle(300);
        // back before the temperature label is placed, then a person's pause
        screen.onBackPressed();
        settle(300);
        pause();
        settle(300);

        assertFalse(screen.isFinishing());
        assertEquals(0, screen.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(view(screen, "btn_listview").isShown());
    }

    @Test
    public void aStateButtonWithNoLearnedCodeAsksForItsLearningOnTest() throws Exception {
        BLFamilyInfo family = start("13800000333");
        BLDeviceInfo rm = rm(family, "RM pro");
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module(family, rm, "cac3", 23, null));
        RMCustomAcActivity screen = open(RMCustomAcActivity.class, intent);

        // Opening the editor with nulls gives a state button with no code, since no learning
        // screen was visited.
        screen.toEditButtonFragment(null, null);
        settle(300);
        pause();
        tap(screen, "btn_test");
        settle(1000);

        // The toast asks for the button to be learned first, and nothing reaches the RM.
        assertEquals(screen.getString(R.string.str_devices_learn_button_first), ShadowToast.getTextOfLatestToast());
        assertTrue(RmDevice.sentCodes(rm.getDid()).isEmpty());
    }
}
