/*
 * Checks the profile edits reachable from account and security. Each test starts with a freshly
 * reset cloud, a user registered and logged in, and that screen already open. Most changes are
 * made through the screens and then read in two ways: from the user's record in the cloud's users
 * table and from the text the screen shows afterwards. The avatar test drives the gallery pick and
 * crop hand-offs itself through Robolectric shadows. The log-out test checks that the stored user
 * id is cleared.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import static cn.com.broadlink.econtrol.plus.activity.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudState;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.CropActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;

/**
 * Profile and settings, from account and security (home -> me -> account and security): nickname,
 * gender, birthday; log out back to the account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {

    /**
     * The logged-in user's login result; its user id is the key for every cloudUser lookup.
     */
    private BLLoginResult mUser;
    /**
     * Opened on AccountAndSecurityActivity in setUp and shared by the test methods.
     */
    private AppWalker mWalker;

    @Before
    public void setUp() {
        start();
        mUser = loggedIn("13800000010", "secret1");
        mWalker = new AppWalker().open(AccountAndSecurityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountAndSecurityActivity.class)).settle(1000);
    }

    private JSONObject cloudUser() {
        // Reads the user's record straight from the cloud state, so the tests see what was stored
        // and not only what the screen displays.
        return CloudState.<JSONObject>table("users").get(mUser.getUserid());
    }

    @Test
    public void nicknameIsSaved() {
        mWalker.tap("nick_layout");
        assertTrue(mWalker.current() instanceof AccountUserInfoEditNickActivity);
        type(mWalker, "nick_name_text", "Alice");
        // The save button is found by its label text.
        mWalker.tap(string(R.string.str_common_save)).settle(1000);

        // The nickname must be in the cloud, the edit screen closed, and the new name shown on
        // account and security.
        assertEquals("Alice", cloudUser().getString("nickname"));
        assertTrue(mWalker.current() instanceof AccountAndSecurityActivity);
        assertEquals("Alice", text(mWalker, "user_nick_view"));
    }

    @Test
    public void genderAndBirthdayAreSaved() {
        // Opens the gender choice and taps the female option by its label; settle lets the update
        // reach the cloud.
        mWalker.tap("gender_layout").tap(string(R.string.sex_female)).settle(1000);
        assertEquals("female", cloudUser().getString("sex"));
        assertEquals(string(R.string.sex_female), text(mWalker, "user_gender_view"));

        mWalker.tap("birthday_layout");
        ((DatePicker) mWalker.find("data_picker")).updateDate(1990, 4, 1);
        mWalker.tap("btn_sure").settle(1000);
        assertEquals("1990-05-01 00:00:00", cloudUser().getString("birthday"));
        // Saving the birthday leaves the gender saved just before unchanged.
        assertEquals("female", cloudUser().getString("sex"));
        // The screen shows only the date part of the stored value.
        assertEquals("1990-05-01", text(mWalker, "user_birthday_view"));
    }

    /**
     * Avatar: a photo picked from the gallery goes to the crop screen, and the
     * cropped picture it hands back is uploaded as the user's icon.
     */
    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        mWalker.tap("set_user_layout").tap(string(R.string.str_common_choose_from_photos));
        Activity screen = mWalker.current();
        // The choose-from-photos option asks the system for a picture with ACTION_PICK.
        Intent pick = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 320 by 320 PNG in the cache directory plays the picked photo.
            Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the photo's file URI back to the screen as the gallery's result.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop request must ask for a width of 160 and carry the picked photo's URI.
        assertEquals(160, crop.getIntExtra("INTENT_CROP_X", 0));
        assertEquals(Uri.fromFile(photo), crop.getParcelableExtra("INTENT_IMAGE_URI"));
        // Removes the pending crop start from the application's list of started activities; the
        // crop screen is never run, and its result is supplied below.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        File cropped = new File(dir, "cropped.png");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result carries the cropped file's path in the data extra.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped.getPath()));
        // The loop both idles the main looper and sleeps in real time until the cloud record has
        // an icon, giving up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (cloudUser().getString("icon") == null && System.currentTimeMillis() < end) {
            pass(50);
            Thread.sleep(20);
        }
        // One more pass lets callbacks posted to the main thread store the new icon path in the
        // local user info.
        pass(50);
        assertEquals(cloudUser().getString("icon"), AppContents.getUserInfo().getUserIconPath());
    }

    @Test
    public void logOutReturnsToTheAccountScreen() {
        // Log out, then confirm in the dialog.
        mWalker.tap("btn_loginout").tap(string(R.string.str_common_sure)).settle(1000);

        // An empty user id means the stored login was cleared.
        assertTrue(TextUtils.isEmpty(AppContents.getUserInfo().getUserId()));
        assertTrue(mWalker.current() instanceof AccountMainActivity);
    }
}
