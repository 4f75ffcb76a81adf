/*
 * Tests open the per-brand product list with a brand in category 3, its name and a hub from the
 * family, then read what AppWalker finds on screen. One test checks the listing, the search filter
 * and the intent started by tapping a product. The other replaces the cloud's product_list route
 * with an error answer to show that a second brand does not reuse the first brand's products, and
 * it restores the routes afterwards.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.AccountEndpoints;
import cloud.CloudServer;
import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.activity.rm.RmProductDetialActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * A brand's products for a gateway: the gateway's sub-products only,
 * searched by name or model, a product opening its page with the gateway to add it to.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddBrandTest {

    /**
     * Adds a simulated hub to the current family and returns the app's cached record for it, so an
     * account must already be started.
     */
    private static BLDeviceInfo hub() throws Exception {
        BLDNADevice hub = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_HUB, "Hub");
        DeviceAddTestSupport.addToFamily(hub);
        return DeviceAddTestSupport.app().mBLDeviceManager.queryDeivceFromCache(hub.getDid());
    }

    @Test
    public void aBrandsProductsAreListedSearchedAndOpened() throws Exception {
        DeviceAddTestSupport.start("add-brand@example.com");
        BLDeviceInfo hub = hub();
        RmPanelBrandInfo brand = new RmPanelBrandInfo();
        brand.setCategoryId("3");
        brand.setName("Home");
        Intent intent = new Intent(DeviceAddTestSupport.app(), ProductListByBrandActivity.class);
        intent.putExtra("INTENT_OBJECT", brand);
        intent.putExtra("INTENT_NAME", "Home");
        intent.putExtra("INTENT_DEVICE", hub);
        AppWalker walker = new AppWalker().open(ProductListByBrandActivity.class, intent);
        walker.settle(500);
        assertNotNull(walker.find("Door sensor"));
        assertNotNull(walker.find("Motion sensor"));
        // The hub's own product must not be listed, only products that can sit under it.
        assertNull(walker.find("Security hub"));

        // Typing PIR keeps Motion sensor and drops Door sensor, so the filter matches more than
        // the shown name.
        walker.type("search_edit", "PIR");
        assertNull(walker.find("Door sensor"));
        assertNotNull(walker.find("Motion sensor"));
        DeviceAddTestSupport.tapText(walker.current(), "Motion sensor");
        DeviceAddTestSupport.idle(800);
        // The product's page opens with the gateway to add it to.
        Intent next = DeviceAddTestSupport.nextStarted();
        assertEquals(RmProductDetialActivity.class.getName(), next.getComponent().getClassName());
        // The product arrives as a Serializable ProductDninfo, and its pid must be the motion
        // sensor's.
        ProductInfoResult.ProductDninfo product = (ProductInfoResult.ProductDninfo) next.getSerializableExtra("INTENT_OBJECT");
        assertEquals(ProductEndpoints.PID_MOTION_SENSOR, product.getPid());
        // INTENT_ARRAY carries the gateways to add to, and its first entry must be the hub passed
        // in.
        List<BLDeviceInfo> gateways = (List<BLDeviceInfo>) next.getSerializableExtra("INTENT_ARRAY");
        assertEquals(hub.getDid(), gateways.get(0).getDid());
    }

    @Test
    public void anotherBrandShowsNoneOfTheFirstBrandsProducts() throws Exception {
        DeviceAddTestSupport.start("add-brand-two@example.com");
        BLDeviceInfo hub = hub();
        AppWalker walker = new AppWalker().open(ProductListByBrandActivity.class, brandProducts(hub, "Home"));
        walker.settle(500);
        assertNotNull(walker.find("Door sensor"));

        // The next brand's query gets no answer, so only what is kept for that brand can show.
        CloudServer.route("/appmanage/product_list", request -> AccountEndpoints.result(-1, "busy"));
        try {
            walker.open(ProductListByBrandActivity.class, brandProducts(hub, "Acme"));
            walker.settle(500);
            assertNull(walker.find("Door sensor"));
        } finally {
            // Inside finally, register() puts the normal product routes back even when an
            // assertion fails, so later tests still get answers.
            ProductEndpoints.register();
        }
    }

    /**
     * Builds the same brand intent as the first test, for any brand name, with the hub as the
     * device.
     */
    private static Intent brandProducts(BLDeviceInfo hub, String name) {
        RmPanelBrandInfo brand = new RmPanelBrandInfo();
        brand.setCategoryId("3");
        brand.setName(name);
        Intent intent = new Intent(DeviceAddTestSupport.app(), ProductListByBrandActivity.class);
        intent.putExtra("INTENT_OBJECT", brand);
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_DEVICE", hub);
        return intent;
    }
}
