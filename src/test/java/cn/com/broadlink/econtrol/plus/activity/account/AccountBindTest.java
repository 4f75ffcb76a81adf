/*
 * Binds an email and changes a phone for a signed-in user, starting from the account and security
 * screen and checking the result in the cloud's users table. setUp gives a fresh cloud with user
 * 13800000020 logged in and that screen opened. Each flow confirms the login password in a dialog,
 * enters the new address, then submits the code the cloud recorded for it, read back with vcode,
 * so no message is needed. A wrong password must leave the flow on the first screen.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import static cn.com.broadlink.econtrol.plus.activity.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudState;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;

/**
 * Bind or change phone and email, from account and security: the row -> bind/change -> login
 * password -> new phone or email -> Next -> code -> Submit.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBindTest {

    /**
     * Its user id keys the cloud's users table that cloudUser reads.
     */
    private BLLoginResult mUser;
    private AppWalker mWalker;

    @Before
    public void setUp() {
        start();
        mUser = loggedIn("13800000020", "secret1");
        mWalker = new AppWalker().open(AccountAndSecurityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountAndSecurityActivity.class)).settle(1000);
    }

    /**
     * Reads straight from the cloud state, so the checks see what the submit stored rather than
     * what the screens show.
     */
    private JSONObject cloudUser() {
        return CloudState.<JSONObject>table("users").get(mUser.getUserid());
    }

    /** The password dialog's field. */
    private void typePassword(String password) {
        // The dialog's focused view is tried first; if nothing has focus, the first EditText found
        // in its view tree is used.
        EditText edit = (EditText) ShadowDialog.getLatestDialog().getWindow().getDecorView().findFocus();
        if (edit == null) {
            edit = findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        edit.setText(password);
    }

    /**
     * Depth-first, children in order, returning null when the tree holds no EditText.
     */
    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void emailIsBoundWithACode() {
        mWalker.tap("email_address_layout");
        assertTrue(mWalker.current() instanceof AccountEmailShowActivity);
        mWalker.tap("btn_bind");
        typePassword("secret1");
        // With the right password the check succeeds and the edit screen opens; the 1000 ms settle
        // gives it time.
        mWalker.tap(string(R.string.str_common_sure)).settle(1000);
        assertTrue(mWalker.current() instanceof AccountEmailEditActivity);

        type(mWalker, "email_address_view", "me@example.com");
        mWalker.tap(string(R.string.str_common_next)).settle(1000);
        assertTrue(mWalker.current() instanceof AccountEmailVerifyActivity);
        // The code the cloud stored for the modify purpose and this email.
        type(mWalker, "input_verifycode_view", vcode("modify", "me@example.com"));
        mWalker.tap("btn_submit").settle(3000);

        assertEquals("me@example.com", cloudUser().getString("email"));
    }

    @Test
    public void phoneIsChangedWithACodeAfterTheResendWait() {
        mWalker.tap("phone_num_layout");
        assertTrue(mWalker.current() instanceof AccountPhoneShowActivity);
        mWalker.tap("btn_bind_phone");
        typePassword("secret1");
        mWalker.tap(string(R.string.str_common_sure)).settle(1000);
        assertTrue(mWalker.current() instanceof AccountPhoneEditActivity);

        type(mWalker, "phone_view", "13900000021");
        mWalker.tap(string(R.string.str_common_next));
        // For a phone, Next is followed by an OK confirmation before the verify screen opens.
        mWalker.tap(string(R.string.str_common_ok)).settle(1000);
        assertTrue(mWalker.current() instanceof AccountPhoneVerifyActivity);
        String code = vcode("modify", "13900000021");

        // during the 60 s wait the resend text asks nothing and sends nothing
        mWalker.tap("time_hint_view");
        assertNull(mWalker.find(string(R.string.str_common_cancel)));
        assertEquals(code, vcode("modify", "13900000021"));

        type(mWalker, "input_verifycode_view", code);
        mWalker.tap("btn_submit").settle(3000);
        assertEquals("13900000021", cloudUser().getString("phone"));
    }

    /** A wrong login password opens nothing. */
    @Test
    public void wrongPasswordKeepsTheEmailScreen() {
        mWalker.tap("email_address_layout").tap("btn_bind");
        // A password the cloud refuses; the 1000 ms settle lets the refusal arrive before the
        // screen is checked.
        typePassword("wrong11");
        mWalker.tap(string(R.string.str_common_sure)).settle(1000);
        assertTrue(mWalker.current() instanceof AccountEmailShowActivity);
    }
}
