/*
 * Checks the template-list screen of a gateway. A simulated hub, with its script downloaded from
 * the seeded product data, is inserted into the family's first room and then read back from the
 * device cache. The screen's grid must list the cloud's seven directories in rank order. A click
 * on the seventh cell must start the panel brand list with the type "1".
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.CloudCategoryInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * The template list of a gateway: every directory the cloud lists, in its ranks; a panel
 * category opens the panel brand list of that category.
 */
@RunWith(RobolectricTestRunner.class)
public class RmTemplateListTest {

    @Test
    public void listsCloudDirectoriesAndOpensPanelBrands() throws Exception {
        BLFamilyInfo family = start("templates@example.com");
        // The product data is seeded before the script download, and the test goes on only when
        // the download reports status 0.
        ProductEndpoints.seed();
        assertEquals(0, BLLet.Controller.downloadScript(ProductEndpoints.PID_HUB).getStatus());
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_HUB, "Hub");
        // The device is inserted first so that queryDeivceFromCache returns the BLDeviceInfo the
        // screen's intent needs.
        app().mBLDeviceManager.insterDevice(device, firstRoom(family).getRoomId(), family.getFamilyId());
        BLDeviceInfo hub = app().mBLDeviceManager.queryDeivceFromCache(device.getDid());

        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", hub);
        RMTemplateListActivity screen = open(RMTemplateListActivity.class, intent);
        settle(500);

        GridView grid = (GridView) view(screen, "often_listview");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((CloudCategoryInfo) grid.getAdapter().getItem(i)).getDirname());
        }
        // List equality checks both the count and the order, so a different ranking fails here
        // even when the same names appear.
        assertEquals(Arrays.asList("TV", "Air conditioner", "Set-top box", "Fan", "Lamp", "Custom",
                "Plugs and switches"), names);

        pause();
        // Position 6 is the seventh entry, "Plugs and switches", and the id argument is 6 too.
        grid.performItemClick(null, 6, 6);
        Intent next = nextStarted(screen);
        assertEquals(RmPanelBrandListActivity.class.getName(), next.getComponent().getClassName());
        // Here INTENT_TYPE is read as the String "1", not as an int.
        assertEquals("1", next.getStringExtra("INTENT_TYPE"));
    }
}
