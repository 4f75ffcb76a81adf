/*
 * Checks the rules and failure paths under the camera jobs: the verify-code prompt for encrypted
 * cameras, the offline tip, the platform's codes when adding is refused, rule saves that are
 * refused, landscape on the home without a camera, the empty message list, and cooling switched
 * off. Each test starts a fresh account through CameraTestSupport.start and builds one screen from
 * an intent, reusing CameraJobsTest.realPlay and cameraIntent, and polls with waitFor.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import static cn.com.broadlink.econtrol.plus.activity.camera.CameraTestSupport.app;
import static cn.com.broadlink.econtrol.plus.activity.camera.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CameraEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.IFTTTCount;

/** The rules and error paths the camera jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets its own account address through System.nanoTime.
        CameraTestSupport.start("camrule" + System.nanoTime() + "@example.com");
    }

    /** An encrypted camera plays only with its verify code, asked for when none is kept. */
    @Test
    public void encryptedCameraAsksForItsVerifyCode() throws Exception {
        BLDeviceInfo cam = CameraTestSupport.addedEzCamera("G33334444", "SECRET", "Safe cam", true);
        // Clearing the kept verify code makes the screen ask for it.
        cn.com.broadlink.econtrol.plus.common.app.AppContents.getSettingInfo().setHikVerifyCode("G33334444", null);
        final IPCRealPlayActivity screen = CameraJobsTest.realPlay(cam);
        waitFor("verify code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The tip stays visible while the prompt is open.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.realplay_tip_tv).getVisibility());

        // The prompt's EditText is the form's second child.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText("SECRET");
        // In this dialog the negative button confirms the code.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("live picture", () -> screen.findViewById(R.id.realplay_loading_rl).getVisibility() == View.GONE);
        // The entered code is kept per serial once playing works.
        assertEquals("SECRET", cn.com.broadlink.econtrol.plus.common.app.AppContents.getSettingInfo().getHikVerifyCode("G33334444"));
    }

    /** A camera gone offline shows why it does not play. */
    @Test
    public void offlineCameraShowsNotOnline() throws Exception {
        BLDeviceInfo cam = CameraTestSupport.addedEzCamera("H44445555", "ABCDEF", "Attic cam", false);
        // The intent is built while the camera is still online, because cameraIntent reads the
        // device from the SDK. Only then is the cloud record marked offline, so the play attempt
        // finds the camera offline.
        final Intent intent = CameraJobsTest.cameraIntent(IPCRealPlayActivity.class, "H44445555");
        CameraEndpoints.camera("H44445555").put("online", false);
        cn.com.broadlink.econtrol.plus.data.BLCameraInfo.deviceInfo = cam;
        final IPCRealPlayActivity screen = Robolectric.buildActivity(IPCRealPlayActivity.class, intent).setup().get();
        final TextView tip = (TextView) screen.findViewById(R.id.realplay_tip_tv);
        waitFor("tip", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.camera_not_online), tip.getText().toString());
    }

    /** Adding is refused with the platform's code: a wrong verify code, a camera of another family. */
    @Test
    public void addingIsRefusedWithThePlatformsCode() throws Exception {
        CameraEndpoints.addCamera("J55556666", "ABCDEF", "Shed cam", true, false);
        CameraAccessTokenHelper helper = CameraAccessTokenHelper.getInstance();
        helper.getAccessTokenSync(app());
        // A wrong code fails with ERR_VERIFY_CODE as the result code.
        EZBaseHttpResult wrong = helper.addDevSync(app(), "J55556666", "ZZZZZZ");
        assertFalse(helper.isHttpReqSucc(wrong));
        assertEquals(CameraEndpoints.ERR_VERIFY_CODE, wrong.code);

        // The right code adds the camera (error 0), and adding it again returns ERR_ADDED_BY_YOU.
        assertEquals(0, helper.addDevSync(app(), "J55556666", "ABCDEF").getError());
        assertEquals(CameraEndpoints.ERR_ADDED_BY_YOU, helper.addDevSync(app(), "J55556666", "ABCDEF").code);

        // A second fresh start switches to another account. The camera is registered again, now
        // owned by someone else.
        CameraTestSupport.start("other" + System.nanoTime() + "@example.com");
        CameraEndpoints.addCamera("J55556666", "ABCDEF", "Shed cam", true, false).put("owner", "someone-else");
        helper.getAccessTokenSync(app());
        EZBaseHttpResult taken = helper.addDevSync(app(), "J55556666", "ABCDEF");
        // The code is ERR_ADDED_BY_OTHERS, and getStatus reports it as a camera-platform error.
        assertEquals(CameraEndpoints.ERR_ADDED_BY_OTHERS, taken.code);
        assertEquals(CameraEndpoints.ERR_CAMERA_PLATFORM, taken.getStatus());
    }

    /** A rule is not saved without a trigger, nor once the camera keeps 15. */
    @Test
    public void ruleNeedsATriggerAndRoom() throws Exception {
        cn.com.broadlink.econtrol.plus.data.BLCameraInfo.deviceInfo = CameraTestSupport.dnaCamera("Door cam");
        Intent intent = new Intent(app(), IPCSetIFTTTActivity.class);
        // The rule count starts at 0 with no indexes, so only the missing trigger can stop the
        // save.
        intent.putExtra("INTENT_IFTTT_COUNT", com.alibaba.fastjson.JSON.parseObject("{\"count\":0,\"index\":[]}", IFTTTCount.class));
        IPCSetIFTTTActivity rule = Robolectric.buildActivity(IPCSetIFTTTActivity.class, intent).setup().get();
        rule.getRightButton().performClick();
        assertEquals(app().getString(R.string.please_set_trigger), ShadowToast.getTextOfLatestToast());
        // Save is refused with a toast, and the screen stays open.
        assertFalse(rule.isFinishing());

        IPCLinkageActivity linkage = Robolectric.buildActivity(IPCLinkageActivity.class).setup().get();
        // the list's first load ends before the rules come (a refresh asked during a load is dropped)
        final cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout pull = (cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout) linkage.findViewById(R.id.pull_refresh_scrollview);
        waitFor("first load", () -> !pull.isRefreshing());
        // A second passes so the next refresh is not taken for a repeated tap.
        CameraTestSupport.later();
        // fifteen rules in the camera: the list loads them and adding is refused
        for (int i = 0; i < 15; i++) {
            // Fifteen addifttt passthrough writes, indexes 0 to 14, fill the camera's rules.
            cn.com.broadlink.sdk.BLLet.Controller.dnaPassthrough(
                    cn.com.broadlink.econtrol.plus.data.BLCameraInfo.deviceInfo.getDid(), null,
                    ("LEN:0\n{\"command\":\"addifttt\",\"mac\":\"aabbccddeeff\",\"index\":" + i
                            + ",\"interval\":0,\"starttime\":\"00:00:00\",\"endtime\":\"23:59:00\","
                            + "\"status\":{\"mainclass\":10004,\"subclass\":0,\"value\":1,\"dev_type\":0,\"cmd\":\"on\"}}").getBytes());
        }
        // onResume reloads the list, which then holds all 15.
        linkage.onResume();
        final android.widget.ListView list = (android.widget.ListView) linkage.findViewById(R.id.ifttt_list);
        waitFor("15 rules", () -> list.getAdapter().getCount() == 15);
        CameraTestSupport.later();
        linkage.getRightButton().performClick();
        // With 15 rules kept, adding another is refused with a toast.
        assertEquals(app().getString(R.string.error_camera_max_time_list), ShadowToast.getTextOfLatestToast());
    }

    /** The camera home without its camera, so without its video tab, turns to landscape. */
    @Test
    public void cameraHomeWithoutVideoTabTurns() throws Exception {
        cn.com.broadlink.econtrol.plus.data.BLCameraInfo.deviceInfo = CameraTestSupport.dnaCamera("Door cam");
        // The intent carries no camera, so the home has no video tab.
        IPCHomeActivity home = Robolectric.buildActivity(IPCHomeActivity.class, new Intent(app(), IPCHomeActivity.class)).setup().get();
        android.content.res.Configuration landscape = new android.content.res.Configuration(home.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Turning to landscape hides the menu bar.
        home.onConfigurationChanged(landscape);
        assertEquals(View.GONE, home.findViewById(R.id.menu_layout).getVisibility());
    }

    /** The message screen opened without its camera shows the empty list. */
    @Test
    public void messagesWithoutCameraShowNone() throws Exception {
        final IPCMessageActivity screen = Robolectric.buildActivity(IPCMessageActivity.class,
                new Intent(app(), IPCMessageActivity.class)).setup().get();
        // Without a camera in the intent, the empty-message layout shows.
        waitFor("no messages", () -> screen.findViewById(R.id.no_message_layout).getVisibility() == View.VISIBLE);
    }

    /** Cooling switched off is saved as no interval. */
    @Test
    public void coolingSwitchedOffIsSaved() throws Exception {
        cn.com.broadlink.econtrol.plus.http.data.CameraIFTTT rule = new cn.com.broadlink.econtrol.plus.http.data.CameraIFTTT();
        // The rule starts with a 300 interval, which the toggle switches off.
        rule.setInterval(300);
        Intent intent = new Intent(app(), IPCSetTimeActivity.class);
        intent.putExtra("IFTTT", rule);
        IPCSetTimeActivity screen = Robolectric.buildActivity(IPCSetTimeActivity.class, intent).setup().get();
        screen.findViewById(R.id.btn_time_enable).performClick();
        screen.getRightButton().performClick();
        // Saving finishes with result code 2 and a rule whose interval is 0.
        assertEquals(2, shadowOf(screen).getResultCode());
        assertEquals(0, ((cn.com.broadlink.econtrol.plus.http.data.CameraIFTTT) shadowOf(screen).getResultIntent()
                .getSerializableExtra("IFTTT")).getInterval());
    }
}
