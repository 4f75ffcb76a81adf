/*
 * Exercises three older add-device screens by building each from an intent, driving its views and
 * checking where it leads. The one-page Wi-Fi screen and the found-devices list are both expected
 * to start the naming screen with the device under INTENT_DEVICE. waitStarted polls for that start
 * while the looper and background work run. The AP screen is shown with the phone on the device's
 * own network and takes a chosen network and its password from a dialog. It is checked by its
 * toast, by its finishing and by a simulated switch then heard on the phone's Wi-Fi.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceAPConfigActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceConfigActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceConfigDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigExecutor;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * The older configuration screens: Wi-Fi configuration on one page, the list of several devices
 * found, and AP configuration from the device's list of networks.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddOlderScreensTest {

    /**
     * Fetches the universal remote's product info and asserts that its device UI script downloads,
     * so a failed download shows here rather than on a screen.
     */
    private static ProductInfoResult.ProductDninfo remote() {
        ProductInfoResult.ProductDninfo product = BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_REMOTE).getProductinfo();
        assertTrue(DeviceAddTestSupport.app().mBLSDKUtils.downLoadDevUiScriptSync(product.getPid()));
        return product;
    }

    /**
     * Polls in steps of 250 ms: each round idles about that long, then pops the next started
     * intent. The count goes by steps, not clock time, so ms 3000 gives at most 12 rounds; null
     * when nothing was started.
     */
    private static Intent waitStarted(long ms) throws Exception {
        for (long t = 0; t < ms; t += 250) {
            DeviceAddTestSupport.idle(250);
            Intent next = DeviceAddTestSupport.nextStarted();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void theOnePageConfigurationFindsTheDevice() throws Exception {
        DeviceAddTestSupport.start("old-config@example.com");
        // The phone is on Home-WiFi, the same name that is typed into the SSID field.
        DeviceAddTestSupport.wifi("Home-WiFi");
        Intent intent = new Intent(DeviceAddTestSupport.app(), DeviceConfigActivity.class);
        intent.putExtra("INTENT_OBJECT", remote());
        DeviceConfigActivity screen = Robolectric.buildActivity(DeviceConfigActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.ssid_view)).setText("Home-WiFi");
        ((BLPasswordEditView) screen.findViewById(R.id.pwd_edit)).getEtPwd().setText("home-secret");
        // Submitting starts configuration in the background; up to 15 s, or 60 polling rounds, is
        // allowed for the naming screen to be started.
        screen.findViewById(R.id.btn_submit).performClick();
        Intent next = waitStarted(15000);
        assertNotNull(next);
        assertEquals(AddModuleCommActivity.class.getName(), next.getComponent().getClassName());
        // The device handed on carries the remote's pid, so it is the one the simulation brought
        // up.
        assertEquals(ProductEndpoints.PID_REMOTE, ((BLDNADevice) next.getParcelableExtra("INTENT_DEVICE")).getPid());
    }

    @Test
    public void ofSeveralDevicesFoundTheOneChosenIsAdded() throws Exception {
        DeviceAddTestSupport.start("old-list@example.com");
        ProductInfoResult.ProductDninfo product = remote();
        // Two simulated remotes go in under INTENT_ARRAY; the did check at the end takes the row
        // at position 1 to be Remote B.
        ArrayList<BLDNADevice> found = new ArrayList<>();
        found.add(BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_REMOTE, "Remote A"));
        found.add(BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_REMOTE, "Remote B"));
        Intent intent = new Intent(DeviceAddTestSupport.app(), DeviceConfigDevListActivity.class);
        intent.putExtra("INTENT_ARRAY", found);
        intent.putExtra("INTENT_OBJECT", product);
        DeviceConfigDevListActivity screen = Robolectric.buildActivity(DeviceConfigDevListActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.dev_listView);
        // The list is measured and laid out at 1080 by 1920, and a row is then built straight from
        // its adapter; the click goes to that row's own add button rather than through the list's
        // item click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.btn_add).performClick();
        Intent next = waitStarted(3000);
        assertNotNull(next);
        assertEquals(AddModuleCommActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(found.get(1).getDid(), ((BLDNADevice) next.getParcelableExtra("INTENT_DEVICE")).getDid());
    }

    @Test
    public void apConfigurationSendsTheDeviceToTheNetworkChosen() throws Exception {
        DeviceAddTestSupport.start("old-ap@example.com");
        // The simulation is set to configure a switch, the pid looked for among the heard devices
        // at the end.
        BLLet.Controller.setConfigPid(ProductEndpoints.PID_SWITCH);
        // The phone is on the Wi-Fi the device opens.
        DeviceAddTestSupport.wifi(ConfigExecutor.BROADLINK_SSID + "_AB12");
        DeviceAPConfigActivity screen = Robolectric.buildActivity(DeviceAPConfigActivity.class).setup().get();
        // Half a second lets the screen load the networks it lists, so Home-WiFi can be tapped.
        DeviceAddTestSupport.idle(500);
        DeviceAddTestSupport.tapText(screen, "Home-WiFi");
        // Tapping a network opens a dialog, and the latest dialog shown is taken as the password
        // prompt.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's first EditText in depth-first order receives the password.
        editText(dialog.getWindow().getDecorView()).setText("home-secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceAddTestSupport.idle(800);
        // Success shows as a toast with the screen's configured-successfully string, and the
        // screen then closes.
        assertEquals(screen.getString(R.string.str_devices_configure_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The device that joined the network is heard on it, newly configured.
        boolean heard = false;
        for (BLDNADevice device : DeviceAddTestSupport.app().mBLDeviceManager.getLoaclWifiDeviceList()) {
            // heard is ORed over every local Wi-Fi device, so one newly configured switch is
            // enough; an empty list leaves it false.
            heard |= device.getPid().equals(ProductEndpoints.PID_SWITCH) && device.isNewconfig();
        }
        assertTrue(heard);
    }

    /**
     * Searches depth-first, parent before children, and returns the first EditText met, the view
     * itself included; null if the tree holds none.
     */
    private static EditText editText(View view) {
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
}
