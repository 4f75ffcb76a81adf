package cn.com.broadlink.econtrol.plus;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.messaging.RemoteMessage;
import com.mobeta.android.dslv.DragSortListView;

import org.apache.cordova.ExposedJsApi;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import cloud.CloudState;
import cloud.HomeEndpoints;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.push.google.BLFirebaseMessagingService;
import cn.com.broadlink.econtrol.plus.scans.activity.CaptureBaseAcytivity;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.CircleProgressView;
import cn.com.broadlink.econtrol.plus.view.NinePointLineView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.wheel.WheelView;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.RmDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person would: the launcher's LoadingActivity first, then every screen it opens.
 * Steps: "tap:NAME" (a view id name or a visible text; a disabled view can't be tapped; NAME#N the Nth shown
 * view of that name, NAME/up and NAME/down the buttons of an up/down control), "type:NAME=TEXT",
 * "back" (closes the dialog on top first, as the system does), "wait:MS", "until:NAME" or "until:NAME=MS"
 * (the app runs until that view or text shows, at most MS, 20000 if not given),
 * "wifi:SSID" (the phone joins that Wi-Fi), "search:NAME" (the keyboard's search key in that field),
 * "icon:N" (the title bar's Nth right-hand button, 1 = first added), "longtap:NAME",
 * "pattern:1-2-3-6-9" (a finger drawn through the gesture pad's dots, 1-9 row by row), "relaunch" (every
 * screen closes and the launcher starts the app again), "wifiback:SSID" (to the phone's Wi-Fi settings,
 * join SSID, back: the screen stops, the network change is broadcast, the screen resumes),
 * "typedialog:TEXT" (the text field of the dialog on top), "pick:NAME=VALUE" (a time picker HH:MM, date
 * picker YYYY-MM-DD, number picker or wheel: a value or its text; NAME an id name, or N for the Nth picker
 * shown), "drag:NAME=VALUE" (a seek bar to that progress, a dial to that percent), "remote:HEX" (a physical
 * remote's key with that code pressed in front of the RM of the screen, else the last RM),
 * "drawer:NAME" (the drawer with that id, or the drawer layout's opening drawer, slides fully open),
 * "dragrow:LIST=FROM,TO" (a drag-sort list's row FROM dragged to TO, 0-based, dropped),
 * "push:TITLE=TEXT" (the cloud records a notice TEXT for the signed-in user and the app's push service
 * receives a plain notification), "notification:TITLE" (the
 * notification with that title in the shade is tapped), "scan:TEXT" (the scanner on top decodes TEXT).
 * In TEXT, {code} stands for the verification code the cloud stand-in printed last, {clip} for what the
 * phone's clipboard holds. While a modal dialog (or a focusable pop-up) of the screen on top shows, only its
 * views are found and tapped, as on a phone.
 */
public class AppWalker {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /** Per screen: the request code its opener used when it asked for a result, else null. */
    private final List<Integer> mForResult = new ArrayList<>();
    /** Results of screens that finished under the top one: the screen they go to, request code, result code, data. */
    private final List<Object[]> mPendingResults = new ArrayList<>();
    private boolean mAsSystem;
    private final StringBuilder mLog = new StringBuilder();
    /** How many of the toasts shown are printed. */
    private int mToasts;
    /** The phone's clock at the last tap. */
    private long mLastTap = -1000;
    /** Per web view: the page it last loaded, fetched once a load. */
    private final java.util.Map<WebView, Page> mPages = new java.util.WeakHashMap<>();
    /**
     * The JS host a page's inline scripts run in: cordova.exec as cordova.js does it on a phone (exec
     * through _cordovaNative with the bridge's secret; the answers, packed as NativeToJsMessageQueue
     * packs them, handed to the callbacks); a document whose getElementById(ID).innerHTML is written
     * back into the page.
     */
    private static final String HOST = "var callbacks = {}, next = 1, elements = {};"
            + "function element(id) { return new RegExp('(<(\\\\w+)[^>]*\\\\bid=\"' + id + '\"[^>]*>)([\\\\s\\\\S]*?)(</\\\\2>)'); }"
            + "var document = { getElementById: function (id) {"
            + "  var m = element(id).exec(page);"
            + "  return m ? elements[id] || (elements[id] = {innerHTML: m[3]}) : null; } };"
            + "var cordova = { exec: function (success, fail, service, action, args) {"
            + "  var id = service + next++;"
            + "  callbacks[id] = {success: success, fail: fail};"
            + "  deliver(_cordovaNative.exec(secret, service, action, id, JSON.stringify(args || []))); } };"
            + "function deliver(batch) {"
            + "  while (batch && batch != '*') {"
            + "    var space = batch.indexOf(' '), end = space + 1 + +batch.slice(0, space);"
            + "    var message = batch.slice(space + 1, end), a = message.indexOf(' ', 2), b = message.indexOf(' ', a + 1);"
            + "    var id = message.slice(a + 1, b), p = message.slice(b + 1), callback = callbacks[id];"
            + "    batch = batch.slice(end);"
            + "    if (!callback || (message[0] != 'S' && message[0] != 'F')) continue;"
            + "    if (message[1] != '1') delete callbacks[id];"
            + "    var value = p[0] == 's' ? p.slice(1) : JSON.parse(p[0] == 'n' ? p.slice(1)"
            + "        : p[0] == 't' ? 'true' : p[0] == 'f' ? 'false' : p[0] == 'N' ? 'null' : p);"
            + "    var f = message[0] == 'S' ? callback.success : callback.fail;"
            + "    if (f) f(value);"
            + "  } }"
            + "function poll() { deliver(_cordovaNative.retrieveJsMessages(secret, false)); return Object.keys(callbacks).length; }"
            + "function written() {"
            + "  for (var id in elements) page = page.replace(element(id), function (all, open, tag, inner, close) {"
            + "    return open + elements[id].innerHTML + close; });"
            + "  return page; }";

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
        mForResult.add(null);
        settle(300);
        return this;
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    public String log() {
        return mLog.toString();
    }

    /** Runs the steps of a script separated by ';' (";;" inside a step stands for ';'), printing each screen reached. */
    public AppWalker run(String script) {
        print();
        if (script == null) {
            return this;
        }
        for (String step : script.split("(?<!;);(?!;)")) {
            step = step.replace(";;", ";").trim();
            if (step.isEmpty()) {
                continue;
            }
            mLog.append("> ").append(step).append('\n');
            System.out.println("> " + step);
            if (step.equals("back")) {
                Dialog top = mAsSystem ? topDialog() : null;
                PopupWindow popup = mAsSystem ? modalPopup() : null;
                if (top != null) {
                    top.onBackPressed();
                } else if (popup != null) {
                    // a focusable pop-up holds the keys: back closes it, as on a phone
                    popup.dismiss();
                } else {
                    current().onBackPressed();
                }
                settle(300);
            } else if (step.startsWith("wait:")) {
                settle(Long.parseLong(step.substring(5)));
            } else if (step.startsWith("until:")) {
                String[] kv = step.substring(6).split("=", 2);
                until(kv[0], kv.length > 1 ? Long.parseLong(kv[1]) : 20000);
            } else if (step.startsWith("tap:")) {
                tap(step.substring(4));
            } else if (step.startsWith("wifi:")) {
                wifi(step.substring(5));
                settle(50);
            } else if (step.startsWith("gps:")) {
                String[] ll = step.substring(4).split(",");
                gps(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            } else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                type(kv[0], kv.length > 1 ? kv[1] : "");
            } else if (step.startsWith("search:")) {
                View field = field(find(step.substring(7)));
                ((EditText) field).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
                settle(300);
            } else if (step.startsWith("icon:")) {
                icon(Integer.parseInt(step.substring(5)));
            } else if (step.startsWith("longtap:")) {
                longTap(step.substring(8));
            } else if (step.startsWith("pattern:")) {
                pattern(step.substring(8));
            } else if (step.equals("relaunch")) {
                relaunch();
            } else if (step.startsWith("wifiback:")) {
                wifiBack(step.substring(9));
            } else if (step.startsWith("typedialog:")) {
                typeDialog(step.substring(11));
            } else if (step.startsWith("pick:")) {
                String[] kv = step.substring(5).split("=", 2);
                pick(kv[0], kv[1]);
            } else if (step.startsWith("drag:")) {
                String[] kv = step.substring(5).split("=", 2);
                drag(kv[0], Integer.parseInt(kv[1]));
            } else if (step.startsWith("remote:")) {
                remote(step.substring(7));
            } else if (step.startsWith("drawer:")) {
                drawer(step.substring(7));
            } else if (step.startsWith("dragrow:")) {
                String[] kv = step.substring(8).split("=", 2);
                String[] rows = kv[1].split(",");
                dragRow(kv[0], Integer.parseInt(rows[0].trim()), Integer.parseInt(rows[1].trim()));
            } else if (step.startsWith("push:")) {
                String[] kv = step.substring(5).split("=", 2);
                push(kv[0], kv.length > 1 ? kv[1] : "");
            } else if (step.startsWith("notification:")) {
                notification(step.substring(13));
            } else if (step.startsWith("js:")) {
                js(step.substring(3));
            } else if (step.startsWith("scan:")) {
                scan(step.substring(5));
            } else {
                throw new AssertionError("unknown step '" + step + "'");
            }
            print();
        }
        return this;
    }

    public AppWalker tap(String name) {
        View view = part(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "'" + (modal() != null ? " (a dialog on top takes the taps)" : "") + " on " + describe());
        }
        click(view);
        settle(300);
        return this;
    }

    /** Lets the app run, in small slices, until a view of that id name or visible text shows (at most ms). */
    public AppWalker until(String name, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (find(name) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no view '" + name + "' within " + ms + " ms on " + describe());
            }
            settle(100);
        }
        return this;
    }

    /**
     * NAME#N: the Nth shown view (1 = first, dialogs before the screen) of that id name or text;
     * NAME/up, NAME/down: the up or down button of the up/down control NAME (they have no id or text).
     */
    private View part(String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)(#(\\d+)|/(up|down))").matcher(name);
        if (!m.matches()) {
            return find(name);
        }
        if (m.group(4) != null) {
            View control = find(m.group(1));
            return !(control instanceof BLRMControlBtnView) ? null : m.group(4).equals("up")
                    ? ((BLRMControlBtnView) control).getUpButton() : ((BLRMControlBtnView) control).getDownButton();
        }
        List<View> found = new ArrayList<>();
        for (View root : reached()) {
            List<View> byText = new ArrayList<>();
            named(root, root.getResources().getIdentifier(m.group(1), "id", RuntimeEnvironment.getApplication().getPackageName()), m.group(1), found, byText);
            found.addAll(byText);
        }
        int n = Integer.parseInt(m.group(3));
        return n >= 1 && n <= found.size() ? found.get(n - 1) : null;
    }

    public AppWalker type(String name, String text) {
        View view = field(find(name));
        if (!(view instanceof EditText)) {
            throw new AssertionError("no text field '" + name + "'" + (modal() != null ? " (a dialog on top takes the taps)" : "") + " on " + describe());
        }
        ((EditText) view).setText(text.replace("{code}", lastCode()).replace("{clip}", clipboard()));
        settle(50);
        return this;
    }

    /** Taps the title bar's Nth right-hand button shown (1 = the first added). */
    public AppWalker icon(int n) {
        List<View> buttons = new ArrayList<>();
        View bar = find("right_container_layout");
        for (int i = 0; bar instanceof ViewGroup && i < ((ViewGroup) bar).getChildCount(); i++) {
            if (((ViewGroup) bar).getChildAt(i).isShown()) {
                buttons.add(((ViewGroup) bar).getChildAt(i));
            }
        }
        if (buttons.isEmpty() && find("title_right_btn") != null) {
            buttons.add(find("title_right_btn"));
        }
        if (n < 1 || n > buttons.size()) {
            throw new AssertionError("no title bar button " + n + " (" + buttons.size() + " shown) on " + describe());
        }
        click(buttons.get(n - 1));
        settle(300);
        return this;
    }

    /** A finger held on the view: its own long-click listener, or the list's for a row. */
    public AppWalker longTap(String name) {
        View view = find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + describe());
        }
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isLongClickable()) {
                enabled(child);
                child.performLongClick();
                settle(300);
                return this;
            }
            if (child.getParent() instanceof AdapterView && ((AdapterView<?>) child.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                enabled(list);
                int position = list.getPositionForView(child);
                list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
                settle(300);
                return this;
            }
        }
        throw new AssertionError("nothing answers a long press on '" + name + "' on " + describe());
    }

    /** A finger drawn over the gesture pad through the dots given (1-9, row by row). */
    public AppWalker pattern(String dots) {
        NinePointLineView pad = null;
        for (View root : reached()) {
            pad = pad == null ? first(root, NinePointLineView.class) : pad;
        }
        if (pad == null) {
            throw new AssertionError("no gesture pad on " + describe());
        }
        String[] points = dots.split("-");
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int dot = Integer.parseInt(points[i].trim()) - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, pad.pointX(dot), pad.pointY(dot), 0));
        }
        int last = Integer.parseInt(points[points.length - 1].trim()) - 1;
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length * 10, MotionEvent.ACTION_UP, pad.pointX(last), pad.pointY(last), 0));
        settle(300);
        return this;
    }

    /** Every screen closes (the user leaves the app) and the launcher starts it again in the same process. */
    public AppWalker relaunch() {
        while (!mStack.isEmpty()) {
            end(mStack.remove(mStack.size() - 1));
            mForResult.remove(mForResult.size() - 1);
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return launch();
    }

    /**
     * The user leaves for the phone's Wi-Fi settings (the screen pauses and stops), joins ssid there (the
     * network change is broadcast) and comes back (the screen restarts and resumes).
     */
    public AppWalker wifiBack(String ssid) {
        ActivityController<? extends Activity> screen = mStack.get(mStack.size() - 1);
        if (isResumed(screen.get())) {
            screen.pause();
        }
        if (!isStopped(screen.get())) {
            screen.stop();
        }
        wifi(ssid);
        shadowOf(Looper.getMainLooper()).idle();
        screen.restart().resume();
        settle(300);
        return this;
    }

    /** Types into the text field of the dialog on top (such fields often have no id). */
    public AppWalker typeDialog(String text) {
        Dialog top = topDialog();
        View view = top == null ? null : field(top.getWindow().getDecorView());
        if (!(view instanceof EditText)) {
            throw new AssertionError("no dialog with a text field on " + describe());
        }
        ((EditText) view).setText(text.replace("{code}", lastCode()).replace("{clip}", clipboard()));
        settle(50);
        return this;
    }

    /**
     * Turns a picker to a value as a finger's scroll ends: a time picker to HH:MM, a date picker to
     * YYYY-MM-DD, a number picker or wheel to a value (or the text it shows). NAME is an id name, or N
     * for the Nth picker shown.
     */
    public AppWalker pick(String name, String value) {
        View view = name.matches("\\d+") ? nthPicker(Integer.parseInt(name)) : find(name);
        if (view == null) {
            throw new AssertionError("no picker '" + name + "' on " + describe());
        }
        enabled(view);
        if (view instanceof TimePicker) {
            String[] hm = value.split(":");
            ((TimePicker) view).setHour(Integer.parseInt(hm[0]));
            ((TimePicker) view).setMinute(Integer.parseInt(hm[1]));
        } else if (view instanceof DatePicker) {
            String[] ymd = value.split("-");
            ((DatePicker) view).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        } else if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            int index = picker.getDisplayedValues() == null ? -1 : java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(value);
            int to = index >= 0 ? picker.getMinValue() + index : Integer.parseInt(value);
            // the value a scroll stops at, told to the picker's listener
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                    ReflectionHelpers.ClassParameter.from(int.class, to), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        } else if (view instanceof WheelView) {
            ((WheelView) view).setCurrentItem(wheelIndex((WheelView) view, value));
        } else {
            throw new AssertionError("'" + name + "' is no picker on " + describe());
        }
        settle(300);
        return this;
    }

    private View nthPicker(int n) {
        List<View> pickers = new ArrayList<>();
        for (View root : reached()) {
            collect(root, pickers);
        }
        return n >= 1 && n <= pickers.size() ? pickers.get(n - 1) : null;
    }

    private static void collect(View view, List<View> pickers) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TimePicker || view instanceof DatePicker || view instanceof NumberPicker || view instanceof WheelView) {
            pickers.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }

    /** The index of the wheel's item that shows text (or text itself as an index). */
    private static int wheelIndex(WheelView wheel, String text) {
        Object adapter = ReflectionHelpers.getField(wheel, "mViewAdapter");
        int count = ReflectionHelpers.<Integer>callInstanceMethod(adapter, "getItemsCount");
        for (int i = 0; i < count; i++) {
            View item = ReflectionHelpers.callInstanceMethod(adapter, "getItem", ReflectionHelpers.ClassParameter.from(int.class, i),
                    ReflectionHelpers.ClassParameter.from(View.class, null), ReflectionHelpers.ClassParameter.from(ViewGroup.class, wheel));
            if (holds(item, text)) {
                return i;
            }
        }
        return Integer.parseInt(text);
    }

    /** Whether the view or one inside it reads text, shown or not (a wheel's items off its window are not). */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A finger on a seek bar at that progress, or on a dial's ring dragged from its start to that percent,
     * then lifted.
     */
    public AppWalker drag(String name, int value) {
        View view = find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + describe());
        }
        enabled(view);
        long t = SystemClock.uptimeMillis();
        if (view instanceof AbsSeekBar) {
            AbsSeekBar bar = (AbsSeekBar) view;
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                    * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
            float y = bar.getHeight() / 2f;
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else if (view instanceof CircleProgressView) {
            // the dial measures its centre when drawn, as the screen is before a finger can reach it
            view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
            float r = ReflectionHelpers.<Integer>getField(view, "mColorWheelRadius");
            float cx = view.getWidth() / 2f;
            float cy = view.getHeight() / 2f;
            // the ring runs clockwise from twelve o'clock, 306 degrees for 100 percent
            // (the dial reads the finger's direction from its centre, on the ring or off it)
            double to = Math.toRadians((value + 0.5) * 306 / 100);
            float x = cx + (float) (Math.max(r, cx) * Math.sin(to));
            float y = cy - (float) (Math.max(r, cx) * Math.cos(to));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + 1, cy - r, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            throw new AssertionError("'" + name + "' is no seek bar or dial on " + describe());
        }
        settle(300);
        return this;
    }

    /**
     * A physical remote's key, sending hex, is pressed in front of the RM: the RM of the screen (or of a
     * screen below), else the last RM the device stand-in has.
     */
    public AppWalker remote(String hex) {
        String did = null;
        for (int i = mStack.size() - 1; i >= 0 && did == null; i--) {
            did = rmOf(mStack.get(i).get());
        }
        if (did == null) {
            for (Object device : ReflectionHelpers.<java.util.Map<String, Object>>getStaticField(BLLet.Controller.class, "sDevices").values()) {
                String found = rmDid(ReflectionHelpers.getField(device, "info"));
                did = found != null ? found : did;
            }
        }
        if (did == null) {
            throw new AssertionError("no RM to press a remote in front of, on " + describe());
        }
        RmDevice.pressRemote(did, hex);
        settle(300);
        return this;
    }

    /** The did of the RM device that a field of the screen holds, or null. */
    private static String rmOf(Activity screen) {
        for (Class<?> type = screen.getClass(); type != Activity.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    String did = rmDid(field.get(screen));
                    if (did != null) {
                        return did;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The did of a device record (anything with getDid and getPid) when it is an RM, else null. */
    private static String rmDid(Object device) {
        try {
            Object pid = device == null ? null : device.getClass().getMethod("getPid").invoke(device);
            if (pid != null && java.util.Arrays.asList(RmDevice.RM_PIDS).contains(pid)) {
                return (String) device.getClass().getMethod("getDid").invoke(device);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * The drawer slides fully open, as its slide would end when drawn: NAME is the drawer or the drawer
     * layout (then the drawer that the app began to open, else its first one).
     */
    public AppWalker drawer(String name) {
        View view = null;
        for (View root : reached()) {
            int id = root.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
            view = view == null && id != 0 ? root.findViewById(id) : view;
        }
        DrawerLayout layout = view instanceof DrawerLayout ? (DrawerLayout) view
                : view != null && view.getParent() instanceof DrawerLayout ? (DrawerLayout) view.getParent() : null;
        if (layout == null) {
            throw new AssertionError("no drawer '" + name + "' on " + describe());
        }
        View drawer = view == layout ? null : view;
        for (int i = 0; drawer == null && i < layout.getChildCount(); i++) {
            DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) layout.getChildAt(i).getLayoutParams();
            if (lp.gravity != Gravity.NO_GRAVITY && (ReflectionHelpers.<Integer>getField(lp, "openState") & 2) != 0) {
                drawer = layout.getChildAt(i);
            }
        }
        for (int i = 0; drawer == null && i < layout.getChildCount(); i++) {
            if (((DrawerLayout.LayoutParams) layout.getChildAt(i).getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                drawer = layout.getChildAt(i);
            }
        }
        if (drawer == null) {
            throw new AssertionError("'" + name + "' holds no drawer on " + describe());
        }
        layout.openDrawer(drawer, false);
        settle(300);
        return this;
    }

    /** A drag-sort list's row dragged from one position to another and dropped: the list's drop listener. */
    public AppWalker dragRow(String name, int from, int to) {
        View view = find(name);
        if (!(view instanceof DragSortListView)) {
            throw new AssertionError("no drag-sort list '" + name + "' on " + describe());
        }
        DragSortListView list = (DragSortListView) view;
        if (!list.isDragEnabled() || !list.isEnabled()) {
            throw new AssertionError("the rows of '" + name + "' can't be dragged now, on " + describe());
        }
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list, "mDropListener");
        if (drop != null) {
            drop.drop(from, to);
        }
        settle(300);
        return this;
    }

    /**
     * The cloud pushes a notice to the signed-in user: the cloud stand-in records it for the app's
     * user (unread), and the app's push service receives a plain notification, as the push channel
     * delivers one.
     */
    public AppWalker push(String title, String text) {
        if (AppContents.getUserInfo() != null && AppContents.getUserInfo().getUserId() != null) {
            HomeEndpoints.notify(AppContents.getUserInfo().getUserId(), text);
        }
        Robolectric.buildService(BLFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("cloud").setNotification(title, text).build());
        settle(300);
        return this;
    }

    /** Taps the notification with that title in the phone's shade: its content intent is sent. */
    public AppWalker notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE))) && shown.contentIntent != null) {
                try {
                    shown.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                settle(300);
                return this;
            }
        }
        throw new AssertionError("no notification '" + title + "' in the shade, over " + describe());
    }

    /** The scanner on top decodes text from the camera's picture: its OnDealQR gets it, as from a frame. */
    public AppWalker scan(String text) {
        if (!(current() instanceof CaptureBaseAcytivity) || !ReflectionHelpers.<Boolean>getField(current(), "mDecoding")) {
            throw new AssertionError("no scanner scanning on " + describe());
        }
        ReflectionHelpers.setField(current(), "mDecoding", false);
        ((CaptureBaseAcytivity) current()).OnDealQR(text);
        settle(300);
        return this;
    }

    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && view.isShown() && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger can't work a disabled view. */
    private void enabled(View view) {
        if (!view.isEnabled()) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            throw new AssertionError("'" + (id.isEmpty() ? text : id) + "' is disabled on " + describe());
        }
    }

    /** The verification code the cloud stand-in printed last, which a person would read and type. */
    private static String lastCode() {
        String code = "";
        for (Object sent : CloudState.table("vcodes").values()) {
            code = String.valueOf(sent);
        }
        return code;
    }

    /** What the phone's clipboard holds (a person pastes it). */
    private static String clipboard() {
        android.content.ClipboardManager clip = (android.content.ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return clip.hasPrimaryClip() ? String.valueOf(clip.getPrimaryClip().getItemAt(0).coerceToText(RuntimeEnvironment.getApplication())) : "";
    }

    /**
     * The phone joins the Wi-Fi network ssid, as its user would in the system settings (location on). The
     * network change is broadcast sticky, as a phone's is: a receiver registered later gets it at once.
     */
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
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return this;
    }

    /** The phone's GPS gets a fresh fix at latitude, longitude (its last known location, as a phone's is). */
    public AppWalker gps(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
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
            Integer forResult = mAsSystem && current() != null ? startedForResult(current(), next) : null;
            if (mAsSystem && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!mStack.isEmpty()) {
                    end(mStack.remove(mStack.size() - 1));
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
                    end(mStack.remove(mStack.size() - 1));
                    mForResult.remove(mForResult.size() - 1);
                }
                ActivityController<? extends Activity> back = mStack.get(open);
                if (isResumed(back.get())) {
                    back.pause();
                }
                back.newIntent(parcelled(next));
                if (isStopped(back.get())) {
                    back.restart();
                }
                back.resume();
                continue;
            }
            try {
                Class type = Class.forName(next.getComponent().getClassName());
                ActivityController<? extends Activity> below = mAsSystem && !mStack.isEmpty() ? mStack.get(mStack.size() - 1) : null;
                if (below != null && isResumed(below.get())) {
                    below.pause();
                }
                ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, parcelled(next)).setup();
                mStack.add(opened);
                mForResult.add(forResult);
                // the screen underneath stops once a screen that covers it shows, as on a phone
                if (below != null && !isStopped(below.get()) && !translucent(opened.get())) {
                    below.stop();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (mStack.size() > 1 && current().isFinishing()) {
            Activity done = current();
            end(mStack.remove(mStack.size() - 1));
            Integer request = mForResult.remove(mForResult.size() - 1);
            ActivityController<? extends Activity> shown = mStack.get(mStack.size() - 1);
            if (!mAsSystem) {
                shown.restart().resume();
                continue;
            }
            // as on a phone: the screen shown again restarts, gets the result, then resumes
            if (isStopped(shown.get())) {
                shown.restart();
            }
            for (java.util.Iterator<Object[]> i = mPendingResults.iterator(); i.hasNext(); ) {
                Object[] result = i.next();
                if (result[0] == shown.get()) {
                    i.remove();
                    shadowOf(shown.get()).internalCallDispatchActivityResult(null, (Integer) result[1], (Integer) result[2], (Intent) result[3]);
                }
            }
            if (request != null) {
                shadowOf(shown.get()).internalCallDispatchActivityResult(null, request, shadowOf(done).getResultCode(), parcelled(shadowOf(done).getResultIntent()));
            }
            if (!isResumed(shown.get())) {
                shown.resume();
            }
        }
        // as on a phone: a screen that finished under the one on top goes through the main thread's queue, after
        // what was queued before it; its result kept for the screen under it
        boolean posted = false;
        for (int i = mStack.size() - 2; mAsSystem && i >= 0; i--) {
            Activity done = mStack.get(i).get();
            if (done.isFinishing()) {
                ActivityController<? extends Activity> gone = mStack.remove(i);
                new Handler(Looper.getMainLooper()).post(() -> end(gone));
                posted = true;
                Integer request = mForResult.remove(i);
                if (request != null && i > 0) {
                    mPendingResults.add(new Object[] {mStack.get(i - 1).get(), request, shadowOf(done).getResultCode(), parcelled(shadowOf(done).getResultIntent())});
                }
            }
        }
        if (posted) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
        }
    }

    /** The intent as the next screen gets it on a phone: parcelled, so its extras are copies, not the sender's objects. */
    private static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The request code the screen used when it started this intent for a result, or null. */
    private static Integer startedForResult(Activity screen, Intent intent) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            if (started.intent.filterEquals(intent)) {
                return started.requestCode;
            }
        }
        return null;
    }

    private static boolean isResumed(Activity screen) {
        return ReflectionHelpers.<Boolean>getField(screen, "mResumed");
    }

    private static boolean isStopped(Activity screen) {
        return ReflectionHelpers.<Boolean>getField(screen, "mStopped");
    }

    /** Whether the screen's window lets the one underneath show (that one is paused, not stopped). */
    private static boolean translucent(Activity screen) {
        TypedArray a = screen.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        boolean translucent = a.getBoolean(0, false) || a.getBoolean(1, false);
        a.recycle();
        return translucent;
    }

    /** Closes a screen as the system does: pause and stop unless already done, then destroy. */
    private static void end(ActivityController<? extends Activity> screen) {
        if (isResumed(screen.get())) {
            screen.pause();
        }
        if (!isStopped(screen.get())) {
            screen.stop();
        }
        screen.destroy();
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

    /**
     * The shown view of that id name, else of that text, in the first window that has one; among
     * several, the one on screen (a pager's page beside the current one is not), as a finger finds it.
     */
    public View find(String name) {
        for (View root : reached()) {
            int id = root.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
            List<View> byId = new ArrayList<>();
            List<View> byText = new ArrayList<>();
            named(root, id, name, byId, byText);
            byId.addAll(byText);
            for (View v : byId) {
                if (v.getGlobalVisibleRect(new Rect())) {
                    return v;
                }
            }
            if (!byId.isEmpty()) {
                return byId.get(0);
            }
        }
        return null;
    }

    /** Collects the shown views of that id or text, looking into child screens' windows too (which findViewById skips). */
    private static void named(View view, int id, String text, List<View> byId, List<View> byText) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewPager) {
            // a phone's frames carry a pager's page change to its page before a finger comes; Robolectric draws none
            ReflectionHelpers.callInstanceMethod(ViewPager.class, view, "completeScroll", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
        if (id != 0 && view.getId() == id) {
            byId.add(view);
        } else if (view instanceof TextView && text.trim().equals(((TextView) view).getText().toString().trim())) {
            byText.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            named(((ViewGroup) view).getChildAt(i), id, text, byId, byText);
        }
    }

    private void click(View view) {
        pace();
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isClickable() || child.hasOnClickListeners()) {
                enabled(child);
            }
            if (child.getParent() instanceof AdapterView && !(child.hasOnClickListeners())) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            // a clickable view in a row (a check box, a switch) takes the finger from the row
            if (child.hasOnClickListeners() || (child.isClickable() && inRow(child))) {
                child.performClick();
                return;
            }
        }
        // no listener: the nearest clickable view handles the tap itself (a tab, for one)
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        enabled(target.isClickable() ? target : view);
        (target.isClickable() ? target : view).performClick();
    }

    /** Taps come at a finger's pace: the app's click guard (OnSingleClickListener) drops a second one within 500 ms. */
    private void pace() {
        long due = mLastTap + OnSingleClickListener.MIN_CLICK_DELAY_TIME + 100;
        if (due > SystemClock.elapsedRealtime()) {
            settle(due - SystemClock.elapsedRealtime());
        }
        // settle moves the phone's clock only as a system walker does: the rest passes on the looper
        if (due > SystemClock.elapsedRealtime()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - SystemClock.elapsedRealtime()));
        }
        mLastTap = SystemClock.elapsedRealtime();
    }

    /** Whether the view lies inside a list's row, under the row itself. */
    private static boolean inRow(View view) {
        for (View parent = view; parent.getParent() instanceof View; ) {
            parent = (View) parent.getParent();
            if (parent.getParent() instanceof AdapterView) {
                return true;
            }
        }
        return false;
    }

    /** The last dialog shown over the current screen that still shows (back closes it first), or null. */
    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog.getContext()) == current()) {
                top = dialog;
            }
        }
        return top;
    }

    /** The screen a dialog (or pop-up) was shown over, by its context, or null when it wasn't shown over a screen. */
    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Whether the screen is the current one or shows inside it (a tab's screen in its body). */
    private boolean shownIn(Activity screen) {
        for (Object v = screen.getWindow().getDecorView(); current() != null && v instanceof View; v = ((View) v).getParent()) {
            if (v == current().getWindow().getDecorView()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The window that takes every touch, or null: the last shown modal dialog of the screen on top (a
     * dialog's window is modal unless its flags let touches outside it through), else a focusable,
     * touch-modal pop-up of that screen (a touch outside it only closes it).
     */
    private View modal() {
        View top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity owner = owner(dialog.getContext());
            if (dialog.isShowing() && dialog.getWindow() != null && (owner == null || shownIn(owner))
                    && (dialog.getWindow().getAttributes().flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)) == 0) {
                top = dialog.getWindow().getDecorView();
            }
        }
        PopupWindow popup = top == null && mAsSystem ? modalPopup() : null;
        return popup != null ? popup.getContentView() : top;
    }

    /** The shown pop-up of the screen on top that takes every touch and key (focusable, touch-modal), or null. */
    private PopupWindow modalPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity owner = popup == null || popup.getContentView() == null ? null : owner(popup.getContentView().getContext());
        return popup != null && popup.getContentView() != null && (owner == null || shownIn(owner)) && popup.isShowing()
                && popup.isFocusable() && popup.isTouchable() && popup.isTouchModal() ? popup : null;
    }

    /** The windows a finger reaches: the modal window on top alone (a dialog takes the taps), else every visible one. */
    private List<View> reached() {
        View modal = modal();
        return modal != null ? java.util.Collections.singletonList(modal) : roots();
    }

    /** The visible windows: showing dialogs first (they lie on top), then the current screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // a dialog of a screen underneath is hidden by the screen on top (a tab's screen inside it shows its own)
            if (dialog.isShowing() && dialog.getWindow() != null && (!mAsSystem || owner(dialog.getContext()) == null || shownIn(owner(dialog.getContext())))) {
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

    /**
     * The page of the screen's visible web view, which Robolectric's WebView doesn't fetch: the URL it
     * last loaded, fetched over HTTP as a WebView's plain load is (no headers the app didn't give), or
     * read from its file (the part after '?' or '#' left to the page), and its visible text, tags stripped.
     */
    private String web() {
        WebView view = current() == null ? null : first(current().getWindow().getDecorView(), WebView.class);
        String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
        if (url == null || !url.startsWith("http") && !url.startsWith("file:")) {
            return "";
        }
        Page page = mPages.get(view);
        if (page == null || !page.url.equals(url)) {
            page = new Page();
            page.url = url;
            mPages.put(view, page);
            page.text = pageText(view, page);
        }
        return "\n  [web: " + url + "]" + page.text;
    }

    /** A loaded page: its URL, its visible text, and the JS host its scripts run in (null without a bridge). */
    private static final class Page {
        String url;
        String text;
        Scriptable scope;
    }

    private String pageText(WebView view, Page page) {
        String url = page.url;
        try {
            String html;
            String status = "";
            if (url.startsWith("file:")) {
                java.util.Scanner all = new java.util.Scanner(new java.io.File(url.substring(5).replaceFirst("[?#].*", "")), "UTF-8").useDelimiter("\\A");
                html = all.hasNext() ? all.next() : "";
                all.close();
            } else {
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                java.util.Scanner all = in == null ? null : new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
                html = all != null && all.hasNext() ? all.next() : "";
                status = connection.getResponseCode() < 400 ? "" : "\n  (HTTP " + connection.getResponseCode() + ")";
                connection.disconnect();
            }
            return status + visible(runScripts(view, page, html));
        } catch (java.io.IOException e) {
            return "\n  (not loaded: " + e + ")";
        }
    }

    private static String visible(String html) {
        String text = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "").replaceAll("<[^>]*>", "\n")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                sb.append("\n  ").append(line.trim());
            }
        }
        return sb.toString();
    }

    private static org.mozilla.javascript.Context enterJs() {
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        js.setOptimizationLevel(-1);
        js.getWrapFactory().setJavaPrimitiveWrap(false);
        return js;
    }

    /**
     * The page after its inline scripts ran in the JS host (HOST), as in the app's Cordova web view:
     * the bridge's secret from the web chrome client's "gap_init:" prompt (the polling mode), exec and
     * the messages polled, while the main looper runs, through the "_cordovaNative" interface the web
     * view engine added; for at most 10 s while a callback waits. The host stays for the page's later
     * scripts (js: steps).
     */
    private String runScripts(WebView view, Page page, String html) {
        java.util.regex.Matcher script = java.util.regex.Pattern.compile("(?is)<script>(.*?)</script>").matcher(html);
        Object bridge = shadowOf(view).getJavascriptInterface("_cordovaNative");
        if (!(bridge instanceof ExposedJsApi) || shadowOf(view).getWebChromeClient() == null) {
            return html;
        }
        JsPromptResult secret = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, page.url, "", "gap_init:0", secret);
        org.mozilla.javascript.Context js = enterJs();
        try {
            page.scope = js.initStandardObjects();
            ScriptableObject.putProperty(page.scope, "_cordovaNative", org.mozilla.javascript.Context.javaToJS(bridge, page.scope));
            ScriptableObject.putProperty(page.scope, "secret", Integer.parseInt(secret.getStringResult()));
            ScriptableObject.putProperty(page.scope, "page", html.replaceAll("(?is)<script>.*?</script>", ""));
            js.evaluateString(page.scope, HOST, "host", 1, null);
            while (script.find()) {
                evaluate(js, page, script.group(1));
            }
            return answered(js, page);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private static void evaluate(org.mozilla.javascript.Context js, Page page, String source) {
        try {
            js.evaluateString(page.scope, source, page.url, 1, null);
        } catch (org.mozilla.javascript.RhinoException e) {
            // as in a web view: the failed script stops, the page stays
            System.out.println("(script error on " + page.url + ": " + e.getMessage() + ")");
        }
    }

    /** Polls the bridge while a callback waits (at most 10 s); the page with what the callbacks wrote. */
    private String answered(org.mozilla.javascript.Context js, Page page) {
        long end = System.currentTimeMillis() + 10000;
        while (((Number) js.evaluateString(page.scope, "poll()", "host", 1, null)).intValue() > 0 && System.currentTimeMillis() < end) {
            settle(50);
        }
        return (String) js.evaluateString(page.scope, "written()", "host", 1, null);
    }

    /** The shown web view's page as printed: "[web: URL]" and its visible text, else "". */
    public String page() {
        return web().trim();
    }

    /** Runs a script in the shown page's JS host, as the page's own script does on a tap (not behind a dialog). */
    public AppWalker js(String source) {
        web();
        WebView view = current() == null ? null : first(current().getWindow().getDecorView(), WebView.class);
        Page page = view == null ? null : mPages.get(view);
        if (modal() != null) {
            throw new AssertionError("no page to tap (a dialog on top takes the taps) on " + describe());
        }
        if (page == null || page.scope == null) {
            throw new AssertionError("no page with a bridge on " + describe());
        }
        org.mozilla.javascript.Context js = enterJs();
        try {
            evaluate(js, page, source);
            page.text = visible(answered(js, page));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        settle(300);
        return this;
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
        String screen = "== " + describe() + web();
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            screen += "\n  [toast: " + ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toasts.get(mToasts)), "text") + "]";
        }
        mLog.append(screen).append('\n');
        System.out.println(screen);
    }
}
