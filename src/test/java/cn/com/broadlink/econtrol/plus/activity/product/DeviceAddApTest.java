package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * AP configuration of a product that opens its own Wi-Fi: the wizard's AP page sends the user to
 * the Wi-Fi settings, the phone joins the device's Wi-Fi, the home Wi-Fi is chosen from what the
 * device sees and its password typed, the device joins it and is found once the phone is back
 * on the home Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddApTest {

    @Test
    public void apConfigurationBringsTheDeviceOntoTheHomeWifi() throws Exception {
        DeviceAddTestSupport.start("add-ap@example.com");
        DeviceAddTestSupport.wifi("Home-WiFi");
        ProductInfoResult.ProductDninfo product = BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_SWITCH).getProductinfo();
        assertTrue(DeviceAddTestSupport.app().mBLSDKUtils.downLoadDevUiScriptSync(product.getPid()));

        Intent start = new Intent(DeviceAddTestSupport.app(), ConfigStepActivity.class);
        start.putExtra("INTENT_OBJECT", product);
        ActivityController<ConfigStepActivity> step = Robolectric.buildActivity(ConfigStepActivity.class, start).setup();
        DeviceAddTestSupport.idle(500);
        step.get().findViewById(R.id.config_next).performClick();

        // The AP page: its button opens the Wi-Fi settings.
        ActivityController<ConfigInfosActivity> infos = open(ConfigInfosActivity.class);
        infos.get().findViewById(R.id.info_next).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, DeviceAddTestSupport.nextStarted().getAction());
        DeviceAddTestSupport.wifi("Switch-Prov_5A01");
        infos.pause().resume();

        // The networks the device sees; the home Wi-Fi is locked, so its password is asked for.
        ActivityController<ConfigWifiActivity> wifi = open(ConfigWifiActivity.class);
        DeviceAddTestSupport.idle(500);
        ListView list = (ListView) wifi.get().findViewById(R.id.wifi_listview);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        ActivityController<WifiPassWordActivity> password = open(WifiPassWordActivity.class);
        ((BLPasswordEditView) password.get().findViewById(R.id.pwd_edit)).getEtPwd().setText("home-secret");
        password.get().findViewById(R.id.next_tv).performClick();
        Intent back = DeviceAddTestSupport.nextStarted();
        assertEquals(ConfigStepActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Home-WiFi", back.getStringExtra("INTENT_NAME"));

        // The wizard (single task) takes the choice and configures through the device's Wi-Fi.
        step.newIntent(back);
        DeviceAddTestSupport.idle(1500);
        // The phone is back on the home Wi-Fi: the device is looked for there.
        DeviceAddTestSupport.wifi("Home-WiFi");
        DeviceAddTestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent next = null;
        for (int i = 0; i < 40 && next == null; i++) {
            DeviceAddTestSupport.idle(250);
            next = DeviceAddTestSupport.nextStarted();
        }
        assertNotNull(next);
        assertEquals(AddModuleCommActivity.class.getName(), next.getComponent().getClassName());
        BLDNADevice device = next.getParcelableExtra("INTENT_DEVICE");
        assertEquals(ProductEndpoints.PID_SWITCH, device.getPid());
    }

    @Test
    public void theCardsFillTheScreenAndComeBack() throws Exception {
        DeviceAddTestSupport.start("add-ap-fill@example.com");
        Intent start = new Intent(DeviceAddTestSupport.app(), ConfigStepActivity.class);
        start.putExtra("INTENT_OBJECT", BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_SWITCH).getProductinfo());
        ConfigStepActivity step = Robolectric.buildActivity(ConfigStepActivity.class, start).setup().get();
        DeviceAddTestSupport.idle(500);

        // The AP card's fill mode shows the current card alone; the common mode shows them all again.
        step.mCardLayout.setViewFillParent(true, R.color.white);
        DeviceAddTestSupport.idle(100);
        assertEquals(View.INVISIBLE, step.findViewById(R.id.config_edit).getVisibility());
        step.mCardLayout.setViewFillParent(false, R.color.bl_layout_background);
        DeviceAddTestSupport.idle(100);
        assertEquals(View.VISIBLE, step.findViewById(R.id.config_edit).getVisibility());
    }

    @Test
    public void aTappedCardScrollsToTheFrontWhenCardsTakeClicks() throws Exception {
        DeviceAddTestSupport.start("add-ap-click@example.com");
        Intent start = new Intent(DeviceAddTestSupport.app(), ConfigStepActivity.class);
        start.putExtra("INTENT_OBJECT", BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_SWITCH).getProductinfo());
        ActivityController<ConfigStepActivity> controller = Robolectric.buildActivity(ConfigStepActivity.class, start).create();
        controller.get().mCardLayout.setCanClickViewScroll(true);
        ConfigStepActivity step = controller.start().postCreate(null).resume().visible().get();
        DeviceAddTestSupport.idle(500);

        step.findViewById(R.id.config_edit).performClick();
        assertEquals(1, step.mCardLayout.getCurPosition());
    }

    private static <T extends android.app.Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = DeviceAddTestSupport.nextStarted();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
