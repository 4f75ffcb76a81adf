package cn.com.broadlink.econtrol.plus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.sdk.BLLet;

/**
 * The setup the feature tests share: a fresh cloud and SDK, a user registered and signed in as the
 * login screen leaves the app, a family of theirs, and waits that let background work run.
 */
public final class TestSession {

    private TestSession() {
    }

    public static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    public static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A fresh cloud (with the seeds given) and SDK with no simulated devices, and no family chosen. */
    public static void fresh(Runnable... cloudSeeds) {
        CloudServer.start();
        CloudServer.reset();
        for (Runnable seed : cloudSeeds) {
            seed.run();
        }
        BLLet.Controller.resetSimulation();
        app().initEControlSDK();
        HomePageActivity.mBlFamilyInfo = null;
    }

    /** Registers the account in the cloud (password "secret1") with the code the cloud sent. */
    public static void register(String account, String nickname, String sex) {
        assertEquals(0, BLAccount.sendRegVCode(account, "+86").getError());
        BLRegistParam param = new BLRegistParam();
        param.setCode(CloudState.<String>table("vcodes").get("register:" + account));
        param.setCountrycode("+86");
        param.setNickname(nickname);
        param.setPhoneOrEmail(account);
        param.setPassword("secret1");
        param.setSex(sex);
        assertEquals(0, BLAccount.regist(param, null).getError());
    }

    /** Signs in with the account as the login screen does, and gives the family manager the user. */
    public static BLLoginResult signIn(String account) {
        BLLoginResult r = BLAccount.login(account, "secret1");
        assertEquals(0, r.getError());
        AppContents.getUserInfo().login(r.getUserid(), account, "secret1", r.getNickname(), r.getIconpath(), r.getSex(),
                r.getBirthday(), r.getLoginsession(), r.getPwdflag(), r.getCountrycode());
        app().mBLFamilyManager.init(helper(), r.getUserid());
        return r;
    }

    /** A new user (nickname the account) registered and signed in. */
    public static BLLoginResult signUp(String account) {
        register(account, account, "male");
        return signIn(account);
    }

    /** A family made in the cloud and the database by the app's family manager; it becomes the current one. */
    public static BLFamilyInfo family(String name) {
        String familyId = app().mBLFamilyManager.createDefaultFamilyInfo(helper(), name);
        HomePageActivity.mBlFamilyInfo = app().mBLFamilyManager.queryFamilyInfo(familyId);
        return HomePageActivity.mBlFamilyInfo;
    }

    /** A fresh cloud and SDK, a new user signed in, and a family "Home" of theirs (the current one). */
    public static BLFamilyInfo start(String account, Runnable... cloudSeeds) {
        fresh(cloudSeeds);
        signUp(account);
        return family("Home");
    }

    /** The first room in the database (the families come with rooms), or null. */
    public static String firstRoomId() {
        try {
            java.util.List<cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo> rooms = new BLRoomInfoDao(helper()).queryForAll();
            return rooms.isEmpty() ? null : rooms.get(0).getRoomId();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper and background work run for about ms milliseconds (no screen is followed). */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work run for about ms milliseconds, then moves the main clock on 2 s. */
    public static void await(long ms) {
        idle(ms);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** A person's pause between two taps: the app ignores a second tap within 0.5 s. */
    public static AppWalker pause(AppWalker walker) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return walker.settle(50);
    }

    public static String text(AppWalker walker, String name) {
        View view = walker.find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + walker.describe());
        }
        return ((TextView) view).getText().toString();
    }

    /** Types into a text field (or the field of an InputTextView). */
    public static void type(AppWalker walker, String name, String text) {
        View view = walker.find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + walker.describe());
        }
        EditText edit = view instanceof InputTextView ? ((InputTextView) view).getEditText() : (EditText) view;
        edit.setText(text);
        walker.settle(50);
    }

    /** The first view (shown or not) with this text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
