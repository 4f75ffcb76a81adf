/*
 * Checks how bar codes become sensor ids. One 16-character code splits into vendor, product and
 * device ids, malformed codes give null, and a scanned text holding several codes splits into each
 * of them.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.http.data.S1GetSensorParam;

/** The bar code rule the sensor screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class S1A1ProtocolTest {

    @Test
    public void barCodesGiveTheSensorIds() {
        // Lower-case letters are read as well, and product 0x31 and device 0xa1 come out as 49 and
        // 161.
        S1GetSensorParam door = S1SensorUnit.splitBarcodeInfo("bl010131000000a1");
        assertEquals(1, door.getVendorID());
        assertEquals(49, door.getProductID());
        assertEquals(161, door.getDeviceID());
        // Fourteen characters, two short of sixteen, gives null.
        assertNull(S1SensorUnit.splitBarcodeInfo("BL0101310000A1"));
        assertNull(S1SensorUnit.splitBarcodeInfo("XX0101310000ZZA1"));
        // The junk between the two codes is skipped, so both codes are found.
        assertEquals(2, S1SensorUnit.splitQrcodeInfo(S1A1TestSupport.DOOR_CODE + "-junk-" + S1A1TestSupport.MOTION_CODE).size());
    }
}
