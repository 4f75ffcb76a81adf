package cn.com.broadlink.econtrol.plus.activity.account;

import static cn.com.broadlink.econtrol.plus.activity.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.LoginFragement;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.SignUpTypeFragment;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;

/** Log in: account screen -> "Have an account? Log in" -> account and password -> Log in. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Before
    public void setUp() {
        start();
    }

    /** A first start (no user name kept) shows the sign-up page; its bottom bar leads to log in. */
    private AppWalker toLogin() {
        AppWalker walker = openAccountMain();
        assertTrue(((AccountMainActivity) walker.current()).mCurrtFragemnt instanceof SignUpTypeFragment);
        walker.tap("btn_login");
        assertTrue(((AccountMainActivity) walker.current()).mCurrtFragemnt instanceof LoginFragement);
        return walker;
    }

    @Test
    public void phoneAndPasswordLogIn() {
        BLLoginResult account = register("13800000001", "secret1");
        AppWalker walker = toLogin();
        type(walker, "account_view", "13800000001");
        type(walker, "pwd_edit", "secret1");
        Intent next = tapToNextScreen(walker, "btn_login", 3000);

        assertEquals(account.getUserid(), AppContents.getUserInfo().getUserId());
        assertEquals("13800000001", AppContents.getUserInfo().getUserName());
        // a user with no family yet is welcomed to make one
        assertEquals(WelcomeHomePageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefusedWithItsMessage() {
        register("user@example.com", "secret2");
        AppWalker walker = toLogin();
        type(walker, "account_view", "user@example.com");
        type(walker, "pwd_edit", "wrong22");
        walker.tap("btn_login").settle(1000);

        assertNotNull(walker.find(string(R.string.str_trouble_logging_in_hint)));
        // the alert takes the typing too, and a refused type says so
        assertTrue(assertThrows(AssertionError.class, () -> walker.type("pwd_edit", "secret2")).getMessage().contains("(a dialog on top takes the taps)"));
        assertTrue(TextUtils.isEmpty(AppContents.getUserInfo().getUserId()));
        assertTrue(walker.current() instanceof AccountMainActivity);
    }

    /** Log in is only offered for an email or phone number and a password of 6 or more, no Chinese. */
    @Test
    public void loginButtonWaitsForAValidAccountAndPassword() {
        AppWalker walker = toLogin();
        Button login = (Button) walker.find("btn_login");
        assertFalse(login.isEnabled());

        type(walker, "account_view", "user@example.com");
        assertFalse(login.isEnabled());
        type(walker, "pwd_edit", "12345");
        assertFalse(login.isEnabled());
        type(walker, "pwd_edit", "123456");
        assertTrue(login.isEnabled());
        type(walker, "pwd_edit", "12345\u4e2d");
        assertFalse(login.isEnabled());
        type(walker, "pwd_edit", "123456");
        type(walker, "account_view", "not an account");
        assertFalse(login.isEnabled());
        type(walker, "account_view", "13800000009");
        assertTrue(login.isEnabled());
        type(walker, "account_view", "");
        assertFalse(login.isEnabled());
    }
}
