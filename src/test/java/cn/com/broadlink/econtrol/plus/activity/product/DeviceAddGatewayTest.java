/*
 * Tests cover adding sub-devices through a gateway. A simulated hub in the family opens the
 * gateway's category list, which must show only products the hub supports. The wizard then passes
 * the hub to the select screen, whose scan brings in one door sensor, and the SDK's sub-device
 * list for the hub is checked. Two shorter tests check the page shown when no gateway exists and
 * the remote required for a TV.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddSubDevModuleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Sub-devices through a gateway: the gateway's sub-products, the wizard, the gateway put in scan
 * mode, the sub-device it hears added to it; and the page for a sub-device with no gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddGatewayTest {

    /** Waits for the categories or products, which come from a background load (at most 10 s). */
    private static void shown(AppWalker walker, String name) {
        // Up to 50 tries of 200 ms each gives about 10 s; the loop returns quietly when the name
        // never shows, and the caller's assertion reports it.
        for (int i = 0; i < 50 && walker.find(name) == null; i++) {
            walker.settle(200);
        }
    }

    @Test
    public void aSubDeviceTheGatewayHearsIsAddedToIt() throws Exception {
        BLFamilyInfo family = DeviceAddTestSupport.start("add-sub@example.com");
        DeviceAddTestSupport.wifi("Home-WiFi");
        BLDNADevice hub = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_HUB, "Hub");
        DeviceAddTestSupport.addToFamily(hub);
        // The list screen takes the app's cached BLDeviceInfo for the hub, not the SDK object.
        BLDeviceInfo hubInfo = DeviceAddTestSupport.app().mBLDeviceManager.queryDeivceFromCache(hub.getDid());

        Intent intent = new Intent(DeviceAddTestSupport.app(), GatewaySubProductCategoryListActivity.class);
        intent.putExtra("INTENT_DEVICE", hubInfo);
        AppWalker walker = new AppWalker().grantAll().open(GatewaySubProductCategoryListActivity.class, intent);
        shown(walker, "Security");
        // Only what speaks the hub's protocol: the sensors, not the plugs or remotes.
        assertTrue(walker.find("Remotes") == null);
        walker.tap("Security");
        shown(walker, "Door sensor");
        assertTrue(walker.find("Smart plug") == null);
        walker.tap("Door sensor");
        DeviceAddTestSupport.waitFor(walker, ConfigStepActivity.class, 3000);
        // After the wizard settles, its next button is clicked to move past the first step.
        walker.settle(500).find("config_next").performClick();
        DeviceAddTestSupport.idle(300);

        // The gateway chosen before is used at once: its scan for the door sensor brings one in range.
        Intent select = DeviceAddTestSupport.nextStarted();
        assertEquals(AddDeviceSelectActivity.class.getName(), select.getComponent().getClassName());
        // Building the select screen starts the hub's scan; the loop below polls the next started
        // intent in 250 ms steps for up to 10 s.
        Robolectric.buildActivity(AddDeviceSelectActivity.class, select).setup();
        Intent next = null;
        for (int i = 0; i < 40 && next == null; i++) {
            DeviceAddTestSupport.idle(250);
            next = DeviceAddTestSupport.nextStarted();
        }
        assertNotNull(next);
        assertEquals(AddSubDevModuleActivity.class.getName(), next.getComponent().getClassName());
        // The added sub-devices arrive as a Serializable list, which must hold only the door
        // sensor.
        List<BLDNADevice> added = (List<BLDNADevice>) next.getSerializableExtra("INTENT_ARRAY");
        assertEquals(1, added.size());
        assertEquals(ProductEndpoints.PID_DOOR_SENSOR, added.get(0).getPid());
        // Querying the hub's sub-devices from index 0, five at most, must report a total of 1.
        assertEquals(1, BLLet.Controller.devSubDevListQuery(hub.getDid(), 0, 5).getData().getTotal());
    }

    @Test
    public void withoutAGatewayTheUserIsSentToAddOne() throws Exception {
        DeviceAddTestSupport.start("add-nogw@example.com");
        ProductInfoResult.ProductDninfo door = BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_DOOR_SENSOR).getProductinfo();
        Intent intent = new Intent(DeviceAddTestSupport.app(), NoGatewayActivity.class);
        intent.putExtra("INTENT_OBJECT", door);
        // Only the door sensor product is passed, so the page must name it; btn_add then leads to
        // the product categories so a gateway can be added first.
        AppWalker walker = new AppWalker().open(NoGatewayActivity.class, intent);
        assertNotNull(walker.find("Door sensor"));
        walker.tap("btn_add");
        assertTrue(walker.describe(), walker.current() instanceof ProductCategoryListActivity);
    }

    @Test
    public void aTvFromTheRemotesCategoryAsksForTheRm() throws Exception {
        DeviceAddTestSupport.start("add-tv@example.com");
        BLDNADevice rm = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_REMOTE, "Remote");
        DeviceAddTestSupport.addToFamily(rm);
        AppWalker walker = new AppWalker().grantAll().open(ProductCategoryListActivity.class,
                new Intent(DeviceAddTestSupport.app(), ProductCategoryListActivity.class)).settle(300);
        // TV is tapped inside the Remotes category, with a simulated remote already in the family.
        walker.tap("Remotes").settle(300).tap("TV");
        DeviceAddTestSupport.waitFor(walker, AddDeviceSelectActivity.class, 3000);
        // The remote's name comes from a background load, so the loop polls for up to 30 steps of
        // 250 ms before the assertion.
        for (int i = 0; i < 30 && walker.find("Universal remote") == null; i++) {
            walker.settle(250);
        }
        assertNotNull(walker.describe(), walker.find("Universal remote"));
    }
}
