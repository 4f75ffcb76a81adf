/*
 * Keeps a stack of Robolectric activity controllers that mirrors the system's back stack, so a
 * test can drive screens by id name and visible text. open pushes the first screen. tap and settle
 * advance the main looper and then call follow, which turns each intent the app started into a new
 * controller on top, or, for a CLEAR_TOP start of an open singleTop screen, pops down to that
 * screen and hands it the intent. follow also pops finished screens and passes each one's result
 * to the requester recorded in the two maps keyed by the started activity. find and describe look
 * at showing dialogs before the current screen's window.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;

/**
 * Drives the app's screens as the system would: each screen a screen starts is opened on top; a
 * screen that finishes hands its result to the screen that started it for a result; an intent with
 * FLAG_ACTIVITY_CLEAR_TOP for a singleTop screen already open closes the screens above it and is
 * handed to it (onNewIntent), as the pickers of the linkage and scene screens rely on.
 */
public class Screens {

    /**
     * Controllers in start order, with the last one as the current screen. Index 0 is never
     * popped, because the CLEAR_TOP loop stops above the open screen and the finish loop needs
     * more than one entry.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * For each screen started for a result, the screen that started it. A result is delivered only
     * if that requester is the screen left on top when the started screen is popped.
     */
    private final Map<Activity, Activity> mRequesters = new HashMap<>();
    /**
     * Request code of the same started screen. It is filled together with mRequesters, and only
     * when the code is not negative.
     */
    private final Map<Activity, Integer> mRequestCodes = new HashMap<>();

    public Screens() {
        // The cloud server is started before any screen of this instance can send a request.
        CloudServer.start();
    }

    public Screens open(Class<? extends Activity> type, Intent intent) {
        // The type given here overrides any component already in the intent. setup then drives the
        // screen through create, start and resume.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        mStack.add(Robolectric.buildActivity(type, intent).setup());
        return settle(300);
    }

