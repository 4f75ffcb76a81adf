package cn.com.broadlink.econtrol.plus;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person would: the launcher's LoadingActivity first, then every screen it opens.
 * Steps: "tap:NAME" (a view id name or a visible text), "type:NAME=TEXT", "back", "wait:MS".
 */
public class AppWalker {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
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

    public AppWalker launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoadingActivity.class.getName());
        return open(LoadingActivity.class, intent);
    }

    public <T extends Activity> AppWalker open(Class<T> type, Intent intent) {
        mStack.add(Robolectric.buildActivity(type, intent).setup());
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
            if (step.equals("back")) {
                current().onBackPressed();
                settle(300);
            } else if (step.startsWith("wait:")) {
                settle(Long.parseLong(step.substring(5)));
            } else if (step.startsWith("tap:")) {
                tap(step.substring(4));
            } else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                type(kv[0], kv.length > 1 ? kv[1] : "");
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
        View view = find(name);
        if (!(view instanceof EditText)) {
            throw new AssertionError("no text field '" + name + "' on " + describe());
        }
        ((EditText) view).setText(text);
        settle(50);
        return this;
    }

    /** Lets the main looper and background work run for about ms milliseconds, following new screens. */
    public AppWalker settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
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

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                mLog.append("(intent not for a screen of the app: ").append(next).append(")\n");
                continue;
            }
            try {
                Class type = Class.forName(next.getComponent().getClassName());
                mStack.add(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (mStack.size() > 1 && current().isFinishing()) {
            mStack.remove(mStack.size() - 1).pause().stop().destroy();
            mStack.get(mStack.size() - 1).restart().resume();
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
        view.performClick();
    }

    /** The visible windows: showing dialogs first (they lie on top), then the current screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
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
