/*
 * Walks the app through setting, checking and clearing a gesture password. Screens are driven by
 * view id or shown text with AppWalker, and patterns are drawn on the pattern view with the shared
 * draw helper. Each test starts from a fresh signed-in user who has one family. The stored
 * password is read from AppContents' settings and compared with the SHA1 of the drawn point
 * digits.
 */
package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.GesturePasswordSetActivity;
import cn.com.broadlink.econtrol.plus.activity.GestureUnlockActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.NinePointLineView;

/**
 * Gesture password: home -> Me -> the user's picture -> gesture password; draw a pattern twice to
 * set it; the next start asks for it; the same row with the pattern drawn again turns it off.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    @Before
    public void setUp() {
        // A family is needed, or the launch stops at the welcome screen instead of home.
        signedIn("13800000002");
        family("Gesture home");
    }

    /**
     * Home, then the Me tab, then the user picture opens the account screen, whose gesture row
     * opens the set screen. The asserts describe the screen if a step lands elsewhere.
     */
    private AppWalker toGestureSet() {
        AppWalker walker = home();
        walker.tap("me_layout").tap("user_icon").settle(500);
        assertTrue(walker.describe(), walker.current() instanceof AccountAndSecurityActivity);
        walker.tap("gesture_layout");
        assertTrue(walker.describe(), walker.current() instanceof GesturePasswordSetActivity);
        return walker;
    }

    private static NinePointLineView pad(AppWalker walker) {
        return (NinePointLineView) find(walker, "password_lock");
    }

    @Test
    public void patternDrawnTwiceIsSetAndAskedForAtTheNextStart() {
        AppWalker walker = toGestureSet();
        draw(pad(walker), 0, 1, 2, 5, 8);
        // After the first drawing, the screen asks for the pattern again.
        assertNotNull(walker.find(string(R.string.str_settings_set_unlocking_pattern_again)));
        draw(pad(walker), 0, 1, 2, 5, 8);
        // Stored as the SHA1 of the point digits in drawn order: 0-1-2-5-8 gives "01258".
        assertEquals(BLEncryptUtils.SHA1("01258"), AppContents.getSettingInfo().getGesturePassword());
        // Lets delayed steps run and the clock move on, so the set screen finishes and returns to
        // the account screen.
        await(300, 3);
        walker.settle(300);
        assertTrue(walker.describe(), walker.current() instanceof AccountAndSecurityActivity);

        // A second launch stands for the next start and must stop at the unlock screen.
        AppWalker next = launch();
        assertTrue(next.describe(), next.current() instanceof GestureUnlockActivity);
        // A wrong pattern brings the error text and keeps the unlock screen. Tapping the sure
        // button closes the message before the right pattern is drawn.
        draw(pad(next), 6, 7, 8);
        next.settle(300);
        assertNotNull(next.describe(), next.find(string(R.string.str_settings_enter_err_original_gesture_password)));
        assertTrue(next.current() instanceof GestureUnlockActivity);
        next.tap(string(R.string.str_common_sure));
        draw(pad(next), 0, 1, 2, 5, 8);
        next.settle(1000);
        assertTrue(next.describe(), next.current() instanceof HomePageActivity);
    }

    @Test
    public void secondPatternThatDiffersIsRefusedAndNothingIsSet() {
        AppWalker walker = toGestureSet();
        draw(pad(walker), 0, 3, 6);
        // Differs from the first drawing only in its last point, which is enough for it to be
        // refused.
        draw(pad(walker), 0, 3, 7);
        walker.settle(300);
        assertNotNull(walker.describe(), walker.find(string(R.string.str_settings_err_password_verify)));
        assertNull(AppContents.getSettingInfo().getGesturePassword());
        walker.tap(string(R.string.str_common_sure));
        // After the sure tap, the screen starts over with the first prompt.
        assertNotNull(walker.find(string(R.string.str_settings_set_unlocking_pattern)));
    }

    @Test
    public void drawingTheSetPatternTurnsItOff() {
        // Set directly so that the launch below asks for this pattern before home.
        AppContents.getSettingInfo().setGesturePassword(BLEncryptUtils.SHA1("4678"));
        AppWalker walker = launch();
        draw(pad(walker), 4, 6, 7, 8);
        walker.settle(1000);
        await(300, 1);
        walker.settle(300);
        walker.tap("me_layout").tap("user_icon").settle(500);
        // Both screens are kept because the set screen's result has to be handed back to the
        // account screen by hand below.
        Activity security = walker.current();
        walker.tap("gesture_layout");
        Activity gesture = walker.current();
        // With a password already set, the gesture screen offers to cancel it.
        assertNotNull(walker.find(string(R.string.str_settings_gesture_cancel)));
        draw(pad(walker), 4, 6, 7, 8);
        walker.settle(500);
        deliverResult(security, gesture);
        assertTrue(walker.describe(), walker.current() instanceof AccountAndSecurityActivity);
        assertNull(AppContents.getSettingInfo().getGesturePassword());
    }
}
