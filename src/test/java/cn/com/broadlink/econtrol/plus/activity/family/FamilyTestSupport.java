package cn.com.broadlink.econtrol.plus.activity.family;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.view.InputTextView;

/** What the family tests share: a fresh cloud with a signed-in user, families made through the app. */
final class FamilyTestSupport {

    private FamilyTestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A fresh cloud and SDK, and a user signed in as the login screen leaves the app. */
    static BLLoginResult start(String account) {
        CloudServer.start();
        CloudServer.reset();
        app().initEControlSDK();
        HomePageActivity.mBlFamilyInfo = null;
        return signIn(account);
    }

    /** Registers the account in the cloud if needed, and signs in with it. */
    static BLLoginResult signIn(String account) {
        if (CloudState.<String>table("vcodes").get("register:" + account) == null) {
            assertEquals(0, BLAccount.sendRegVCode(account, "+86").getError());
            BLRegistParam param = new BLRegistParam();
            param.setCode(CloudState.<String>table("vcodes").get("register:" + account));
            param.setCountrycode("+86");
            param.setNickname(account);
            param.setPhoneOrEmail(account);
            param.setPassword("secret1");
            param.setSex("male");
            assertEquals(0, BLAccount.regist(param, null).getError());
        }
        BLLoginResult r = BLAccount.login(account, "secret1");
        assertEquals(0, r.getError());
        AppContents.getUserInfo().login(r.getUserid(), account, "secret1", r.getNickname(), r.getIconpath(), r.getSex(),
                r.getBirthday(), r.getLoginsession(), r.getPwdflag(), r.getCountrycode());
        app().mBLFamilyManager.init(helper(), r.getUserid());
        return r;
    }

    /** A family made in the cloud and the database by the app's family manager; it becomes the current one. */
    static BLFamilyInfo family(String name) {
        String familyId = app().mBLFamilyManager.createDefaultFamilyInfo(helper(), name);
        BLFamilyInfo info = app().mBLFamilyManager.queryFamilyInfo(familyId);
        HomePageActivity.mBlFamilyInfo = info;
        return info;
    }

    /** The family as the cloud keeps it. */
    static JSONObject cloudFamily(String familyId) {
        return CloudState.<JSONObject>table("families").get(familyId);
    }

    static AppWalker open(Class<? extends Activity> screen, String familyId) {
        Intent intent = new Intent(app(), screen);
        intent.putExtra("INTENT_FAMILY_ID", familyId);
        return new AppWalker().open((Class) screen, intent).settle(1000);
    }

    /**
     * Lets background work run for about ms milliseconds, then moves the main clock on 2 s, so that
     * delayed steps (a success toast closing after 1.5 s, and what waits for it) run; AppWalker's
     * settle only runs what is due. Screens started meanwhile are not opened: see nextScreen.
     */
    static void await(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** A person's pause between two taps: the app ignores a second tap on a button within 0.5 s. */
    static AppWalker pause(AppWalker walker) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return walker;
    }

    /** The next screen the app started, or null. */
    static Intent nextScreen() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void type(AppWalker walker, String name, String text) {
        View view = walker.find(name);
        EditText edit = view instanceof InputTextView ? ((InputTextView) view).getEditText() : (EditText) view;
        edit.setText(text);
        walker.settle(50);
    }

    static String text(AppWalker walker, String name) {
        return ((TextView) walker.find(name)).getText().toString();
    }

    static String string(int id, Object... args) {
        return app().getString(id, args);
    }
}
