/*
 * Exercises key learning for TV and lamp modules through Robolectric. In each test a remote press
 * is queued with RmDevice.pressRemote before the learning starts. The learned code is then
 * test-sent, confirmed and looked up through BLRmButtonInfoDao, and for library keys also in the
 * cloud's ir_revisions table under "irid/function". The static helpers work together: until polls
 * in 200 ms steps, inDialog and testLearnedAndConfirm read the latest dialog, and drain clears
 * started intents so that the next nextStarted call sees only what the following tap starts.
 * Several tests rely on remote 1013 lacking the "dot" and "playback" keys.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.TvStbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cloud.CloudState;
import cloud.RmCustomEndpoints;
import cloud.RmTvStbEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.sdk.RmDevice;

/** Learning TV keys from a remote in front of the RM, user-defined buttons and pages, edits. */
@RunWith(RobolectricTestRunner.class)
public class RmTvLearnTest {

    /** A code still being sent when a test ends would keep the app's sender busy for the next. */
    @After
    public void letSendingEnd() {
        settle(1500);
    }

    /** Settles until the condition holds (at most 15 s). */
    static void until(java.util.function.BooleanSupplier condition) {
        // At most 75 rounds of 200 ms, which is 15 s, and the loop stops as soon as the condition
        // holds.
        for (int i = 0; i < 75 && !condition.getAsBoolean(); i++) {
            settle(200);
        }
        // The condition is checked once more, so one that becomes true during the last settle
        // still passes; otherwise the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** The view with this id in the dialog shown last, or null. */
    static View inDialog(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, which lets callers wait for a dialog to close by
        // waiting for null.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return dialog.getWindow().getDecorView().findViewById(
                app().getResources().getIdentifier(idName, "id", app().getPackageName()));
    }

    /** Waits for the learned code's test dialog, tests it and answers that the appliance reacted. */
    static void testLearnedAndConfirm(BLDeviceInfo rm, String code) {
        until(() -> inDialog("btn_test") != null);
        tap(inDialog("btn_test"));
        // Both parts must hold: the test send reached the RM and the test dialog closed. Only then
        // is the follow-up question shown that gets the "yes".
        until(() -> code.equals(last(rm)) && inDialog("btn_test") == null);
        tapInDialog(app().getString(R.string.str_common_yes));
    }

    /** Forgets the screens started so far. */
    static void drain(android.app.Activity activity) {
        // The loop has an empty body because each call takes one started intent, and it stops at
        // the first null.
        while (nextStarted(activity) != null) {
        }
    }

