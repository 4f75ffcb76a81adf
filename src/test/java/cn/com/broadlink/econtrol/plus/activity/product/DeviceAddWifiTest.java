package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.activity.rm.RmModuleListActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;

/**
 * Adding a Wi-Fi device from the product categories: category, product, the wizard's cards (tips,
 * Wi-Fi and password, configuring), the device the stand-in brings up, its name and room.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddWifiTest {

    /**
     * The phone on Home-WiFi, a universal remote chosen, configured onto the network ssid (null: the
     * name the card fills in itself, only the password typed).
     */
    private static AppWalker configureOn(String ssid) {
        AppWalker walker = new AppWalker().grantAll().wifi("Home-WiFi");
        walker.open(ProductCategoryListActivity.class, new Intent(DeviceAddTestSupport.app(), ProductCategoryListActivity.class));
        walker.settle(300).tap("Remotes").settle(300).tap("Universal remote");
        DeviceAddTestSupport.waitFor(walker, ConfigStepActivity.class, 3000);
        // Tips, then the Wi-Fi card with the phone's network filled in, then configuring.
        walker.settle(500).tap("config_next").settle(500);
        if (ssid != null) {
            walker.type("edit_ssid_str", ssid);
        }
        walker.type("password_view", "wifi1234").tap("config_next");
        return walker;
    }

    @Test
    public void wifiConfigurationAddsTheDeviceAndItsModule() throws Exception {
        BLFamilyInfo family = DeviceAddTestSupport.start("add-wifi@example.com");
        AppWalker walker = configureOn(null);
        DeviceAddTestSupport.waitFor(walker, AddModuleCommActivity.class, 15000);

        walker.type("name_input", "Den remote").tap("Bedroom");
        walker.find("done_btn").performClick();
        DeviceAddTestSupport.idle(1500);
        // The new device's own screen opens next.
        assertEquals(RmModuleListActivity.class.getName(), DeviceAddTestSupport.nextStarted().getComponent().getClassName());
        List<BLModuleInfo> modules = DeviceAddTestSupport.modules(family);
        assertEquals(1, modules.size());
        assertEquals("Den remote", modules.get(0).getName());
        assertEquals("Bedroom", new BLRoomInfoDao(DeviceAddTestSupport.helper()).queryForId(modules.get(0).getRoomId()).getName());
        BLDeviceInfo device = DeviceAddTestSupport.app().mBLDeviceManager.queryDeivceFromCache(modules.get(0).getDid());
        assertEquals(ProductEndpoints.PID_REMOTE, device.getPid());
        // The device the configuration brought up is in the SDK's list and online.
        assertEquals(1, BLLet.Controller.queryDeviceState(device.getDid()));
    }

    @Test
    public void aNetworkThatIsNotThereEndsOnTheFailedPage() throws Exception {
        DeviceAddTestSupport.start("add-wrong@example.com");
        AppWalker walker = configureOn("Garage");
        DeviceAddTestSupport.waitFor(walker, ConfigErrorActivity.class, 240000);
    }
}
