package cn.com.broadlink.econtrol.plus.activity.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cloud.AccountEndpoints;
import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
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
        // The database helper is kept in a static field; a test gets its own database, so the
        // helper of an earlier test (and any transaction left open on it) is dropped.
        OpenHelperManager.setHelper(null);
        CloudServer.start();
        CloudServer.reset();
        app().initEControlSDK();
        HomePageActivity.mBlFamilyInfo = null;
        return signIn(account);
    }

    /**
     * Waits (at most 5 s) until no background thread runs the app's code any more, so that a
     * request of this test does not reach the cloud after the next test has reset it (the app signs
     * out on a refused session, and the signed-in user is static).
     */
    static void stop() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && appThreadsRunning()) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean appThreadsRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("cn.com.broadlink")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Registers the account in the cloud if needed, and signs in with it. */
    static BLLoginResult signIn(String account) {
        if (AccountEndpoints.findAccount(account) == null) {
            TestSession.register(account, account, "male");
        }
        return TestSession.signIn(account);
    }

    /** A family made in the cloud and the database by the app's family manager; it becomes the current one. */
    static BLFamilyInfo family(String name) {
        return TestSession.family(name);
    }

    /**
     * A device added to the family in the cloud (in its first room), then the family loaded by the
     * app's family manager as it does after a change on another phone.
     */
    static void device(BLFamilyInfo family, String did, String name) {
        JSONObject cloud = cloudFamily(family.getFamilyId());
        JSONObject dev = new JSONObject();
        dev.put("did", did);
        dev.put("pid", "000000000000000000000000c0270000");
        dev.put("mac", "b4:43:0d:00:00:01");
        dev.put("name", name);
        dev.put("roomid", cloud.getJSONArray("roominfo").getJSONObject(0).getString("roomid"));
        cloud.getJSONArray("devinfo").add(dev);
        MyFamilyVersionInfo version = new MyFamilyVersionInfo();
        version.setFamilyid(family.getFamilyId());
        app().mBLFamilyManager.createOrUpdateFamilyDate(helper(),
                app().mBLFamilyManager.loadCloudFamilyData(Collections.singletonList(version)));
    }

    /** The family as the cloud keeps it. */
    static JSONObject cloudFamily(String familyId) {
        return CloudState.<JSONObject>table("families").get(familyId);
    }

    static AppWalker open(Class<? extends Activity> screen, String familyId) {
        Intent intent = new Intent(app(), screen);
        intent.putExtra("INTENT_FAMILY_ID", familyId);
        return new AppWalker().open(screen, intent).settle(1000);
    }

    /**
     * Lets background work run for about ms milliseconds, then moves the main clock on 2 s, so that
     * delayed steps (a success toast closing after 1.5 s, and what waits for it) run; AppWalker's
     * settle only runs what is due. Screens started meanwhile are not opened: see nextScreen.
     */
    static void await(long ms) {
        await(ms, null);
    }

    /** As await(ms), but the wait ends early (after a last 300 ms) once done says so. */
    static void await(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done != null && done.getAsBoolean()) {
                end = Math.min(end, System.currentTimeMillis() + 300);
            }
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

    /** Lets the walker settle until done says so (at most 30 s): cloud calls take their time. */
    static AppWalker until(AppWalker walker, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            walker.settle(100);
        }
        return walker.settle(100);
    }

    /**
     * Hands the result of a screen that was started for a result, and has finished, to the screen
     * that started it, as Android does on the way back (AppWalker only closes the finished one).
     */
    static void returnResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    /** The next screen the app started, or null. */
    static Intent nextScreen() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a price row and types the price into the dialog it opens. */
    static void price(AppWalker walker, String row, String value) {
        pause(walker).tap(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        walker.settle(100);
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
