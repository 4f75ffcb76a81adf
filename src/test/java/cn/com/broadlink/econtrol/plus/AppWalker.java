package cn.com.broadlink.econtrol.plus;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person would: the launcher's LoadingActivity first, then every screen it opens.
 * Steps: "tap:NAME" (a view id name or a visible text), "type:NAME=TEXT", "back" (closes the dialog on top
 * first, as the system does), "wait:MS",
 * "wifi:SSID" (the phone joins that Wi-Fi).
 * In TEXT, {code} stands for the verification code the cloud stand-in printed last.
 */
public class AppWalker {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Boolean> mForResult = new ArrayList<>();
    private boolean mAsSystem;
    private final StringBuilder mLog = new StringBuilder();

    public AppWalker() {
        CloudServer.start();
    }

    /** Grants every permission the manifest asks for, as a user who taps "allow" would. */
    public AppWalker grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * From now on the walker also does what the system does between screens: hands a closed screen's
     * result back, brings back a singleTask/singleTop/clear-top screen with its new intent, lets the
     * clock run while it waits, and looks into pop-up windows. (Tests that do these steps themselves
     * leave it off.)
     */
    public AppWalker asSystem() {
        mAsSystem = true;
        try {
            systemContext();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Robolectric's ActivityThread has no system context, which LocalActivityManager (the camera
     * home's tabs) needs to start a child screen; the application's own context stands for it.
     */
    public static void systemContext() throws Exception {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        Context system = base.createConfigurationContext(base.getResources().getConfiguration());
        final Object original = ReflectionHelpers.getField(base.getPackageManager(), "mPM");
        Class<?> ipm = Class.forName("android.content.pm.IPackageManager");
        // The launch asks the package manager for the SDK sandbox's package, which Robolectric lacks.
        Object sandboxAware = Proxy.newProxyInstance(ipm.getClassLoader(), new Class<?>[] {ipm}, (p, m, args) -> {
            if ("getSdkSandboxPackageName".equals(m.getName())) {
                return "com.android.sdksandbox";
            }
            try {
                return m.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        Object pm = ReflectionHelpers.callConstructor(Class.forName("android.app.ApplicationPackageManager"),
                ReflectionHelpers.ClassParameter.from(Class.forName("android.app.ContextImpl"), system),
                ReflectionHelpers.ClassParameter.from(ipm, sandboxAware));
        ReflectionHelpers.setField(system, "mPackageManager", pm);
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext", system);
    }

    public AppWalker launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoadingActivity.class.getName());
        return open(LoadingActivity.class, intent);
    }

    public <T extends Activity> AppWalker open(Class<T> type, Intent intent) {
        mStack.add(Robolectric.buildActivity(type, intent).setup());
        mForResult.add(false);
        settle(300);
        return this;
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    public String log() {
        return mLog.toString();
    }

    /** Runs the steps of a script separated by ';', printing each screen reached. */
    public AppWalker run(String script) {
        print();
        if (script == null) {
            return this;
        }
        for (String step : script.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            mLog.append("> ").append(step).append('\n');
            System.out.println("> " + step);
            if (step.equals("back")) {
                Dialog top = mAsSystem ? topDialog() : null;
                if (top != null) {
                    top.onBackPressed();
                } else {
                    current().onBackPressed();
                }
                settle(300);
            } else if (step.startsWith("wait:")) {
                settle(Long.parseLong(step.substring(5)));
            } else if (step.startsWith("tap:")) {
                tap(step.substring(4));
            } else if (step.startsWith("wifi:")) {
                wifi(step.substring(5));
                settle(50);
            } else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                type(kv[0], kv.length > 1 ? kv[1] : "");
            } else if (step.startsWith("search:")) {
                View field = field(find(step.substring(7)));
                ((EditText) field).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
                settle(300);
            }
            print();
        }
        return this;
    }

    public AppWalker tap(String name) {
        View view = find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + describe());
        }
        click(view);
        settle(300);
        return this;
    }

    public AppWalker type(String name, String text) {
        View view = field(find(name));
        if (!(view instanceof EditText)) {
            throw new AssertionError("no text field '" + name + "' on " + describe());
        }
        ((EditText) view).setText(text.replace("{code}", lastCode()));
        settle(50);
        return this;
    }

    /** The verification code the cloud stand-in printed last, which a person would read and type. */
    private static String lastCode() {
        String code = "";
        for (Object sent : CloudState.table("vcodes").values()) {
            code = String.valueOf(sent);
        }
        return code;
    }

    /** The phone joins the Wi-Fi network ssid, as its user would in the system settings (location on). */
    public AppWalker wifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101a8c0;
        shadowOf(wm).setDhcpInfo(dhcp);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return this;
    }

