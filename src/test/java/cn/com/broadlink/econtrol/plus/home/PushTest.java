/*
 * Robolectric tests for push handling, run with WallpaperManager shadowed so its drawable is plain
 * black. setUp clears the push manager's static instance by reflection, signs a user in and
 * creates a family, so each test starts with a signed-in user and a manager built afresh. Tests
 * either call the Firebase services' methods directly on services Robolectric builds, or open the
 * lock-screen activity with an intent. The walker then follows whatever screens appear.
 * opensThePage is the shared check that a message's link ends on a BaseCordovaActivity whose
 * INTENT_URL is PAGE.
 */
package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.app.WallpaperManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import cloud.CloudState;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.push.BLBootReceiver;
import cn.com.broadlink.econtrol.plus.push.BLPushServiceManager;
import cn.com.broadlink.econtrol.plus.push.activity.PushMsgHandleActivity;
import cn.com.broadlink.econtrol.plus.push.activity.SceenLockMsgActivity;
import cn.com.broadlink.econtrol.plus.push.google.BLFirebaseInstanceIDService;
import cn.com.broadlink.econtrol.plus.push.google.BLFirebaseMessagingService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Push: the boot receiver, the token sent to the cloud, a message that arrives while the app is
 * open (a dialog whose "sure" opens the page it links), and the lock-screen message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.PlainWallpaper.class)
public class PushTest {

    /** The phone's wallpaper, which the lock-screen message lies on: plain black here. */
    @Implements(WallpaperManager.class)
    public static class PlainWallpaper {

        @Implementation
        protected Drawable getDrawable() {
            return new ColorDrawable(Color.BLACK);
        }
    }

    /**
     * PAGE is placed after "url=" in each message's action, and opensThePage compares the opened
     * page's INTENT_URL with it exactly.
     */
    private static final String PAGE = "http://127.0.0.1/notice/42";

    /**
     * This JSON is passed to the lock-screen activity with INTENT_NEED_PARSE set: its "msg" is the
     * text expected in push_msg, and data.action is the link that tapping follows.
     */
    private static final String MESSAGE = "{\"msg\":\"Your kettle is on\",\"data\":{\"action\":\"broadlink://common/web?url="
            + PAGE + "\"}}";

    /**
     * The signed-in user, whose id is the key the token test looks up in the cloud's "pushtokens"
     * table.
     */
    private BLLoginResult mUser;

    @Before
    public void setUp() throws Exception {
        // The push manager keeps the first Application it saw; each test has a new one.
        Field instance = BLPushServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is ignored and null works.
        instance.set(null, null);
        mUser = signedIn("13800000021");
        family("Home");
    }

    /** The home page opens with the message's link and, once its family is shown, the link's page. */
    private static void opensThePage(AppWalker walker) {
        await(300, 1);
        walker.settle(300);
        // describe() is the failure message, so a wrong screen reports what the walker is actually
        // showing.
        assertTrue(walker.describe(), walker.current() instanceof BaseCordovaActivity);
        assertEquals(PAGE, walker.current().getIntent().getStringExtra("INTENT_URL"));
    }

    @Test
    public void bootIsHeardByTheBootReceiver() {
        // Limiting the intent to the app's own package makes the query return only this app's
        // receivers; the first must be BLBootReceiver.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName());
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(BLBootReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new BLBootReceiver().onReceive(app(), boot);
        // onReceive is called directly, and the receiver must have logged the boot action as the
        // first entry under its own tag.
        assertEquals(Intent.ACTION_BOOT_COMPLETED, ShadowLog.getLogsForTag("BLBootReceiver").get(0).msg);
    }

    @Test
    public void refreshedTokenIsTiedToTheUserInTheCloud() throws Exception {
        // create() runs the service's onCreate before onTokenRefresh is called by hand. After a
        // wait, the cloud must map the signed-in user's id to the current Firebase token.
        Robolectric.buildService(BLFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        await(500, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), CloudState.<String>table("pushtokens").get(mUser.getUserid()));
    }

    @Test
    public void messageWhileOpenIsShownAndItsLinkOpened() {
        AppWalker walker = home();
        BLFirebaseMessagingService service = Robolectric.buildService(BLFirebaseMessagingService.class).create().get();
        // A data-only message: the title, the text and a body whose JSON action links to PAGE.
        // With the home page open it must produce the dialog showing both title and text, and
        // "sure" follows the link.
        service.onMessageReceived(new RemoteMessage.Builder("cloud").addData("title", "Kettle")
                .addData("msg", "Your kettle is on").addData("body", "{\"action\":\"broadlink://common/web?url=" + PAGE + "\"}").build());
        walker.settle(500);
        assertTrue(walker.describe(), walker.current() instanceof PushMsgHandleActivity);
        assertNotNull(walker.describe(), walker.find("Your kettle is on"));
        assertNotNull(walker.find("Kettle"));

        walker.tap(string(R.string.str_common_sure));
        opensThePage(walker);
    }

    @Test
    public void plainNotificationTappedShowsItsMessage() throws Exception {
        AppWalker walker = home();
        BLFirebaseMessagingService service = Robolectric.buildService(BLFirebaseMessagingService.class).create().get();
        // A notification-only message. The first notification posted is read from the
        // NotificationManager shadow and its content intent sent, as a tap would. The dialog then
        // shows the text, and with no link "sure" returns to the home page.
        service.onMessageReceived(new RemoteMessage.Builder("cloud").setNotification("Kettle", "Your kettle is on").build());
        walker.settle(300);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        walker.settle(500);
        assertTrue(walker.describe(), walker.current() instanceof PushMsgHandleActivity);
        assertNotNull(walker.describe(), walker.find("Your kettle is on"));
        walker.tap(string(R.string.str_common_sure));
        assertTrue(walker.describe(), walker.current() instanceof HomePageActivity);
    }

    @Test
    public void lockScreenMessageShowsTheTextAndOpensTheApp() {
        // Opened directly with MESSAGE and INTENT_NEED_PARSE true, the screen must show only the
        // JSON's "msg" text, and tapping the message follows the link to PAGE.
        Intent intent = new Intent(app(), SceenLockMsgActivity.class).putExtra("INTENT_URL", MESSAGE)
                .putExtra("INTENT_TITLE", "Kettle").putExtra("INTENT_NEED_PARSE", true);
        AppWalker walker = new AppWalker().open(SceenLockMsgActivity.class, intent);
        assertEquals("Your kettle is on", ((TextView) find(walker, "push_msg")).getText().toString());

        walker.tap("message_layout");
        opensThePage(walker);
    }
}
