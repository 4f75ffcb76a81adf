/*
 * Drives the camera features end to end under Robolectric. Each test starts with a fresh account
 * and a family, and the phone on Wi-Fi, through CameraTestSupport.start. A test then either walks
 * the app with scripted taps through AppWalker, or builds one camera screen from an intent and
 * polls it with waitFor until the expected view state appears. Results are checked on screen, in
 * the CameraEndpoints camera records (online, owner) and in the day's VideoGo folders on external
 * storage. realPlay and cameraIntent are package-visible so that CameraRulesTest can build its
 * screens the same way.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import static cn.com.broadlink.econtrol.plus.activity.camera.CameraTestSupport.app;
import static cn.com.broadlink.econtrol.plus.activity.camera.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cloud.CameraEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/** The camera jobs, each run through the app's own screens and tasks. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    @Before
    public void setUp() throws Exception {
        // System.nanoTime makes the account address differ from test to test.
        CameraTestSupport.start("cam" + System.nanoTime() + "@example.com");
    }

    /** Adding from the catalogue: the camera's QR code, its Wi-Fi setup, the camera account, its home and its Capture. */
    @Test
    public void cameraAddedFromTheCatalogueOpensItsHome() {
        AppWalker walker = new AppWalker().asSystem().grantAll().launch();
        // The script is a chain of steps separated by semicolons. The scanned text carries the
        // camera's serial, its verify code and its model, separated by spaces. btn_submit is
        // tapped twice: once to start the Wi-Fi setup, and again after its text has turned to the
        // success string, as in wifiSetupBringsCameraUpAndAddsIt. The final step taps Capture on
        // the camera home.
        walker.run("wifi:HomeNet;tap:Got it;until:contry_view;tap:contry_view;wait:500;tap:Germany;wait:500;tap:Berlin;wait:500;tap:Sure;until:Add device;tap:Add device;wait:1000;tap:Cameras;tap:Camera;wait:1000;tap:Next;wait:500;scan:http://example.com "
                + CameraEndpoints.SERIAL_CAMERA + " " + CameraEndpoints.VERIFY_CODE_CAMERA + " CS-C6;wait:1000;type:password_view=wifi1234;"
                + "tap:btn_submit;until:" + app().getString(R.string.str_devices_configuration_suscess_enter) + ";tap:btn_submit;wait:1000;tap:Finish;wait:3000;tap:realplay_capture_btn");
        // describe() is the failure message, so a failed walk reports the screen it stopped on.
        assertTrue(walker.describe(), walker.current() instanceof IPCHomeActivity);
        // The cloud record proves that the setup brought the camera online and that the add gave
        // it an owner.
        assertTrue(CameraEndpoints.camera(CameraEndpoints.SERIAL_CAMERA).getBooleanValue("online"));
        assertNotNull(CameraEndpoints.camera(CameraEndpoints.SERIAL_CAMERA).getString("owner"));
        // the video tab's Capture, in the tab's own window, saves the picture
        assertEquals(app().getString(R.string.ipc_capture_saved), ShadowToast.getTextOfLatestToast());
        // filesOfToday counts only the .jpg files in today's yyyyMMdd folder under
        // VideoGo/Picture.
        assertEquals(1, filesOfToday("VideoGo/Picture", ".jpg"));
    }

    /** Camera account and token: the login from a camera device opens the camera home with its tabs. */
    @Test
    public void loginOpensCameraHomeWithItsTabs() throws Exception {
        // For a built-in camera, the serial is its mac with the colons removed (serialOf).
        final BLDeviceInfo cam = CameraTestSupport.dnaCamera("Door cam");
        final String serial = CameraTestSupport.serialOf(cam);
        // The camera is registered as online and not encrypted, with verify code ABCDEF.
        CameraEndpoints.addCamera(serial, "ABCDEF", "Door cam", true, false);
        CameraAccessTokenHelper.getInstance().getAccessTokenSync(app());
        CameraAccessTokenHelper.getInstance().addDevSync(app(), serial, "ABCDEF");
        // The token is fetched and the camera added first. Logging the SDK out then makes
        // loginCamera sign in by itself, which the hikLogin and hikToken checks below confirm.
        EZOpenSDK.getInstance().logout();

        // These static fields are set before loginCamera so that it opens the camera detail for
        // this device.
        BLCameraInfo.deviceInfo = cam;
        BLCameraInfo.toType = BLCameraInfo.Type.TO_CAMERA_DETAIL;
        // The bare Activity only hosts the loginCamera call.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CameraAccessTokenHelper.getInstance().loginCamera(host);
        final Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the intent it found, since a lambda can
        // capture only effectively final locals.
        waitFor("camera home", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(IPCHomeActivity.class.getName(), started[0].getComponent().getClassName());
        // The started home gets the camera under the videogo camera-info key, and it must match
        // the serial registered above.
        EZCameraInfo camera = started[0].getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        assertEquals(serial, camera.getDeviceSerial());
        assertTrue(AppContents.getSettingInfo().hikLogin());
        assertNotNull(AppContents.getSettingInfo().hikToken());

        // AppWalker.systemContext() runs before the home is built.
        AppWalker.systemContext();
        final IPCHomeActivity home = Robolectric.buildActivity(IPCHomeActivity.class, started[0]).setup().get();
        // the tab's screen shows inside the body, in a window of its own
        final android.view.ViewGroup flipper = (android.view.ViewGroup) home.findViewById(R.id.ipc_body);
        // The flipper's first child holds the current tab's content, here the live video.
        final View body = flipper.getChildAt(0);
        // The picture counts as playing only when the loading layer is gone and the progress text
        // reads 80%.
        waitFor("live picture", () -> body.findViewById(R.id.realplay_loading_rl).getVisibility() == View.GONE
                && "80%".equals(((TextView) body.findViewById(R.id.realplay_loading)).getText().toString()));
        // The Linkage tab shows for this camera.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_linkage).getVisibility());

        // The clock moves on a second, so the tab tap is not taken for a double tap.
        CameraTestSupport.later();
        home.findViewById(R.id.tv_setting).performClick();
        // The flipper's child is read again on each poll, because switching tabs puts the settings
        // screen in place of the video.
        waitFor("settings tab", () -> flipper.getChildAt(0).findViewById(R.id.ez_device_serial) != null);
        View settings = flipper.getChildAt(0);
        assertEquals(serial, ((TextView) settings.findViewById(R.id.ez_device_serial)).getText().toString());
        assertEquals(app().getString(R.string.ipc_status_online),
                ((TextView) settings.findViewById(R.id.ez_device_status)).getText().toString());
    }

    /** Adding a camera: Wi-Fi setup brings it online, then it is added to the family's camera account. */
    @Test
    public void wifiSetupBringsCameraUpAndAddsIt() throws Exception {
        // The camera starts offline (fourth argument false) and unencrypted, so only the Wi-Fi
        // setup can bring it online.
        CameraEndpoints.addCamera("C12345678", "QWERTY", "Garden cam", false, false);
        CameraAccessTokenHelper.getInstance().getAccessTokenSync(app());
        ProductInfoResult.ProductDninfo product = new ProductInfoResult.ProductDninfo();
        product.setName("Camera C6");
        Intent intent = new Intent(app(), EzvizDevConfigActivity.class);
        // The intent carries a mac as INTENT_ID, the camera's serial and verify code under the
        // videogo keys, and the product.
        intent.putExtra("INTENT_ID", "b4:43:0d:11:22:33");
        intent.putExtra("com.videogo.EXTRA_DEVICE_ID", "C12345678");
        intent.putExtra("com.videogo.EXTRA_DEVICE_CODE", "QWERTY");
        intent.putExtra("INTENT_OBJECT", product);
        final EzvizDevConfigActivity screen = Robolectric.buildActivity(EzvizDevConfigActivity.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.ssid_view)).setText("Home-WiFi");
        ((EditText) screen.findViewById(R.id.password_view)).setText("wifi-pass");
        // The same button starts the setup and, after success, moves on to adding the device.
        final Button submit = (Button) screen.findViewById(R.id.btn_submit);
        submit.performClick();
        final String success = app().getString(R.string.str_devices_configuration_suscess_enter);
        // a failed probe tries the setup again 5 s later: the clock runs on a second a round
        waitFor("setup success", () -> {
            // Advancing a second per round lets the 5 s retry come due within the 400 rounds of
            // waitFor.
            CameraTestSupport.later();
            return success.equals(submit.getText().toString());
        });
        assertTrue(CameraEndpoints.camera("C12345678").getBooleanValue("online"));

        // A second passes before the next tap, so it is not dropped as a double tap.
        CameraTestSupport.later();
        submit.performClick();
        final Intent[] started = new Intent[1];
        // The add screen is expected next; getNextStartedActivity returns null until it starts.
        waitFor("add module screen", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(AddModuleCommActivity.class.getName(), started[0].getComponent().getClassName());
        // The device passed on takes its name from the cloud record. Its extend JSON holds the
        // serial under ezCameraSn, and its pid is EZ_CAMERA_PID.
        BLDNADevice dev = (BLDNADevice) started[0].getExtras().get("INTENT_DEVICE");
        assertEquals(CameraTestSupport.EZ_CAMERA_PID, dev.getPid());
        assertEquals("Garden cam", dev.getName());
        assertEquals("C12345678", JSONObject.parseObject(dev.getExtend()).getString("ezCameraSn"));
        assertNotNull(CameraEndpoints.camera("C12345678").getString("owner"));
    }

    /** Live view: the picture plays; a capture and a recording land in the folders of the day. */
    @Test
    public void liveViewCapturesAndRecords() throws Exception {
        // The camera is added online and unencrypted, so play needs no verify code.
        BLDeviceInfo cam = CameraTestSupport.addedEzCamera("D87654321", "ABCDEF", "Hall cam", false);
        final IPCRealPlayActivity screen = realPlay(cam);
        waitFor("live picture", () -> screen.findViewById(R.id.realplay_loading_rl).getVisibility() == View.GONE);

        // Capture shows the saved toast and writes one .jpg to today's Picture folder.
        screen.findViewById(R.id.realplay_capture_btn).performClick();
        assertEquals(app().getString(R.string.ipc_capture_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, filesOfToday("VideoGo/Picture", ".jpg"));

        // The first tap starts recording and turns the label to the stop string.
        Button record = (Button) screen.findViewById(R.id.realplay_record_btn);
        record.performClick();
        assertEquals(app().getString(R.string.ipc_record_stop), record.getText().toString());
        // The second tap comes a second later so it counts as a stop, not a double tap; it writes
        // one .mp4 to today's Records folder.
        CameraTestSupport.later();
        record.performClick();
        assertEquals(app().getString(R.string.ipc_record_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, filesOfToday("VideoGo/Records", ".mp4"));
    }

    /** Landscape: the full-screen screen finds the camera by its serial and plays it. */
    @Test
    public void landscapePlaysTheCamera() throws Exception {
        BLDeviceInfo cam = CameraTestSupport.addedEzCamera("E11112222", "ABCDEF", "Porch cam", false);
        // The camera login is marked as done before the landscape screen opens.
        AppContents.getSettingInfo().setHikLogin(true);
        Intent intent = new Intent(app(), CameraLandscapeActivity.class);
        intent.putExtra("INTENT_DEVICE", cam);
        final CameraLandscapeActivity screen = Robolectric.buildActivity(CameraLandscapeActivity.class, intent).setup().get();
        // Playing is judged by the same pair as on the camera home: progress at 80% and the
        // loading layer gone.
        waitFor("live picture", () -> "80%".equals(((TextView) screen.findViewById(R.id.realplay_loading)).getText().toString())
                && screen.findViewById(R.id.realplay_loading_rl).getVisibility() == View.GONE);
    }

    /** Alarm messages of the day, newest first; load more appends the next page; a message plays back. */
    @Test
    public void alarmMessagesByDayLoadMoreAndPlayback() throws Exception {
        BLDeviceInfo cam = CameraTestSupport.addedEzCamera("F22223333", "ABCDEF", "Yard cam", false);
        // dayStart is local midnight: now is formatted as yyyy-MM-dd, and java.sql.Date.valueOf
        // reads that date back at 00:00 local time.
        long now = System.currentTimeMillis();
        long dayStart = java.sql.Date.valueOf(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now))).getTime();
        // Alarm i falls at dayStart + (i + 1) minutes. For example, i = 11 is at 00:12 and is the
        // newest, "Motion 11".
        for (int i = 0; i < 12; i++) {
            CameraEndpoints.addAlarm("F22223333", "Motion " + i, new Date(dayStart + 60000L * (i + 1)));
        }
        // An alarm at 23:00 the day before must not show in today's list.
        CameraEndpoints.addAlarm("F22223333", "Yesterday", new Date(dayStart - 3600000L));

        Intent intent = cameraIntent(IPCMessageActivity.class, "F22223333");
        final IPCMessageActivity screen = Robolectric.buildActivity(IPCMessageActivity.class, intent).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.message_list);
        // The first page holds 10 of today's 12 alarms.
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // The list is newest first, so row 0 is Motion 11.
        assertEquals("Motion 11", ((com.videogo.openapi.bean.EZAlarmInfo) list.getAdapter().getItem(0)).getAlarmName());

        // Reporting a scroll that shows items 0 to 9 of 10, and then stopping, reaches the list's
        // end and asks for the next page.
        AbsListView.OnScrollListener scroll = shadowOf((AbsListView) list).getOnScrollListener();
        scroll.onScroll(list, 0, 10, 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The next page adds only the two remaining alarms of today; yesterday's still does not
        // appear.
        waitFor("next page", () -> list.getAdapter().getCount() == 12);

        // The adapter builds row 0 (Motion 11) directly, without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.message_video_btn).performClick();
        // Tapping the row's video button starts remote playback for that alarm.
        Intent playback = shadowOf(screen).getNextStartedActivity();
        assertEquals(IPCRemotePlayBackActivity.class.getName(), playback.getComponent().getClassName());
        final IPCRemotePlayBackActivity back = Robolectric.buildActivity(IPCRemotePlayBackActivity.class, playback).setup().get();
        waitFor("playback", () -> back.findViewById(R.id.remote_playback_loading_rl).getVisibility() == View.GONE
                && back.findViewById(R.id.remote_playback_play_iv).getVisibility() == View.GONE);
        // The playback time shown is Motion 11's alarm time, dayStart + 12 minutes.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(dayStart + 12 * 60000L)),
                ((TextView) back.findViewById(R.id.remote_playback_time_tv)).getText().toString());
    }

    /** Local pictures and videos: only the day's .jpg and .mp4 files are listed. */
    @Test
    public void localPicturesAndVideosOfTheDay() throws Exception {
        // The files cover each case: today's .jpg and .png, a .jpg from another day, today's .mp4,
        // and a .jpeg inside a thumbnails folder.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String root = Environment.getExternalStorageDirectory().getPath() + File.separator;
        touch(root + "VideoGo/Picture/" + today + "/a.jpg");
        touch(root + "VideoGo/Picture/" + today + "/b.png");
        touch(root + "VideoGo/Picture/20000101/old.jpg");
        touch(root + "VideoGo/Records/" + today + "/clip.mp4");
        touch(root + "VideoGo/Records/" + today + "/thumbnails/clip.jpeg");

        final IPCLocalPicActivity pics = Robolectric.buildActivity(IPCLocalPicActivity.class).setup().get();
        final GridView grid = (GridView) pics.findViewById(R.id.local_pic_grid_view);
        // Only a.jpg qualifies: the .png has the wrong suffix and old.jpg sits in another day's
        // folder.
        waitFor("pictures", () -> grid.getAdapter().getCount() == 1);
        assertEquals("a.jpg", ((File) grid.getAdapter().getItem(0)).getName());
        assertEquals(View.GONE, pics.findViewById(R.id.no_pic_layout).getVisibility());

        final IPCLocalVideoActivity videos = Robolectric.buildActivity(IPCLocalVideoActivity.class).setup().get();
        final ListView list = (ListView) videos.findViewById(R.id.local_video_list);
        waitFor("videos", () -> list.getAdapter().getCount() == 1);
        // Only clip.mp4 is listed; the thumbnail .jpeg is not.
        assertEquals("clip.mp4", ((File) list.getAdapter().getItem(0)).getName());
    }

    /**
     * Camera rules: the maker's own camera, added from the catalogue by its Wi-Fi setup, shows the
     * Linkage tab; a rule set there (the light turns bright, a plug switches on) is written to the
     * camera and listed, then deleted.
     */
    @Test
    public void cameraRuleIsWrittenListedAndDeleted() throws Exception {
        final AppWalker w = new AppWalker().asSystem().grantAll().launch();
        // The same Wi-Fi card steps serve both the plug and the camera.
        final String wifi = "type:edit_ssid_str=HomeNet;type:password_view=wifi1234;tap:Next";
        walk(w, "wifi:HomeNet;tap:Got it", "location", () -> w.find("contry_view") != null);
        walk(w, "tap:contry_view;tap:Germany;tap:Berlin;tap:Sure", "home", () -> w.find("Add device") != null);
        // card returns 0 only once the product's card is showing its power-on words.
        walk(w, "tap:Add device;tap:Plugs and switches;tap:Smart plug", "setup", () -> card(w, "Smart plug") == 0);
        walk(w, "tap:Next", "Wi-Fi card", () -> card(w, null) == 1);
        walk(w, wifi, "plug", () -> w.find("Lamp") != null);
        // Saving the plug opens its page, and the plug named Lamp then serves as the rule's
        // command device.
        walk(w, "tap:Lamp;tap:Next;tap:Save", "plug page", () -> w.current() instanceof cn.com.broadlink.econtrol.plus.activity.sp.SpMainActivity);
        // Two backs return to the home, and from there the camera is added.
        walk(w, "back;back;tap:btn_add_type;tap:Add device;tap:Cameras;tap:Home camera", "setup", () -> card(w, "Home camera") == 0);
        walk(w, "tap:Next", "Wi-Fi card", () -> card(w, null) == 1);
        walk(w, wifi, "verify code", () -> w.find(app().getString(R.string.verify_code_title)) != null);
        // typedialog types the camera's verify code into the dialog.
        walk(w, "typedialog:" + CameraEndpoints.VERIFY_CODE_HOME_CAMERA + ";tap:Sure", "name and room", () -> w.find("Finish") != null);
        walk(w, "tap:Finish", "camera home", () -> w.current() instanceof IPCHomeActivity && w.find("tv_linkage") != null);
        // The rule list counts as ready only once its pull-to-refresh layout has stopped
        // refreshing.
        walk(w, "tap:tv_linkage", "rule list", () -> w.find("pull_refresh_scrollview") != null
                && !((cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout) w.find("pull_refresh_scrollview")).isRefreshing());
        // The steps set the trigger to the light turning bright, then open the command's device
        // list.
        walk(w, "icon:1;tap:set_environment_layout;tap:layout_light;tap:Light turns bright;tap:set_command_layout", "devices",
                () -> w.find("Lamp") != null);
        // The listed text joins the trigger and the command through the format_tag string.
        final String rule = app().getString(R.string.format_tag, "Light turns bright", "LampOn, night light: On");
        walk(w, "tap:Lamp;tap:Save;tap:Save", "rule listed", () -> w.find(rule) != null);
        // A new rule gets the whole-day time window.
        assertEquals("00:00-23:59", ((TextView) w.find("exectue_time")).getText().toString());
        // A long tap on the listed rule and a confirm delete it.
        walk(w, "longtap:" + rule + ";tap:" + app().getString(R.string.str_common_sure), "rule deleted", () -> w.find(rule) == null);
    }

    /**
     * The card the setup screen shows (0 the product's, once it has shown the product's words; 1 the
     * Wi-Fi one), -1 before.
     */
    private static int card(AppWalker walker, String product) {
        View cards = walker.find("config_layout");
        // && binds tighter than ||, so the product's words are checked only when a product is
        // given. card(w, null) checks for the card layout alone.
        if (cards == null || product != null && walker.find("Power on the " + product + " and hold its button until the light blinks fast.") == null) {
            return -1;
        }
        // 0 is the product card and 1 the Wi-Fi card.
        return ((cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewLayout) cards).getCurPosition();
    }

    /** Runs the steps, then the app (and its background work) until the condition holds. */
    private static void walk(AppWalker walker, String steps, String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        walker.run(steps);
        // The walker settles for up to 400 rounds. Boolean.TRUE.equals treats a null result as
        // false.
        for (int i = 0; i < 400 && !Boolean.TRUE.equals(condition.call()); i++) {
            walker.settle(50);
        }
        // The condition is called once more, so a walk that ran out of rounds fails with the
        // current screen described.
        assertTrue("no " + what + " on " + walker.describe(), condition.call());
    }

    static IPCRealPlayActivity realPlay(BLDeviceInfo cam) throws Exception {
        // The static device is set before the screen is built. The serial comes from the device's
        // extend JSON, under ezCameraSn.
        BLCameraInfo.deviceInfo = cam;
        Intent intent = cameraIntent(IPCRealPlayActivity.class, JSONObject.parseObject(cam.getExtend()).getString("ezCameraSn"));
        return Robolectric.buildActivity(IPCRealPlayActivity.class, intent).setup().get();
    }

    static Intent cameraIntent(Class<?> screen, String serial) throws Exception {
        // The device is read from EZOpenSDK, so the camera must already be in the account.
        EZDeviceInfo device = EZOpenSDK.getInstance().getDeviceInfo(serial);
        Intent intent = new Intent(app(), screen);
        // The screen gets the device's first camera as its camera info.
        intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", device.getCameraInfoList().get(0));
        intent.putExtra("INTENT_DEVICE", device);
        return intent;
    }

    private static int filesOfToday(String folder, String suffix) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder + File.separator
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        // listFiles returns null when the day's folder does not exist, which counts as 0.
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        return files == null ? 0 : files.length;
    }

    private static void touch(String path) throws Exception {
        File file = new File(path);
        // The parent folders are created first so that createNewFile can succeed.
        file.getParentFile().mkdirs();
        // createNewFile returns false for a file that already exists, so either case passes.
        assertTrue(file.createNewFile() || file.exists());
        assertFalse(file.isDirectory());
    }
}
