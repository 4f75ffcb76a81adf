/*
 * Runs the app's device-control and gateway helpers against the SDK's simulated devices, without
 * the app's own Application class. One test sets pwr to 1, checks it is stored on the device, and
 * reads it back. The other puts a hub into add mode, adds the seven sub-devices it hears, and
 * checks the paged lists before and after, plus the result for an unknown id.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLGetwayAddSubDevPresenter;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Device control and gateway sub-devices through the app's own helpers, on the SDK's device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceControlSdkTest {

    /**
     * The product id used for the plug and for every sub-device.
     */
    private static final String SP_PID = "00000000000000000000000011270000";

    @Before
    public void setUp() {
        // Clears the simulation so devices from an earlier test do not carry over.
        BLLet.Controller.resetSimulation();
    }

    @Test
    public void powerSetThroughAppIsStoredOnDeviceAndReadBack() {
        BLDNADevice plug = BLLet.Controller.addSimulatedDevice(SP_PID, "Plug");
        // Registered with the controller as well as created, before it is controlled.
        BLLet.Controller.addDevice(plug);

        BLStdControlResult set = BLLetWrapperUtil.dnaCtrl(plug.getPid(), plug.getDid(), null, BLDevCtrDataUtils.pwrSet(1));
        assertTrue(set.succeed());
        // The simulation stores the set value as a one-element list.
        assertEquals(Collections.<Object>singletonList(1), BLLet.Controller.simulatedValues(plug.getDid(), "pwr"));

        BLStdControlResult get = BLLetWrapperUtil.dnaCtrl(plug.getPid(), plug.getDid(), null, BLDevCtrDataUtils.getDevStatus("pwr"));
        // Read back through a separate status query and parsed with pwrParse, not taken from the
        // set result.
        assertEquals(1, BLDevCtrDataUtils.pwrParse(get.getData()));
    }

    @Test
    public void gatewayAddsHeardSubDevicesAndPagesItsList() {
        BLDNADevice gateway = BLLet.Controller.addSimulatedDevice("0000000000000000000000003a270000", "Hub");
        for (int i = 0; i < 7; i++) {
            BLLet.Controller.addSimulatedSubDevice(gateway.getDid(), SP_PID, "Sensor " + i);
        }
        BLGetwayAddSubDevPresenter presenter = new BLGetwayAddSubDevPresenter(RuntimeEnvironment.getApplication());
        // Add mode is entered first; the new-device queries below rely on the gateway being in it.
        assertTrue(presenter.intoAddSubDev(gateway.getDid(), null).succeed());

        BLSubDevListResult heard = presenter.queryNewSubDevList(gateway.getDid());
        // All seven sub-devices are heard.
        assertEquals(7, heard.getData().getList().size());
        for (BLDNADevice sub : heard.getData().getList()) {
            BLBaseResult added = presenter.addSubDevToGetway(gateway.getDid(), sub);
            assertTrue(added.succeed());
        }

        // All seven now appear among the gateway's sub-devices.
        assertEquals(7, presenter.querySubDevList(gateway.getDid()).getData().getList().size());
        // Once added, none is counted as new any more.
        assertEquals(0, presenter.queryNewSubDevList(gateway.getDid()).getData().getTotal());
        // For an unknown id the list query gives null data, not an empty list.
        assertNull(presenter.querySubDevList("00000000000000000000000000000000").getData());
    }
}
