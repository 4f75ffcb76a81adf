/*
 * Robolectric tests that sign a user in, create a family and walk from the home page to the Me
 * tab. There they check the vibrate setting, the about screen and the backups screen. backup seeds
 * records through RmTvStbEndpoints.addUserBrand, and the backup tests compare what the list shows
 * with what stays in the cloud's "ir_user_brands" table after deleting. The server test instead
 * starts and resets the cloud server and launches the app signed out, then checks the stored
 * server license changes.
 */
package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;
import cloud.CloudState;
import cloud.RmTvStbEndpoints;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectServerActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AboutUsActivity;
import cn.com.broadlink.econtrol.plus.activity.set.ManageBackUpActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;

/** Home -> Me: settings, about, managing remote backups; the login screen's server choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds one backup record: irid identifies it, userid gives its owner and brand is the text
     * the list shows. Every record made here has the same non-empty type, unlike the untyped
     * record one test adds by hand.
     */
    private static void backup(String userId, long irid, String brand) {
        JSONObject info = new JSONObject();
        info.put("irid", irid);
        info.put("userid", userId);
        info.put("type", "00000000000000000000000001060100");
        info.put("brand", brand);
        info.put("model", brand + "-1");
        info.put("moduleName", "Hall switch");
        info.put("sharetime", "2026-01-02 10:00");
        RmTvStbEndpoints.addUserBrand(info);
    }

    private AppWalker me() {
        // me returns the walker from tap, so tests can chain further taps onto it.
        AppWalker walker = home();
        return walker.tap("me_layout");
    }

    @Test
    public void vibrateSettingIsKeptAndAboutShowsTheVersion() {
        signedIn("13800000011");
        family("Home");
        AppWalker walker = me();
        walker.tap("btn_setting");
        CheckBox vibrate = (CheckBox) find(walker, "check_shake");
        // Vibrate starts ticked; one tap clears it, and the stored setting info must reflect that
        // at once.
        assertTrue(vibrate.isChecked());
        walker.tap("check_shake");
        assertFalse(AppContents.getSettingInfo().rmIsVibrate());

        walker.run("back").tap("btn_about");
        assertTrue(walker.current() instanceof AboutUsActivity);
        assertEquals("1.9.30", ((TextView) find(walker, "app_version_view")).getText().toString());
        assertEquals(string(R.string.app_name), ((TextView) find(walker, "app_name_view")).getText().toString());
    }

    @Test
    public void backupsAreListedAndTheChosenOnesDeleted() {
        BLLoginResult user = signedIn("13800000012");
        family("Home");
        backup(user.getUserid(), 9001, "Acme");
        backup(user.getUserid(), 9002, "Bolt");
        // A record owned by another user id must neither be listed nor be removed by select-all,
        // so after deleting exactly one of the three records remains.
        backup("someone-else", 9003, "Other");

        AppWalker walker = me().tap("btn_manage_backup").settle(1000);
        assertTrue(walker.current() instanceof ManageBackUpActivity);
        assertNotNull(walker.describe(), walker.find("Acme"));
        assertNotNull(walker.find("Bolt"));
        assertTrue(walker.find("Other") == null);

        deleteAllBackups(walker);
        assertEquals(1, CloudState.table("ir_user_brands").size());
        assertEquals(View.VISIBLE, view(walker, "no_data_layout").getVisibility());
    }

    /** Edit, select all, delete and confirm on the backups screen. */
    private static void deleteAllBackups(AppWalker walker) {
        walker.tap(string(R.string.str_common_edit));
        walker.tap(string(R.string.str_manage_backup_all_select));
        pause(walker).tap("delete_btn");
        // Deletion is confirmed in a dialog, and the settle gives the cloud call time to finish
        // before the table is counted.
        walker.tap(string(R.string.str_common_delete)).settle(1000);
    }

    @Test
    public void selectAllLeavesABackupWithoutTypeThatTheListDoesNotShow() {
        BLLoginResult user = signedIn("13800000013");
        family("Home");
        backup(user.getUserid(), 9001, "Acme");
        JSONObject untyped = new JSONObject();
        untyped.put("irid", 9004L);
        untyped.put("userid", user.getUserid());
        untyped.put("type", "");
        untyped.put("brand", "Nameless");
        // A record with an empty type: the list does not show it, and select-all therefore does
        // not delete it.
        RmTvStbEndpoints.addUserBrand(untyped);

        AppWalker walker = me().tap("btn_manage_backup").settle(1000);
        assertNotNull(walker.describe(), walker.find("Acme"));
        assertTrue(walker.find("Nameless") == null);

        deleteAllBackups(walker);
        assertEquals(1, CloudState.table("ir_user_brands").size());
        // The single record left over must be the untyped one, so the typed "Acme" record was the
        // one removed.
        assertEquals("Nameless", CloudState.<JSONObject>table("ir_user_brands").values().iterator().next().getString("brand"));
    }

    @Test
    public void otherServerIsChosenAfterConfirming() {
        CloudServer.start();
        CloudServer.reset();
        AppWalker walker = launch();
        assertTrue(walker.describe(), walker.current() instanceof AccountMainActivity);
        // The current license is read first, and the other server's label is chosen by whether it
        // ends in "CHINA", so the test works whichever server the app starts on.
        String before = BLPreferencesUtils.getString(app(), "APP_SERVER_LICENSE");
        walker.tap("tv_select_server");
        assertTrue(walker.current() instanceof SelectServerActivity);
        String other = before.endsWith("CHINA") ? string(R.string.str_server_global) : string(R.string.str_server_china);
        walker.tap(other);
        walker.tap(string(R.string.str_select_server_switch)).settle(500);
        // After confirming the switch, the stored license must differ from before, and the login
        // screen must be showing again.
        assertFalse(before.equals(BLPreferencesUtils.getString(app(), "APP_SERVER_LICENSE")));
        assertTrue(walker.current() instanceof AccountMainActivity);
    }
}
