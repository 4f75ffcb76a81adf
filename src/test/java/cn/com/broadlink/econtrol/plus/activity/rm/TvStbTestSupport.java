package cn.com.broadlink.econtrol.plus.activity.rm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import cloud.RmAcEndpoints;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.TestSession;
import cn.com.broadlink.econtrol.plus.activity.product.GatewaySubProductCategoryListActivity;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.RmDevice;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the TV and set-top box tests share: a fresh cloud and SDK, a signed-in user with a family
 * (located in country 1) and an RM of the device stand-in in its first room; screens are driven
 * one at a time, the screen a tap opens is read from the intent it started.
 */
final class TvStbTestSupport {

    static final String RM_PID = "0000000000000000000000002a270000";

    private TvStbTestSupport() {
    }

    static EControlApplication app() {
        return (EControlApplication) RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    static BLFamilyInfo start(String account) throws Exception {
        return TestSession.start(account, RmAcEndpoints::addRmProfiles);
    }

    /** An RM brought up, its product script downloaded, and added to the family's first room. */
    static BLDeviceInfo rm(BLFamilyInfo family) throws Exception {
        assertEquals(0, BLLet.Controller.downloadScript(RM_PID).getStatus());
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(RM_PID, "RM pro");
        String roomId = new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId()).get(0).getRoomId();
        app().mBLDeviceManager.insterDevice(device, roomId, family.getFamilyId());
        return app().mBLDeviceManager.queryDeivceFromCache(device.getDid());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        intent.setClass(app(), screen);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(600);
        return activity;
    }

    /** Lets the main looper and background work run for about ms milliseconds. */
    static void settle(long ms) {
        TestSession.idle(ms);
    }

    static View view(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        View view = root.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName);
        }
        return view;
    }

    static View view(Activity activity, String idName) {
        return view(activity.getWindow().getDecorView(), idName);
    }

    /** Taps a view (after a person's pause: the app ignores a second tap within 0.5 s). */
    static void tap(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.performClick();
        settle(400);
    }

    static void tap(Activity activity, String idName) {
        tap(view(activity, idName));
    }

    /** Taps the row of a list (or grid) that shows this text. */
    static void tapRow(View root, String text) {
        View found = find(root, text);
        for (int i = 0; found == null && i < 25; i++) {
            settle(200);
            found = find(root, text);
        }
        if (found == null) {
            throw new AssertionError("no row '" + text + "'");
        }
        for (View child = found; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle(400);
                return;
            }
        }
        tap(found);
    }

    /** Taps the view with this text in the dialog shown last. */
    static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no '" + text + "' in the dialog");
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                tap(v);
                return;
            }
        }
        tap(view);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text on the screen. */
    static void tapText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no '" + text + "'");
        }
        tap(found);
    }

    /** The code the RM sent last, or null. */
    static String last(BLDeviceInfo rm) {
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** The RM's page adds an appliance: its "Remotes", then the product; the screen that opens. */
    static Intent addFromRemotes(BLDeviceInfo rm, String product) {
        Intent adding = new Intent();
        adding.putExtra("INTENT_DEVICE", rm);
        GatewaySubProductCategoryListActivity products = open(GatewaySubProductCategoryListActivity.class, adding);
        tapRow(products.getWindow().getDecorView(), "Remotes");
        tapRow(products.getWindow().getDecorView(), product);
        settle(1000);
        return nextStarted(products);
    }

    /** The screen the activity opened last (not followed), or null. */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
