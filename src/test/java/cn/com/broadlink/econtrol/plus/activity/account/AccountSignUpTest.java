/*
 * Exercises sign-up on the account screen, where AccountMainActivity swaps fragments and exposes
 * the current one through mCurrtFragemnt. The account page is a SignUpFragment, and once a code is
 * sent the code-and-password page is a SignUpInfoCompleteFragmnet. The tests cover the email path
 * to the home page, the confirm dialog on the phone path, and how Next is enabled for each account
 * kind. They also cover a taken account and the local password rules. One test scripts the whole
 * walk with AppWalker.run and uses fragment lifecycle callbacks to check when the finished page is
 * torn down. Codes are read back from the cloud under the key register:<account>.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import static cn.com.broadlink.econtrol.plus.activity.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.AccountBaseFragemt;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.SignUpFragment;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.SignUpInfoCompleteFragmnet;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;

/** Sign up: account screen -> "Sign up with email" -> email -> Next -> code and password -> Finish. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignUpTest {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void emailCodeAndPasswordSignUpAndLogIn() {
        AppWalker walker = openAccountMain();
        walker.tap("btn_signup_email");
        type(walker, "account_view", "new@example.com");
        // btn_get_code is the Next button of the account page; settle lets the code request
        // finish.
        walker.tap("btn_get_code").settle(1000);
        // A sent code moves the account screen on to the code-and-password page.
        assertTrue(((AccountMainActivity) walker.current()).mCurrtFragemnt instanceof SignUpInfoCompleteFragmnet);

        type(walker, "vcode_view", vcode("register", "new@example.com"));
        type(walker, "pwd_edit", "secret1");
        // Polls for up to max(3000, 15000) = 15 s of real time until an activity start is
        // recorded, and returns its intent without building the screen.
        Intent next = tapToNextScreen(walker, "btn_next", 3000);

        // The finished sign-up leaves the user logged in locally and able to log in to the cloud.
        assertFalse(AppContents.getUserInfo().getUserId().isEmpty());
        assertEquals("new@example.com", AppContents.getUserInfo().getUserName());
        assertEquals(0, BLAccount.login("new@example.com", "secret1").getError());
        // signing up makes the user's default family, so home opens
        assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The sign-up screen, finished under the home page, is destroyed after what the main thread had queued before. */
    @Test
    public void signUpScreenGoesAfterWhatWasQueuedBeforeIt() {
        // One script walks from the launcher to a filled-in code-and-password page, leaving Finish
        // untapped.
        AppWalker walker = new AppWalker().asSystem().grantAll().launch().run("tap:Got it;until:Sign up with email;tap:Sign up with email;"
                + "type:account_view=new@example.com;tap:Next;wait:1000;type:vcode_view={code};type:pwd_edit=secret1");
        // Captured before Finish so the callback can still ask about this page once it is
        // replaced.
        final AccountBaseFragemt complete = ((AccountMainActivity) walker.current()).mCurrtFragemnt;
        // A one-element array so the lambda can record its answer.
        final boolean[] attached = new boolean[1];
        // a countdown tick queued as the screen stops under the home page, before its destroy
        ((AccountMainActivity) walker.current()).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStopped(FragmentManager fm, Fragment f) {
                // The check is posted behind the messages already in the main queue, so it runs
                // only after them.
                new Handler(Looper.getMainLooper()).post(() -> attached[0] = complete.isAdded());
            }
        }, false);
        // Taps Finish and keeps running until a view named contry_view appears.
        walker.run("tap:Finish;until:contry_view");
        // True means the queued check found the page still added, so the destroy came after the
        // work queued before it.
        assertTrue(attached[0]);
    }

    /** A phone number is confirmed before the text message goes, and goes with its country code. */
    @Test
    public void phoneSignUpSendsTheCodeAfterConfirming() {
        AppWalker walker = openAccountMain();
        walker.tap("btn_signup_phone");
        type(walker, "account_view", "13800000005");
        // For a phone number, Next only opens a confirm dialog, so no code exists yet.
        walker.tap("btn_get_code");
        assertNull(vcode("register", "13800000005"));
        // Confirming with OK sends the code and moves on to the code-and-password page.
        walker.tap(string(R.string.str_common_ok)).settle(1000);
        assertNotNull(vcode("register", "13800000005"));
        assertTrue(((AccountMainActivity) walker.current()).mCurrtFragemnt instanceof SignUpInfoCompleteFragmnet);
    }

    /** Next waits for an account of the page's kind; the country row is there for phones only. */
    @Test
    public void nextWaitsForAnAccountOfThePagesKind() {
        AppWalker walker = openAccountMain();
        walker.tap("btn_signup_email");
        Button next = (Button) walker.find("btn_get_code");
        // On the email page, Next starts disabled and there is no country selector.
        assertFalse(next.isEnabled());
        assertNull(walker.find("select_country"));
        type(walker, "account_view", "13800000005");
        // A phone number does not enable Next on the email page.
        assertFalse(next.isEnabled());
        type(walker, "account_view", "new@example.com");
        assertTrue(next.isEnabled());

        // Back leaves the sign-up page for the account screen's options.
        walker.current().onBackPressed();
        walker.settle(300);
        walker.tap("btn_signup_phone");
        next = (Button) walker.find("btn_get_code");
        // The phone page has the country selector, and an email address leaves Next disabled.
        assertNotNull(walker.find("select_country"));
        type(walker, "account_view", "new@example.com");
        assertFalse(next.isEnabled());
    }

    /** An account already signed up is refused with the cloud's message, and no code is sent. */
    @Test
    public void takenAccountIsRefused() {
        // Registered beforehand, so the sign-up request for the same address is refused by the
        // cloud.
        register("taken@example.com", "secret1");
        AppWalker walker = openAccountMain();
        walker.tap("btn_signup_email");
        type(walker, "account_view", "taken@example.com");
        walker.tap("btn_get_code").settle(1000);
        // The screen stays on the account page, with whatever message the cloud returned shown as
        // a toast.
        assertTrue(((AccountMainActivity) walker.current()).mCurrtFragemnt instanceof SignUpFragment);
        assertNotNull(lastToast());
    }

    /** The password rules are checked on Finish, before anything is sent. */
    @Test
    public void passwordRulesAreCheckedBeforeRegistering() {
        AppWalker walker = openAccountMain();
        walker.tap("btn_signup_email");
        type(walker, "account_view", "new@example.com");
        walker.tap("btn_get_code").settle(1000);
        type(walker, "vcode_view", vcode("register", "new@example.com"));

        // The ö lies outside a–z, so the character rule fails.
        type(walker, "pwd_edit", "Jörg2024");
        walker.tap("btn_next").settle(500);
        // This message is compared as literal English text, not read from resources.
        assertEquals("The password may contain only the letters a–z and A–Z and the digits 0–9,"
                + " and at least one letter and one digit", lastToast());
        // 21 characters, all letters and digits with at least one of each, so only the length rule
        // is left to fail.
        type(walker, "pwd_edit", "abc123456789012345678");
        // Needed because btn_next was tapped less than half a second ago.
        pass(600);
        walker.tap("btn_next").settle(500);
        assertEquals(string(R.string.str_password_length_limit), lastToast());
        // ERR_NO_ACCOUNT shows no registration reached the cloud.
        assertEquals(BLHttpErrCode.ERR_NO_ACCOUNT, BLAccount.login("new@example.com", "abc123456789012345678").getError());
    }
}
