/*
 * Drives LoadingActivity under Robolectric down each route out of the launch screen: the
 * permission explanation when nothing is granted, the account screen with no stored user, the home
 * page for a user with a family in the local database, the gesture unlock when a gesture password
 * is set, and the settings alert after a denied permission. Most tests first grant the five
 * permissions and set the last version code to 57, optionally store a user, then start the
 * activity and poll the main looper until it starts another screen. Only the family test opens the
 * database helper, and tearDown releases it.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start's routes, as LoadingActivity takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /**
     * The permissions granted by grantAll and passed back to onRequestPermissionsResult; the
     * denial test marks index 1, CAMERA.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    private EControlApplication mApp;

    /**
     * Set only by the test that opens the database helper, so tearDown releases exactly the one
     * helper taken.
     */
    private DatabaseHelper      mHelper;

    @Before
    public void setUp() {
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (mHelper != null) {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void firstLaunchExplainsThePermissionsThenAsksForThem() {
        // Nothing is granted and no version code is stored, so setup leaves the permission
        // explanation dialog showing.
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) dialog.findViewById(R.id.lv_permission);
        // At least four rows rather than an exact count, so the check holds however many entries
        // the list has beyond that.
        assertTrue(list.getAdapter().getCount() >= 4);

        // Got it closes the dialog and makes the activity request permissions, which the shadow
        // activity records.
        dialog.findViewById(R.id.btn_got_it).performClick();
        assertTrue(!dialog.isShowing());
        assertNotNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void noUserGoesToTheAccountScreenAndStoresTheServer() {
        // Granting everything skips the explanation; with no stored user the splash goes to the
        // account screen.
        grantAll();
        Intent next = launchAndWait();

        assertEquals(AccountMainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(BLPreferencesUtils.getString(mApp, "APP_SERVER_LICENSE"));
        // grantAll set 57, so this checks the start left the stored version code at that value.
        assertEquals(57, AppContents.getSettingInfo().getLastVersionCode());
    }

    @Test
    public void userWithLocalFamilyGoesToTheHomePage() {
        grantAll();
        login("u1");
        mHelper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
        // The family manager must be initialised for the user before families can be written for
        // them.
        mApp.mBLFamilyManager.init(mHelper, "u1");
        BLFamilyInfo family = new BLFamilyInfo();
        family.setFamilyId("f1");
        family.setName("Home");
        family.setVersion("1");
        // Family f1 lands in the local database, which is what sends this start to the home page.
        mApp.mBLFamilyManager.creatFamilyInfo(mHelper, Collections.singletonList(family));

        Intent next = launchAndWait();

        assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
        // The home page gets INTENT_ACTION as true, and the false default makes a missing extra
        // fail here.
        assertTrue(next.getBooleanExtra("INTENT_ACTION", false));
    }

    @Test
    public void gestureSetGoesToTheGestureUnlock() {
        grantAll();
        login("u2");
        // No family is stored for u2; the stored gesture password alone selects the unlock screen.
        AppContents.getSettingInfo().setGesturePassword("abc");

        Intent next = launchAndWait();

        assertEquals(GestureUnlockActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsTheAlertThatOpensTheSettings() {
        AppContents.getSettingInfo().setLastVersionCode(57);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so only CAMERA at index 1
        // counts as denied.
        int[] results = new int[PERMISSIONS.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(9001, PERMISSIONS, results);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's posted work must run before the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button opens the application settings and finishes the launch screen.
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    private void grantAll() {
        shadowOf((Application) mApp).grantPermissions(PERMISSIONS);
        AppContents.getSettingInfo().setLastVersionCode(57);
    }

    private void login(String userId) {
        // Only the local user info is set; icon, sex and birthday are null and the session is
        // "session-" plus the id, e.g. session-u1.
        AppContents.getUserInfo().login(userId, "user@example.com", "pwd", "nick", null, null, null, "session-" + userId, 1);
    }

    /** Starts the launcher screen and waits out the splash for the screen it opens. */
    private Intent launchAndWait() {
        // The splash works in real time, so the loop gets a 20 s wall-clock budget instead of
        // advancing the looper clock.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the first screen started; reading it also removes it from the shadow's queue
            // of started activities.
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                // The sleep gives background threads real time to post their results, which the
                // next idle then runs.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("the splash opened no screen");
    }
}
