package cn.com.broadlink.econtrol.plus.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.InputTextView;

/** What the account tests share: a fresh cloud, accounts made in it, typing into the app's fields. */
final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /** A fresh cloud and SDK, as LoadingActivity leaves them before it opens the account screen. */
    static void start() {
        CloudServer.start();
        CloudServer.reset();
        EControlApplication app = (EControlApplication) RuntimeEnvironment.getApplication();
        // the server LoadingActivity picks on a first start outside China
        BLPreferencesUtils.putInt(app, "APP_SERVER_NAME", BLCommonUtils.getAppServerInfo(app).get(1).getName());
        app.initEControlSDK();
    }

    /** Lets the app's clock run on (taps on one button count once per half second). */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The code the cloud "sent" for this kind of request (register, retrieve, modify...). */
    static String vcode(String type, String account) {
        return CloudState.<String>table("vcodes").get(type + ":" + account);
    }

    /** An account made in the cloud through the SDK (the sign-up job has its own test). */
    static BLLoginResult register(String account, String password) {
        assertEquals(0, BLAccount.sendRegVCode(account, "+86").getError());
        BLRegistParam param = new BLRegistParam();
        param.setCode(vcode("register", account));
        param.setCountrycode("+86");
        param.setNickname(account);
        param.setPhoneOrEmail(account);
        param.setPassword(password);
        param.setSex("male");
        BLLoginResult result = BLAccount.regist(param, null);
        assertEquals(0, result.getError());
        return result;
    }

    /** Registered and logged in, as the login screen leaves the app. */
    static BLLoginResult loggedIn(String account, String password) {
        register(account, password);
        BLLoginResult r = BLAccount.login(account, password);
        AppContents.getUserInfo().login(r.getUserid(), account, password, r.getNickname(), r.getIconpath(), r.getSex(),
                r.getBirthday(), r.getLoginsession(), r.getPwdflag(), r.getCountrycode());
        return r;
    }

    /** The app from its launcher to the account screen, as a first start shows it. */
    static AppWalker openAccountMain() {
        AppWalker walker = new AppWalker().grantAll().launch().tap("Got it").settle(3500);
        assertTrue(walker.describe(), walker.current() instanceof AccountMainActivity);
        return walker;
    }

    /** A screen that a logged-in user reaches from the home screens, opened directly. */
    static AppWalker open(Class<? extends android.app.Activity> screen) {
        return new AppWalker().open(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).settle(1000);
    }

    /** Types into a plain field, or into the field inside the app's input and password views. */
    static void type(AppWalker walker, String name, String text) {
        View view = walker.find(name);
        EditText edit;
        if (view instanceof InputTextView) {
            edit = ((InputTextView) view).getEditText();
        } else if (view instanceof BLPasswordEditView) {
            edit = ((BLPasswordEditView) view).getEtPwd();
        } else if (view instanceof EditText) {
            edit = (EditText) view;
        } else {
            throw new AssertionError("no field '" + name + "' on " + walker.describe());
        }
        edit.setText(text);
        walker.settle(50);
    }

    /**
     * Taps and lets the work run until the app opens its next screen, which is returned without
     * being built (the screens after the account screens have tests of their own).
     */
    static Intent tapToNextScreen(AppWalker walker, String name, long ms) {
        walker.find(name).performClick();
        return nextScreen(walker, ms);
    }

    static Intent nextScreen(AppWalker walker, long ms) {
        // returns as soon as a screen opens; the floor leaves room for a loaded machine
        long end = System.currentTimeMillis() + Math.max(ms, 15000);
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertNotNull("no screen opened from " + walker.describe(), next);
        return next;
    }

    static String text(AppWalker walker, String name) {
        return ((TextView) walker.find(name)).getText().toString();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