    public Activity current() {
        // Null when nothing is open; follow then treats a start as having no requester.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Lets the main looper and background work run for about ms milliseconds, following the screens. */
    public Screens settle(long ms) {
        // Each pass advances the main clock by 20 ms and sleeps 20 ms in real time, so background
        // threads also get to run. With ms 300 that is up to about 15 passes, and the do-while
        // makes at least one pass even for ms 0.
        long end = System.currentTimeMillis() + ms;
        do {
            // the main clock moves on with the time waited, so that posted delays come due
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // The final idle runs only what is already due, without moving the clock further, and the
        // last follow picks up any screens it started.
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return this;
    }

    /** Taps a view found by id name or visible text (a list row taps its row), after a person's pause. */
    public Screens tap(String name) {
        View view = find(name);
        if (view == null) {
            throw new AssertionError("no view '" + name + "' on " + describe());
        }
        // Advancing the clock by a second first runs delayed main-looper work, so the state it
        // sets is in place before the click.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Walks up from the found view. A view sitting directly in an AdapterView and having no
        // listener of its own becomes an item click with its position and id. Otherwise the first
        // view with a click listener is clicked, or the topmost view if none has one. For example,
        // a bare TextView in a list row climbs to the row, and the list's item click fires.
        for (View child = view; ; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView && !child.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                break;
            }
            if (child.hasOnClickListeners() || !(child.getParent() instanceof View)) {
                child.performClick();
                break;
            }
        }
        return settle(300);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent with no component is implicit, cannot be built as a screen, and is
            // dropped.
            if (next.getComponent() == null) {
                continue;
            }
            // The screen on top when this intent is handled is taken as its starter.
            Activity from = current();
            int open = indexOf(next.getComponent().getClassName());
            // Only a CLEAR_TOP start of a singleTop screen that is open and not finishing takes
            // this path. Any other start, even of an open screen, pushes a fresh instance.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && open >= 0 && singleTop(next.getComponent())) {
                // The screens above the target are finished and destroyed here, and none of them
                // delivers a result.
                while (mStack.size() > open + 1) {
                    ActivityController<? extends Activity> top = mStack.remove(mStack.size() - 1);
                    top.get().finish();
                    top.pause().stop().destroy();
                }
                // newIntent reaches onNewIntent, then restart and resume bring the screen back to
                // the front.
                mStack.get(open).newIntent(next).restart().resume();
                continue;
            }
            int requestCode = from == null ? -1 : requestCode(from, next);
            try {
                // The class is loaded by name. A class not on the classpath fails the test.
                ActivityController<? extends Activity> c = Robolectric.buildActivity((Class) Class.forName(next.getComponent().getClassName()), next).setup();
                mStack.add(c);
                if (requestCode >= 0) {
                    mRequesters.put(c.get(), from);
                    mRequestCodes.put(c.get(), requestCode);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Pops finished screens one at a time and stops at the first one not finishing, or at the
        // bottom screen, which stays even if it is finishing.
        while (mStack.size() > 1 && current().isFinishing()) {
            ActivityController<? extends Activity> top = mStack.remove(mStack.size() - 1);
            Activity done = top.get();
            top.pause().stop().destroy();
            Activity below = current();
            // Both map entries for the popped screen are removed whether or not a result is
            // passed.
            Integer requestCode = mRequestCodes.remove(done);
            // The result goes back only when the recorded requester is the screen now on top, so a
            // requester further down gets nothing. Code and data are whatever the shadow recorded
            // from setResult.
            if (mRequesters.remove(done) == below) {
                deliver(below, requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            // A finishing screen below is not resumed. The next pass of the loop pops it instead,
            // unless it is the bottom screen.
            if (!below.isFinishing()) {
                mStack.get(mStack.size() - 1).restart().resume();
            }
        }
    }

    /** The request code the screen started this intent with, or -1 when not for a result. */
    private static int requestCode(Activity screen, Intent intent) {
        ShadowActivity.IntentForResult started;
        int code = -1;
        // Every pending start-for-result of the screen is drained, not just the match, so
        // leftovers cannot match a later intent. code < 0 keeps the first match. filterEquals
        // compares action, data, type, component and categories, but not extras.
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            // the latest start comes first
            if (code < 0 && started.intent.filterEquals(intent)) {
                code = started.requestCode;
            }
        }
        return code;
    }

    /** Hands a result to the screen, as the system does when the screen it started closes. */
    private static void deliver(Activity screen, int requestCode, int resultCode, Intent data) {
        try {
            // onActivityResult is protected, so it is looked up on Activity and made accessible.
            // invoke still runs the screen's own override. Any failure, including an exception
            // thrown by the override, fails the test as an IllegalStateException.
            Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onResult.setAccessible(true);
            onResult.invoke(screen, requestCode, resultCode, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int indexOf(String className) {
        // Searches from the top so the highest open instance wins. Finishing instances are
        // skipped, so a closing screen is never reused. Returns -1 when there is no match.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get().getClass().getName().equals(className) && !mStack.get(i).get().isFinishing()) {
                return i;
            }
        }
        return -1;
    }

    private static boolean singleTop(ComponentName component) {
        try {
            // Reads the launch mode declared in the manifest. An unknown component counts as not
            // singleTop, so its CLEAR_TOP start pushes a new screen.
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
            return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public View find(String name) {
        // Windows are tried from the top. In each window an id with that resource name is tried
        // first and must be shown. Failing that, the first shown TextView with exactly that text,
        // found depth-first, is used. A name with no id resource gets 0 from getIdentifier, so
        // only the text search runs. A match in a dialog hides the same name on the screen below.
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
        // A hidden view hides its whole subtree. Text must match exactly, including case and
        // spaces.
        if (!view.isShown()) {
            return null;
        }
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

    /** The visible windows: showing dialogs first (they lie on top), then the current screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        // Dialogs are walked from the last shown to the first. Dismissed ones and ones without a
        // window are left out.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    public String describe() {
        // Holds the current screen's class name followed by each non-empty shown text on its own
        // indented line; the tests use it as the message of failed asserts.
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
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
