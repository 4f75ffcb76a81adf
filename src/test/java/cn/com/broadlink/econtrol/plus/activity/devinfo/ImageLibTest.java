/*
 * Tests the image library reached by tapping the icon on a device's settings screen. The official
 * tab lists pictures from the cloud, and choosing one sets the module's icon in the database and
 * the cloud; the user's tab adds a phone photo picked through ACTION_PICK and uploads it to the
 * cloud's image library tables.
 */
package cn.com.broadlink.econtrol.plus.activity.devinfo;

import static cn.com.broadlink.econtrol.plus.activity.devinfo.DevInfoTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

/** The image library, opened from a device's settings by its icon: official pictures and the user's own. */
@RunWith(RobolectricTestRunner.class)
public class ImageLibTest {

    /**
     * Bytes written as the picked photo file, read from the Base64 literal as is.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNwaDgARwzEcQBoUhgBbi01fQAAAABJRU5ErkJggg==");

    private BLDeviceInfo mPlug;

    @Before
    public void setUp() throws Exception {
        start("13800000115");
        mPlug = device(SP_PID, "Plug");
    }

    private AppWalker openLibrary() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mPlug);
        intent.putExtra("INTENT_MODEL", module(mPlug));
        AppWalker walker = open(CommonModuleMoreActivity.class, intent).tap("iv_icon").settle(1000);
        assertTrue(walker.describe(), walker.current() instanceof ImageLibMainActivity);
        return walker;
    }

    /**
     * Counts the grid adapter's items; throws if imagelib_grid is not found, which is why the
     * polling loop checks for it first.
     */
    private static int cells(AppWalker walker) {
        return ((GridView) walker.find("imagelib_grid")).getAdapter().getCount();
    }

    @Test
    public void chosenOfficialPictureBecomesTheModulesIcon() throws Exception {
        AppWalker walker = openLibrary();
        // The official tab holds 3 cells; the first picture's view carries its URL as a tag, and
        // that URL is what becomes the icon.
        assertEquals(3, cells(walker));
        String picture = (String) walker.find("imagelib_image").getTag();
        assertTrue(picture, picture.contains("/imagelib/release/file/find?mkey=stock-offical-device-"));
        walker.tap("imagelib_image").settle(1500);

        assertTrue(walker.describe(), walker.current() instanceof CommonModuleMoreActivity);
        assertEquals(picture, module(mPlug).getIconPath());
        assertEquals(picture, cloudModule(module(mPlug).getModuleId()).getString("icon"));
    }

    @Test
    public void pictureFromThePhoneIsUploadedToTheUsersLibrary() throws Exception {
        AppWalker walker = openLibrary().tap("imagelib_main_tabs_define").settle(1000);
        // The user's tab starts with one cell, whose tap offers choosing from photos, which starts
        // a pick for result.
        assertEquals(1, cells(walker));
        walker.tap("imagelib_image");
        walker.tap(string(R.string.str_common_choose_from_photos));
        // The library screen is kept so its started-for-result pick can be read and answered.
        Activity library = walker.current();
        ShadowActivity.IntentForResult pick = shadowOf(library).getNextStartedActivityForResult();
        assertNotNull(pick);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The photo goes under the app cache path, parent folders created first, and its file Uri
        // is returned as the pick result.
        File photo = new File(BLStorageUtils.CACHE_PATH, "photo.png");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), PNG);
        shadowOf(library).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the upload's progress dialog takes the taps until it closes
        for (int i = 0; i < 40 && (walker.find("imagelib_grid") == null || cells(walker) < 2); i++) {
            // Waits at most 40 × 100 ms = 4 s for the grid to be back with at least 2 cells.
            walker.settle(100);
        }

        // The upload adds one cell to the user's tab and leaves exactly one file and one record in
        // the cloud.
        assertEquals(2, cells(walker));
        Map<String, byte[]> files = CloudState.table("imagelib_files");
        assertEquals(1, files.size());
        assertEquals(1, CloudState.table("imagelib_records").size());
    }
}
