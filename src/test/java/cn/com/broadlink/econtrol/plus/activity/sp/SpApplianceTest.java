/*
 * Covers the appliance tied to a plug along two paths. The first changes it from a plug's
 * settings, which writes the new name and icon to the cloud's family record and to the local
 * module table. The second chooses it while joining a new plug, where the action list is cut down
 * to what that plug model supports. Both paths use an appliance wheel that fills after loading, so
 * each waits for the wheel to have children before touching it. SpTestSupport supplies the plug,
 * module and opened screen, plus its static sFamily and sLastDevice.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddModuleSpActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.wheel.WheelView;
import cn.com.broadlink.sdk.SpDevice;

/** The appliance a plug is joined to: chosen when the plug is added, edited from its settings. */
@RunWith(RobolectricTestRunner.class)
public class SpApplianceTest {

    @Before
    public void setUp() {
        // Runs before each test, ahead of the plug, module and open calls made through
        // SpTestSupport.
        SpTestSupport.start();
    }

    @Test
    public void applianceIsChangedFromThePlugSettings() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP2_PID, "Bedroom plug");
        BLModuleInfo module = SpTestSupport.module(plug, "Lamp");
        AppWalker walker = SpTestSupport.open(plug, module);

        // The settings entry is reached as the first child of the right container rather than by
        // id name or text.
        ViewGroup right = (ViewGroup) walker.current().findViewById(R.id.right_container_layout);
        // Runs 600 ms of pending main-looper work before the click.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        right.getChildAt(0).performClick();
        walker.settle(300);
        assertTrue(walker.current() instanceof SpMoreActivity);

        SpTestSupport.tap(walker, "module_layout");
        assertTrue(walker.current() instanceof SPApplianceEditActivity);
        // The wheel gets its items after the appliance list loads, hence the wait for children.
        WheelView wheel = (WheelView) walker.find("appliance_gallery");
        assertTrue(SpTestSupport.until(walker, 3000, () -> wheel.getChildCount() > 0));
        // Item 1 is the appliance the saved records are then checked against: Fan with the fan
        // icon.
        wheel.setCurrentItem(1);
        walker.settle(100);
        // The plug offers every action of the fan: switch, random, timer, delay, repeat, cycle.
        assertEquals(6, ((RecyclerView) walker.find("action_listview")).getAdapter().getItemCount());
        SpTestSupport.tap(walker, SpTestSupport.app().getString(R.string.str_common_save));

        // Saving returns to the settings screen. The first module of the family's cloud record and
        // the local row for this module id must then both carry the fan.
        assertTrue(SpTestSupport.until(walker, 3000, () -> walker.current() instanceof SpMoreActivity));
        JSONObject cloudModule = CloudState.<JSONObject>table("families").get(SpTestSupport.sFamily.getFamilyId())
                .getJSONArray("moduleinfo").getJSONObject(0);
        assertEquals("Fan", cloudModule.getString("name"));
        assertEquals("/appliance/fan.png", cloudModule.getString("icon"));
        BLModuleInfo saved = new BLModuleInfoDao(SpTestSupport.helper()).queryForId(module.getModuleId());
        assertEquals("/appliance/fan.png", saved.getIconPath());
    }

    @Test
    public void joiningKeepsOnlyTheActionsThePlugCanDo() throws Exception {
        // plug() leaves this device in SpTestSupport.sLastDevice, which the intent below carries.
        SpTestSupport.plug(SpDevice.SP_MINI_PID, "Mini plug");
        // Only the product's name is set; it goes in as INTENT_MODEL.
        ProductInfoResult.ProductDninfo product = new ProductInfoResult.ProductDninfo();
        product.setName("Smart plug mini");
        Intent intent = new Intent(SpTestSupport.app(), SPJoinUpActivity.class);
        intent.putExtra("INTENT_DEVICE", SpTestSupport.sLastDevice);
        intent.putExtra("INTENT_MODEL", product);
        AppWalker walker = new AppWalker().open(SPJoinUpActivity.class, intent);

        WheelView wheel = (WheelView) walker.find("appliance_gallery");
        assertTrue(SpTestSupport.until(walker, 3000, () -> wheel.getChildCount() > 0));
        // The mini plug has no random task: switch, timer, delay, repeat and cycle remain.
        assertEquals(5, ((RecyclerView) walker.find("action_listview")).getAdapter().getItemCount());

        // an appliance further down the wheel than it shows, as a finger swipes to it
        walker.pick("appliance_gallery", "Heater");
        // Next opens the module-adding screen, titled with the appliance picked on the wheel.
        SpTestSupport.tap(walker, SpTestSupport.app().getString(R.string.str_common_next));
        assertTrue(walker.current() instanceof AddModuleSpActivity);
        assertEquals("Heater", walker.current().getTitle().toString());
    }
}