    /** The view itself when it is a text field, else the first text field inside it. */
    private static View field(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = field(((ViewGroup) view).getChildAt(i));
                if (found instanceof EditText) {
                    return found;
                }
            }
        }
        return view;
    }

    /** Lets the main looper and background work run for about ms milliseconds, following new screens. */
    public AppWalker settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            if (mAsSystem) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return this;
    }

    /**
     * Opens each screen the app started, as the system would: a singleTask or clear-top screen already
     * open comes back with the new intent, a singleTop one on top gets it too; a closed screen hands its
     * result to the screen that opened it for one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                mLog.append("(intent not for a screen of the app: ").append(next).append(")\n");
                continue;
            }
            boolean forResult = mAsSystem && current() != null && startedForResult(current(), next);
            if (mAsSystem && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!mStack.isEmpty()) {
                    mStack.remove(mStack.size() - 1).pause().stop().destroy();
                    mForResult.remove(mForResult.size() - 1);
                }
            }
            int open = indexOf(next.getComponent().getClassName());
            int mode = launchMode(next);
            if (mAsSystem && open >= 0 && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || ((mode == ActivityInfo.LAUNCH_SINGLE_TOP || (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
                    && open == mStack.size() - 1))) {
                while (mStack.size() > open + 1) {
                    mStack.remove(mStack.size() - 1).pause().stop().destroy();
                    mForResult.remove(mForResult.size() - 1);
                }
                mStack.get(open).newIntent(next).restart().resume();
                continue;
            }
            try {
                Class type = Class.forName(next.getComponent().getClassName());
                mStack.add(Robolectric.buildActivity(type, next).setup());
                mForResult.add(forResult);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (mStack.size() > 1 && current().isFinishing()) {
            Activity done = current();
            mStack.remove(mStack.size() - 1).pause().stop().destroy();
            if (mForResult.remove(mForResult.size() - 1)) {
                shadowOf(current()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            mStack.get(mStack.size() - 1).restart().resume();
        }
    }

    private static boolean startedForResult(Activity screen, Intent intent) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            if (started.intent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private int indexOf(String className) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get().getClass().getName().equals(className) && !mStack.get(i).get().isFinishing()) {
                return i;
            }
        }
        return -1;
    }

    private static int launchMode(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    public View find(String name) {
        for (View root : roots()) {
            int id = root.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
            View v = id == 0 ? null : root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
            v = findText(root, name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView && !(child.hasOnClickListeners())) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
        }
        // no listener: the nearest clickable view handles the tap itself (a tab, for one)
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.isClickable() ? target : view).performClick();
    }

    /** The last dialog shown over the current screen that still shows (back closes it first), or null. */
    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == current()) {
                top = dialog;
            }
        }
        return top;
    }

    /** The visible windows: showing dialogs first (they lie on top), then the current screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        PopupWindow popup = mAsSystem ? shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() : null;
        if (popup != null && popup.isShowing() && popup.getContentView() != null) {
            roots.add(popup.getContentView());
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder(current() == null ? "(no screen)" : current().getClass().getName());
        for (View root : roots()) {
            texts(root, sb);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "?";
            sb.append("\n  [").append(id).append(": ").append(((EditText) view).getText().length() > 0
                    ? ((EditText) view).getText() : ((EditText) view).getHint()).append(']');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private void print() {
        String screen = "== " + describe();
        mLog.append(screen).append('\n');
        System.out.println(screen);
    }
}
