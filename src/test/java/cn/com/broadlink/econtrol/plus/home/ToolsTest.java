/*
 * Robolectric tests that open a single screen with the extras its callers pass, then check what it
 * does with them. The screens cover loading a web address with a button to a named screen,
 * cropping and rotating a saved picture, starting the next screen with the chosen switch's
 * functions, and recording that the download guide was shown. Where a screen starts another
 * activity, the application shadow's queue is cleared first, and the next started intent is then
 * read and checked.
 */
package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BroadLinkAppDownGuideActivity;
import cn.com.broadlink.econtrol.plus.activity.CropActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.SwitchWayChooseActivity;
import cn.com.broadlink.econtrol.plus.activity.WebActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AboutUsActivity;
import cn.com.broadlink.econtrol.plus.common.BLBroadLinkAppGuideHelper;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.view.cropper.CropImageView;

/**
 * The screens other screens open with their extras: the web page, cropping a picture, choosing a
 * one-, two- or three-way switch from the bundled default_config.json, the app download guide.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void setUp() {
        CloudServer.start();
    }

    private static AppWalker open(Class<? extends Activity> screen, Intent intent) {
        intent.setClass(app(), screen);
        return new AppWalker().open(screen, intent);
    }

    @Test
    public void webPageLoadsTheAddressAndItsButtonOpensTheNamedScreen() {
        // The port comes from the "cloud.port" system property, the port of the local cloud server
        // started in setUp.
        String url = "http://127.0.0.1:" + System.getProperty("cloud.port") + "/help/remote.html";
        AppWalker walker = open(WebActivity.class, new Intent().putExtra("INTENT_URL", url).putExtra("INTENT_TITLE", "Remote help")
                .putExtra("INTENT_NAME", "About").putExtra("INTENT_ACTION", AboutUsActivity.class.getName()));
        // The WebView shadow's last loaded URL must equal the passed address exactly.
        assertEquals(url, shadowOf((WebView) find(walker, "webview")).getLastLoadedUrl());
        assertNotNull(walker.find("Remote help"));
        // The button carries the INTENT_NAME text and starts the class named in INTENT_ACTION.
        walker.tap("About");
        assertTrue(walker.describe(), walker.current() instanceof AboutUsActivity);
    }

    @Test
    public void pictureIsCroppedToTheAskedRatioAndSaved() throws Exception {
        // A 300 by 200 blue PNG is written to the cache directory, and its path is the picture the
        // crop screen loads.
        File picture = new File(app().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppWalker walker = open(CropActivity.class, new Intent().putExtra("INTENT_IMAGE_PATH", picture.getAbsolutePath())
                .putExtra("INTENT_CROP_X", 1).putExtra("INTENT_CROP_Y", 1));
        CropImageView crop = (CropImageView) find(walker, "cropImageView");
        assertEquals(300, crop.getSrcBitmap().getWidth());

        walker.tap("btn_rotate");
        // Rotating turns the 300 by 200 source into 200 by 300.
        assertEquals(200, crop.getSrcBitmap().getWidth());
        assertEquals(300, crop.getSrcBitmap().getHeight());

        Activity activity = walker.current();
        pause(walker).tap("btn_save");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String saved = shadowOf(activity).getResultIntent().getStringExtra("data");
        Bitmap cropped = BitmapFactory.decodeFile(saved);
        // INTENT_CROP_X and INTENT_CROP_Y of 1 ask for a square, and after rotation the width is
        // 200, so the saved crop is 200 by 200. Its path comes back in the "data" extra.
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
    }

    @Test
    public void switchWayOpensTheModuleWithTheChosenSwitchesFunctions() {
        AppWalker walker = open(SwitchWayChooseActivity.class, new Intent().putExtra("INTENT_ID", "00000000000000000000000000000006")
                .putExtra("INTENT_NAME", "Hall switch").putExtra("INTENT_ICON", "icon.png"));
        // Clearing the queue makes the next started activity the one this click launches, not an
        // earlier one.
        shadowOf(app()).clearNextStartedActivities();
        find(walker, "two_way").performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        // The two-way choice passes type 27, the module name unchanged, a list of 6 functions and
        // a pid inside the INTENT_EXTEND JSON.
        assertEquals(27, next.getIntExtra("INTENT_TYPE", 0));
        assertEquals("Hall switch", next.getStringExtra("INTENT_NAME"));
        RmTvCodeInfoResult functions = (RmTvCodeInfoResult) next.getSerializableExtra("INTENT_OBJECT");
        assertEquals(6, functions.getFunctionList().size());
        assertEquals("00000000000000000000000001060200", JSON.parseObject(next.getStringExtra("INTENT_EXTEND")).getString("pid"));

        // No clearing is needed here, since reading the previous intent already took it off the
        // queue. The three-way choice carries 8 functions.
        find(walker, "three_way").performClick();
        next = shadowOf(app()).getNextStartedActivity();
        assertEquals(8, ((RmTvCodeInfoResult) next.getSerializableExtra("INTENT_OBJECT")).getFunctionList().size());
    }

    @Test
    public void downloadGuideIsRecordedAndSkipGoesHome() {
        signedIn("13800000041");
        family("Home");
        // The guide is needed before the screen opens, and opening it records the visit so it is
        // no longer needed.
        assertTrue(new BLBroadLinkAppGuideHelper().needGuide(app()));
        AppWalker walker = open(BroadLinkAppDownGuideActivity.class, new Intent());
        assertTrue(!new BLBroadLinkAppGuideHelper().needGuide(app()));

        shadowOf(app()).clearNextStartedActivities();
        find(walker, "btn_down").performClick();
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details"));

        walker.tap(string(R.string.common_broadlink_app_skip));
        assertTrue(walker.describe(), walker.current() instanceof HomePageActivity);
    }
}
