/*
 * Drives the password screens under Robolectric against the in-process cloud that start() resets
 * before each test. One path is the forgotten password, from the account screen through a
 * cloud-issued retrieve code. The other is the change-password path from account and security.
 * Each test creates its own account with register or loggedIn and walks the screens with AppWalker
 * taps and the shared type helper. It then checks the toast and confirms the outcome by logging in
 * through BLAccount with the old and new passwords.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import static cn.com.broadlink.econtrol.plus.activity.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;

/**
 * Forgot password: account screen -> log in -> "Forgot password" -> account -> Next -> code and
 * new password -> Submit. Change password: account and security -> Login password -> current
 * and new password -> Submit.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

    @Before
    public void setUp() {
        // Resets the cloud and re-initialises the SDK, so no account or code from an earlier test
        // is seen here.
        start();
    }

    @Test
    public void forgottenPasswordIsResetWithACode() {
        // The account must exist in the cloud before a retrieve code can be issued for it.
        register("13800000002", "secret1");
        AppWalker walker = openAccountMain();
        // The first tap opens the log-in page and the second opens the forgot-password screen on
        // top of it.
        walker.tap("btn_login").tap("btn_forget");
        assertTrue(walker.current() instanceof AccountForgotPasswordActivity);
        type(walker, "account_view", "13800000002");
        // settle(1000) gives the code request time to reach the cloud and the reset screen time to
        // open.
        walker.tap("btn_next").settle(1000);
        assertTrue(walker.current() instanceof AccountForgotPasswordResetActivity);

        // Reads back the code stored under the key retrieve:13800000002 in the cloud's vcodes
        // table.
        type(walker, "input_verifycode_view", vcode("retrieve", "13800000002"));
        type(walker, "pwd_edit", "newpass2");
        walker.tap("btn_submit").settle(1000);

        assertEquals(string(R.string.str_account_password_reset), lastToast());
        // Error 0 for the new password together with ERR_WRONG_PASSWORD for the old one shows the
        // stored password was replaced.
        assertEquals(0, BLAccount.login("13800000002", "newpass2").getError());
        assertEquals(BLHttpErrCode.ERR_WRONG_PASSWORD, BLAccount.login("13800000002", "secret1").getError());
    }

    /** Empty or unknown accounts are caught before or by the cloud; no reset screen opens. */
    @Test
    public void forgotPasswordChecksTheAccount() {
        AppWalker walker = openAccountMain();
        walker.tap("btn_login").tap("btn_forget");
        // With the field still empty, Next is refused locally with the enter-account hint.
        walker.tap("btn_next");
        assertEquals(string(R.string.str_account_hint_account), lastToast());
        type(walker, "account_view", "nobody@example.com");
        // Moves the app clock past the half-second window in which a second tap on the same button
        // is ignored; without it the next Next tap would be dropped.
        pass(600);
        walker.tap("btn_next").settle(1000);
        // Staying on the forgot-password screen and having no retrieve code stored for the address
        // both show the cloud turned the unknown account away.
        assertTrue(walker.current() instanceof AccountForgotPasswordActivity);
        assertNull(vcode("retrieve", "nobody@example.com"));
    }

    /** A wrong code resets nothing; during the 60 s wait a tap on the resend text sends nothing. */
    @Test
    public void wrongCodeAndResendWait() {
        register("user@example.com", "secret1");
        // Opens the reset screen directly, with the account passed in the INTENT_EMAIL extra as
        // the forgot-password screen would pass it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountForgotPasswordResetActivity.class);
        intent.putExtra("INTENT_EMAIL", "user@example.com");
        AppWalker walker = new AppWalker().open(AccountForgotPasswordResetActivity.class, intent).settle(1500);
        // The code stored once the screen has opened; the resend tap below must leave it
        // unchanged.
        String code = vcode("retrieve", "user@example.com");
        // While the countdown runs, the hint shows something other than the resend text.
        assertTrue(!text(walker, "time_hint_view").equals(string(R.string.str_account_resend_sms)));

        walker.tap("time_hint_view").settle(500);
        // The same stored code after the tap means no new code was issued during the wait.
        assertEquals(code, vcode("retrieve", "user@example.com"));

        // Picks a code that differs from the real one: 111111 if the real code happens to be
        // 000000, otherwise 000000.
        type(walker, "input_verifycode_view", "000000".equals(code) ? "111111" : "000000");
        type(walker, "pwd_edit", "newpass2");
        walker.tap("btn_submit").settle(1000);
        assertTrue(walker.current() instanceof AccountForgotPasswordResetActivity);
        assertEquals(0, BLAccount.login("user@example.com", "secret1").getError());
    }

    @Test
    public void passwordIsChangedFromAccountAndSecurity() {
        // loggedIn also stores the user in AppContents, so account and security opens for this
        // account.
        loggedIn("13800000003", "secret1");
        AppWalker walker = new AppWalker().open(AccountAndSecurityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountAndSecurityActivity.class)).settle(1000);
        // The login password row opens the change-password screen.
        walker.tap("pw_layout");
        assertTrue(walker.current() instanceof AccountPasswordChangeActivity);
        type(walker, "old_pwd_edit", "secret1");
        type(walker, "new_pwd_edit", "newpass3");
        walker.tap("btn_submit").settle(1000);

        assertEquals(string(R.string.str_account_password_changed), lastToast());
        assertEquals(0, BLAccount.login("13800000003", "newpass3").getError());
    }

    /** A wrong current password, or a new one against the rules, changes nothing. */
    @Test
    public void changePasswordRefusals() {
        loggedIn("13800000004", "secret1");
        // Opened directly, without the settle used elsewhere, since nothing is loaded before
        // typing.
        AppWalker walker = new AppWalker().open(AccountPasswordChangeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountPasswordChangeActivity.class));
        type(walker, "old_pwd_edit", "wrong11");
        type(walker, "new_pwd_edit", "newpass4");
        walker.tap("btn_submit").settle(1000);
        // The cloud rejects the wrong current password and the screen stays open.
        assertTrue(walker.current() instanceof AccountPasswordChangeActivity);

        type(walker, "old_pwd_edit", "secret1");
        // Letters only, so the rule requiring a digit fails before anything is sent.
        type(walker, "new_pwd_edit", "onlyletters");
        // Needed because btn_submit was tapped less than half a second ago.
        pass(600);
        walker.tap("btn_submit").settle(500);
        assertEquals(string(R.string.str_password_no_digit_or_letter), lastToast());
        // The original password still logging in proves neither attempt changed it.
        assertEquals(0, BLAccount.login("13800000004", "secret1").getError());
    }
}