    @Test
    public void unlearnedKeyIsLearnedTestedSavedAndThenSent() throws Exception {
        BLFamilyInfo family = start("13800000431");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo module = RmTvControlTest.tvModule(rm, 1013);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMTvNumActivity numbers = open(RMTvNumActivity.class, intent);

        // the library remote has no playback key: pressing it opens the study guide for it alone
        tap(numbers, "btn_return");
        // The guide intent is taken before the guide opens, so later nextStarted calls only see
        // what the guide's own actions start.
        Intent guideIntent = nextStarted(numbers);
        assertEquals(RMBtnStduyGuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        // The press is queued before the guide opens, so the guide's learning picks up this code.
        RmDevice.pressRemote(rm.getDid(), "2600aa0112340d05");
        RMBtnStduyGuideActivity guide = open(RMBtnStduyGuideActivity.class, guideIntent);
        // The send button's tag holds the learned code, as the relearn test below compares it, so
        // a non-null tag means learning finished.
        until(() -> view(guide, "btn_send_code").getTag() != null);
        tap(guide, "btn_send_code");
        until(() -> "2600aa0112340d05".equals(last(rm)));
        until(() -> view(guide, "confirm_layout").getVisibility() == android.view.View.VISIBLE);
        tap(guide, "btn_yes");
        until(guide::isFinishing);

        List<BLRmButtonCodeInfo> codes = new BLRmButtonInfoDao(helper()).queryBtnIrCodeListByFuncation(module.getModuleId(), "playback");
        // Exactly one playback code is saved for the module, and it is the learned code.
        assertEquals(1, codes.size());
        assertEquals("2600aa0112340d05", codes.get(0).getCode());
        numbers = open(RMTvNumActivity.class, intent);
        // The queue is drained so that the assertNull below reflects only the next tap.
        drain(numbers);
        int before = RmDevice.sentCodes(rm.getDid()).size();
        tap(numbers, "btn_return");
        assertNull(nextStarted(numbers));
        // If n codes had been sent before, the press must make it n+1, and the last must be the
        // learned code, so the key now sends instead of opening the guide.
        until(() -> RmDevice.sentCodes(rm.getDid()).size() == before + 1);
        assertEquals("2600aa0112340d05", last(rm));
    }

    @Test
    public void aKeyThatDidNotWorkIsLearnedAgainAndCancellingSavesNothing() throws Exception {
        BLFamilyInfo family = start("13800000432");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo module = RmTvControlTest.tvModule(rm, 1013);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        // INTENT_ARRAY lists the functions to learn, here only "dot", and the guide is opened with
        // it directly.
        intent.putExtra("INTENT_ARRAY", new String[]{"dot"});
        RmDevice.pressRemote(rm.getDid(), "2600aa01aaaa0d05");
        RMBtnStduyGuideActivity guide = open(RMBtnStduyGuideActivity.class, intent);
        until(() -> view(guide, "btn_send_code").getTag() != null);
        tap(guide, "btn_send_code");
        until(() -> view(guide, "confirm_layout").getVisibility() == View.VISIBLE);

        // the TV did not react: learned again from another press, which is the one saved
        tap(guide, "btn_no");
        // The second press is queued before "learn again" is chosen, so relearning picks it up.
        RmDevice.pressRemote(rm.getDid(), "2600aa01bbbb0d05");
        tapInDialog(app().getString(R.string.str_devices_learn_again));
        // The wait is for the tag to equal the second code, not just to be non-null, because the
        // first code is still there until relearning ends.
        until(() -> "2600aa01bbbb0d05".equals(view(guide, "btn_send_code").getTag()));
        tap(guide, "btn_send_code");
        until(() -> view(guide, "confirm_layout").getVisibility() == View.VISIBLE);
        tap(guide, "btn_yes");
        until(guide::isFinishing);
        BLRmButtonInfoDao buttons = new BLRmButtonInfoDao(helper());
        assertEquals("2600aa01bbbb0d05", buttons.queryBtnIrCodeListByFuncation(module.getModuleId(), "dot").get(0).getCode());

        // cancelled after learning: nothing is saved
        intent.putExtra("INTENT_ARRAY", new String[]{"playback"});
        RMBtnStduyGuideActivity cancelled = open(RMBtnStduyGuideActivity.class, intent);
        until(() -> view(cancelled, "btn_send_code").getTag() != null);
        // Going back and choosing cancel in the dialog must end the screen with nothing saved.
        tap(cancelled, "title_left_btn");
        tapInDialog(app().getString(R.string.str_common_cancel));
        assertTrue(cancelled.isFinishing());
        List<BLRmButtonCodeInfo> playback = buttons.queryBtnIrCodeListByFuncation(module.getModuleId(), "playback");
        // Either a null or an empty result counts as nothing saved.
        assertTrue(playback == null || playback.isEmpty());
    }

    @Test
    public void readyScreenOpensTheGuideForTheRemotesKindOfCodes() throws Exception {
        BLFamilyInfo family = start("13800000433");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo module = RmTvControlTest.tvModule(rm, 1013);
        // Each pair is a module type and the guide type it must open with: 24 gives RM_TYPE_IR and
        // 18 gives RM_TYPE_RF.
        int[][] typeAndStudy = {{24, RMBtnStduyGuideActivity.RM_TYPE_IR}, {18, RMBtnStduyGuideActivity.RM_TYPE_RF}};
        for (int[] pair : typeAndStudy) {
            module.setType(pair[0]);
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", module);
            RmBtnStudyReadyActivity ready = open(RmBtnStudyReadyActivity.class, intent);
            // The queue is drained so that the intent after btn_ready is the guide's.
            drain(ready);
            tap(ready, "btn_ready");
            Intent next = nextStarted(ready);
            assertEquals(RMBtnStduyGuideActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(pair[1], next.getIntExtra("INTENT_TYPE", -1));
            // The ready screen must finish itself once it has opened the guide.
            assertTrue(ready.isFinishing());
        }
    }

    @Test
    public void tvOrStbStudyListLearnsAMissingKeyAndSavesIt() throws Exception {
        BLFamilyInfo family = start("13800000434");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo module = RmTvControlTest.tvModule(rm, 1013);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMTVorStbBtnStudyAcivity study = open(RMTVorStbBtnStudyAcivity.class, intent);
        ListView list = (ListView) view(study, "listview");
        // the library remote lacks only "." and playback
        assertEquals(2, list.getAdapter().getCount());
        // "dot" is the first missing key, so row 0 is the one learned below.
        assertEquals("dot", ((BLRmButtonInfo) list.getAdapter().getItem(0)).getFunction());

        RmDevice.pressRemote(rm.getDid(), "2600aa01cccc0d05");
        // getChildAt(0) needs the row to be laid out already, which holds because the list is
        // shown.
        tap(view(list.getChildAt(0), "btn_study"));
        testLearnedAndConfirm(rm, "2600aa01cccc0d05");
        // After a confirmed learn, the row's button shows the learned-successfully text.
        assertEquals(app().getString(R.string.str_devices_learn_successfully),
                ((TextView) view(list.getChildAt(0), "btn_study")).getText().toString());

        // every key that must be learned is there; playback is left out and the rest saved
        tap(study, "btn_next");
        // This choice goes on without learning the remaining missing key, playback.
        tapInDialog(app().getString(R.string.str_next_no_study));
        BLRmButtonInfoDao buttons = new BLRmButtonInfoDao(helper());
        // The table is polled because saving runs later. The SQLException is wrapped because a
        // BooleanSupplier cannot throw checked exceptions.
        until(() -> {
            try {
                List<BLRmButtonCodeInfo> dot = buttons.queryBtnIrCodeListByFuncation(module.getModuleId(), "dot");
                return dot != null && !dot.isEmpty();
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("2600aa01cccc0d05", buttons.queryBtnIrCodeListByFuncation(module.getModuleId(), "dot").get(0).getCode());
        // The library's power code is stored too, so saving the study list keeps the remote's
        // known keys alongside the learned one.
        assertEquals(RmTvStbEndpoints.code(1013, "power"),
                buttons.queryBtnIrCodeListByFuncation(module.getModuleId(), "power").get(0).getCode());
        // The learned code is also uploaded under "1013/dot".
        until(() -> "2600aa01cccc0d05".equals(CloudState.table("ir_revisions").get("1013/dot")));
    }

    @Test
    public void aKeyLearnedForAStoredButtonIsKeptWhenTheSaveFailsAndSavedWhenTried() throws Exception {
        BLFamilyInfo family = start("13800000439");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo module = RmTvControlTest.tvModule(rm, 1013);
        // "." has a button row of its own, still without a code
        BLRmButtonInfoDao buttons = new BLRmButtonInfoDao(helper());
        BLRmButtonInfo stored = new BLRmButtonInfo();
        stored.setModuleId(module.getModuleId());
        stored.setFunction("dot");
        stored.setName(".");
        // A button row for "dot" is stored with no code, before the study list opens.
        buttons.create(stored);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMTVorStbBtnStudyAcivity study = open(RMTVorStbBtnStudyAcivity.class, intent);
        ListView list = (ListView) view(study, "listview");
        // The stored row without a code is still listed first, as a key to learn.
        assertEquals("dot", ((BLRmButtonInfo) list.getAdapter().getItem(0)).getFunction());
        RmDevice.pressRemote(rm.getDid(), "2600aa01abab0d05");
        tap(view(list.getChildAt(0), "btn_study"));
        testLearnedAndConfirm(rm, "2600aa01abab0d05");

        // the family changed elsewhere meanwhile: the cloud refuses the save, the reload is declined
        String version = cn.com.broadlink.econtrol.plus.activity.HomePageActivity.mBlFamilyInfo.getVersion();
        cn.com.broadlink.econtrol.plus.activity.HomePageActivity.mBlFamilyInfo.setVersion("stale");
        tap(study, "btn_next");
        tapInDialog(app().getString(R.string.str_next_no_study));
        // The wait is for the reload dialog to be showing with its cancel option before declining.
        until(() -> ShadowDialog.getLatestDialog().isShowing() && find(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), app().getString(R.string.str_common_cancel)) != null);
        tapInDialog(app().getString(R.string.str_common_cancel));
        // After the decline nothing is stored for "dot", yet the screen keeps the learned code, so
        // the retry below saves it without learning again.
        assertTrue(buttons.queryBtnIrCodeListByFuncation(module.getModuleId(), "dot").isEmpty());

        // saved again with the family's version: the learned code is stored and uploaded
        cn.com.broadlink.econtrol.plus.activity.HomePageActivity.mBlFamilyInfo.setVersion(version);
        // The same next and no-study steps are repeated, now with the right version.
        tap(study, "btn_next");
        tapInDialog(app().getString(R.string.str_next_no_study));
        until(() -> {
            try {
                return !buttons.queryBtnIrCodeListByFuncation(module.getModuleId(), "dot").isEmpty();
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("2600aa01abab0d05", buttons.queryBtnIrCodeListByFuncation(module.getModuleId(), "dot").get(0).getCode());
        until(() -> "2600aa01abab0d05".equals(CloudState.table("ir_revisions").get("1013/dot")));
    }

    @Test
    public void channelStudyWithoutChannelsIsSkippedToTheRemote() throws Exception {
        BLFamilyInfo family = start("13800000435");
        BLDeviceInfo rm = rm(family);
        // A module of type 12 named "stbch1" is created with no channels.
        BLModuleInfo channels = RmAcTestSupport.module(family, rm, "stbch1", 12, null);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", channels);
        RMTVorStbChannelStudyAcivity study = open(RMTVorStbChannelStudyAcivity.class, intent);
        // With no channels the hint is shown and the next button is hidden.
        assertEquals(View.VISIBLE, view(study, "add_channe_hint_view").getVisibility());
        assertEquals(View.GONE, view(study, "btn_next").getVisibility());
        drain(study);
        // Skipping and choosing "add next time" must go straight to the set-top-box remote screen.
        tapText(study, app().getString(R.string.str_boot_page_smart_skip));
        tapInDialog(app().getString(R.string.str_next_time_add));
        assertEquals(RMStbActivity.class.getName(), nextStarted(study).getComponent().getClassName());
    }

    @Test
    public void customButtonIsLearnedNamedShownAndSent() throws Exception {
        BLFamilyInfo family = start("13800000436");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo module = RmTvControlTest.tvModule(rm, 1013);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMTvActivity tv = open(RMTvActivity.class, intent);
        drain(tv);
        tap(tv, "btn_custom");
        RmSelfDefineTipActivity tip = open(RmSelfDefineTipActivity.class, nextStarted(tv));
        tap(tip, "btn_confirm");
        Intent customIntent = nextStarted(tip);
        RMTvCustomActivity custom = open(RMTvCustomActivity.class, customIntent);
        GridView grid = (GridView) view(custom, "module_gridview");
        // The single cell is the add cell.
        assertEquals(1, grid.getAdapter().getCount());

        // the add cell: learn, test, "yes", then the button is named and saved
        RmDevice.pressRemote(rm.getDid(), "2600aa01dddd0d05");
        // Queued main-thread work runs for up to a second before the click, and the same is done
        // before the later click.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        testLearnedAndConfirm(rm, "2600aa01dddd0d05");
        Intent edit = nextStarted(custom);
        assertEquals(RmCustomBtnEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the learned code under INTENT_CODE.
        assertEquals("2600aa01dddd0d05", edit.getStringExtra("INTENT_CODE"));
        RmCustomBtnEditActivity editor = open(RmCustomBtnEditActivity.class, edit);
        RmCustomRemoteTest.firstEditText(view(editor, "btn_name_view")).setText("Netflix");
        tap(editor, "module_icon_content");
        Intent icons = nextStarted(editor);
        // The icon picker's answer is faked as RESULT_OK, with an icon URL under INTENT_PHONE.
        shadowOf(editor).receiveResult(icons, Activity.RESULT_OK, new Intent().putExtra("INTENT_PHONE", RmCustomEndpoints.iconUrl(1)));
        tap(editor, "title_right_btn");
        until(editor::isFinishing);

        // Reopening rebuilds the grid from storage: two cells, with the named button at position 0
        // ahead of the add cell.
        custom = open(RMTvCustomActivity.class, customIntent);
        grid = (GridView) view(custom, "module_gridview");
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Netflix", ((TextView) view(grid.getChildAt(0), "channel_name_view")).getText().toString());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Clicking the named button must send its stored code.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        until(() -> "2600aa01dddd0d05".equals(last(rm)));
    }

    @Test
    public void editScreenLearnsAKeyAgainAndSavesIt() throws Exception {
        BLFamilyInfo family = start("13800000437");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo module = RmTvControlTest.tvModule(rm, 1013);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMTvActivity tv = open(RMTvActivity.class, intent);
        drain(tv);
        // Item 0 of the more menu opens the edit screen.
        tv.onMoreMenuItemClick(0);
        RMTvEditActivity edit = open(RMTvEditActivity.class, nextStarted(tv));
        ListView list = (ListView) view(edit, "listview");
        assertEquals("power", ((BLRmButtonInfo) list.getAdapter().getItem(0)).getFunction());
        // Power already has a library code, so its button offers to learn again.
        assertEquals(app().getString(R.string.str_devices_learn_again),
                ((TextView) view(list.getChildAt(0), "btn_study")).getText().toString());

        RmDevice.pressRemote(rm.getDid(), "2600aa01eeee0d05");
        tap(view(list.getChildAt(0), "btn_study"));
        testLearnedAndConfirm(rm, "2600aa01eeee0d05");
        tap(edit, "title_right_btn");
        until(edit::isFinishing);
        List<BLRmButtonCodeInfo> power = new BLRmButtonInfoDao(helper()).queryBtnIrCodeListByFuncation(module.getModuleId(), "power");
        // The last entry is checked, so the check holds whether or not the library code is still
        // listed first.
        assertEquals("2600aa01eeee0d05", power.get(power.size() - 1).getCode());
        // There is no polling here, so the upload must be done by the time the editor finishes.
        assertEquals("2600aa01eeee0d05", CloudState.table("ir_revisions").get("1013/power"));
        tv = open(RMTvActivity.class, intent);
        tap(tv, "btn_pwr");
        // The main screen's power key now sends the relearned code.
        until(() -> "2600aa01eeee0d05".equals(last(rm)));
    }

    @Test
    public void lampsUserDefinedButtonIsAddedShownSentAndRenamed() throws Exception {
        BLFamilyInfo family = start("13800000438");
        BLDeviceInfo rm = rm(family);
        // Lamp module of type 19 named "lamp1", opened together with the family's first room.
        BLModuleInfo lamp = RmAcTestSupport.module(family, rm, "lamp1", 19, null);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", lamp);
        intent.putExtra("INTENT_ROOM", RmAcTestSupport.firstRoom(family));
        RMLampActivity lampScreen = open(RMLampActivity.class, intent);
        drain(lampScreen);

        RmDevice.pressRemote(rm.getDid(), "2600aa01ffff0d05");
        // On this screen the button is learned first and named afterwards, in the editor that
        // follows.
        tap(lampScreen, "add_button_none");
        testLearnedAndConfirm(rm, "2600aa01ffff0d05");
        Intent add = nextStarted(lampScreen);
        assertEquals(UserDefineButtonEditActivity.class.getName(), add.getComponent().getClassName());
        UserDefineButtonEditActivity editor = open(UserDefineButtonEditActivity.class, add);
        // The editor hides its own study button because the code has already been learned.
        assertEquals(View.GONE, view(editor, "btn_study").getVisibility());
        RmCustomRemoteTest.firstEditText(view(editor, "btn_name_view")).setText("Night mode");
        tap(editor, "title_right_btn");
        until(editor::isFinishing);
        // The editor's result is delivered to the lamp screen by hand, which makes it reload its
        // buttons.
        shadowOf(lampScreen).receiveResult(add, Activity.RESULT_OK, null);
        settle(300);

        GridView grid = (GridView) view(lampScreen, "btn_grid_view");
        assertEquals(1, grid.getAdapter().getCount());
        // The data view becomes visible once at least one button exists.
        assertEquals(View.VISIBLE, view(lampScreen, "data_view").getVisibility());
        settle(300);
        View button = view(grid.getChildAt(0), "user_button");
        assertEquals("Night mode", ((TextView) button).getText().toString());
        tap(button);
        until(() -> "2600aa01ffff0d05".equals(last(rm)));

        // edit mode: the button opens its editor, renamed there
        tap(lampScreen, "edit");
        tap(view(grid.getChildAt(0), "user_button"));
        UserDefineButtonEditActivity rename = open(UserDefineButtonEditActivity.class, nextStarted(lampScreen));
        RmCustomRemoteTest.firstEditText(view(rename, "btn_name_view")).setText("Reading");
        tap(rename, "title_right_btn");
        until(rename::isFinishing);
        // One row means the rename changed the existing button instead of adding one, and its code
        // is still the learned one.
        List<BLRmButtonInfo> custom = new BLRmButtonInfoDao(helper()).queryCustomBtnlistWithCode("lamp1");
        assertEquals(1, custom.size());
        assertEquals("Reading", custom.get(0).getName());
        assertEquals("2600aa01ffff0d05", custom.get(0).getCodeList().get(0).getCode());
    }
}
