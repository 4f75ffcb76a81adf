package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import android.widget.ListView;
import cn.com.broadlink.econtrol.plus.R;
import static org.robolectric.Shadows.shadowOf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Device groups and the appliance each stands for: a switch's group is set to a fan when the
 * switch is added, and the group list of a device opens the appliance choice of the group tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddApplianceTest {

    @Test
    public void theSwitchIsAddedAsTheApplianceChosen() throws Exception {
        BLFamilyInfo family = DeviceAddTestSupport.start("add-appl@example.com");
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_SWITCH, "Switch");
        assertTrue(DeviceAddTestSupport.app().mBLSDKUtils.downLoadDevUiScriptSync(ProductEndpoints.PID_SWITCH));
        Intent intent = new Intent(DeviceAddTestSupport.app(), AddModuleCommActivity.class);
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_MODEL", BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_SWITCH).getProductinfo());
        AddModuleCommActivity add = Robolectric.buildActivity(AddModuleCommActivity.class, intent).setup().get();
        add.findViewById(R.id.select_loadinfo_layout).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(DevApplianceSelectActivity.class.getName(), forResult.intent.getComponent().getClassName());

        // The appliances the cloud offers; the fan is chosen, its name taken.
        DevApplianceSelectActivity select = Robolectric.buildActivity(DevApplianceSelectActivity.class, forResult.intent).setup().get();
        DeviceAddTestSupport.idle(800);
        DeviceAddTestSupport.tapText(select, "Fan");
        select.findViewById(R.id.done_btn).performClick();
        assertTrue(select.isFinishing());
        shadowOf(add).receiveResult(forResult.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        add.findViewById(R.id.done_btn).performClick();
        DeviceAddTestSupport.idle(1500);

        List<BLModuleInfo> modules = DeviceAddTestSupport.modules(family);
        assertEquals(1, modules.size());
        assertEquals("Fan", modules.get(0).getName());
        assertTrue(modules.get(0).getExtend(), modules.get(0).getExtend().contains("\"fan\""));
    }

    @Test
    public void aGroupTappedOpensItsApplianceChoice() throws Exception {
        DeviceAddTestSupport.start("add-groups@example.com");
        List<BLDevParamsGroupInfo> groups = new ArrayList<>();
        for (String name : new String[] {"Left", "Right"}) {
            BLDevParamsGroupInfo group = new BLDevParamsGroupInfo();
            group.setName(name);
            group.setParams(Collections.singletonList("pwr_" + name.toLowerCase()));
            groups.add(group);
        }
        Intent intent = new Intent(DeviceAddTestSupport.app(), DevGroupsActivity.class);
        intent.putExtra("INTENT_ARRAY", (Serializable) groups);
        BLDNADevice device = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_SWITCH, "Switch");
        BLDeviceInfo info = new BLDeviceInfo();
        info.setDid(device.getDid());
        info.setPid(device.getPid());
        intent.putExtra("INTENT_DEVICE", info);
        AppWalker walker = new AppWalker().open(DevGroupsActivity.class, intent);
        ListView list = (ListView) walker.find("dev_group_listview");
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(1), 1, 0);
        walker.settle(300);
        assertTrue(walker.describe(), walker.current() instanceof DevApplianceSelectActivity);
        BLInstantiationDevGroupInfo chosen = walker.current().getIntent().getParcelableExtra("INTENT_DATA");
        assertEquals("Right", chosen.getName());
        assertEquals(1, walker.current().getIntent().getIntExtra("INTENT_INDEX", -1));
    }
}
