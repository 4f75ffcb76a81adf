package cn.com.broadlink.econtrol.plus.activity.s1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTTResult;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1GetSensorParam;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.S1A1Device;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

/** The rules the screens rest on: the frames, the bar code, when the hub alarms, and its limits. */
@RunWith(RobolectricTestRunner.class)
public class S1A1ProtocolTest {

    private final BLNetWorkDataParser mParser = BLNetWorkDataParser.getInstace();

    private BLDeviceInfo mHub;

    @Before
    public void setUp() {
        S1A1TestSupport.start();
        mHub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
    }

    private BLPassthroughResult send(BLDeviceInfo device, byte[] frame) {
        return BLLet.Controller.dnaPassthrough(device.getDid(), null, frame);
    }

    @Test
    public void barCodesGiveTheSensorIds() {
        S1GetSensorParam door = S1SensorUnit.splitBarcodeInfo("bl010131000000a1");
        assertEquals(1, door.getVendorID());
        assertEquals(49, door.getProductID());
        assertEquals(161, door.getDeviceID());
        assertNull(S1SensorUnit.splitBarcodeInfo("BL0101310000A1"));
        assertNull(S1SensorUnit.splitBarcodeInfo("XX0101310000ZZA1"));
        assertEquals(2, S1SensorUnit.splitQrcodeInfo(S1A1TestSupport.DOOR_CODE + "-junk-" + S1A1TestSupport.MOTION_CODE).size());
    }

    @Test
    public void sensorsKeepTheirSubSensorsAndCutFramesAreRefused() throws Exception {
        S1SensorInfo door = S1A1TestSupport.pair(mHub, S1A1TestSupport.DOOR_CODE, 3);
        assertEquals(1, door.getIndex());
        assertEquals(3, door.getProtect());
        assertEquals(2, door.getSub().size());
        assertEquals(1, door.getSub().get(0).getMaster());
        assertEquals("Door sensor", new String(door.getName(), "utf-8"));
        byte[] list = send(mHub, mParser.s1GetSensorList()).getData();
        assertNull(mParser.s1ParseSensorList(Arrays.copyOf(list, list.length - 1)));
        assertNull(mParser.s1ParseSensorList(mParser.s1GetSystemConfig()));
    }

    @Test
    public void hubAlarmsOnlyForGuardedSensorsInTheArmingTheyGuard() throws Exception {
        int door = (int) S1A1TestSupport.pair(mHub, S1A1TestSupport.DOOR_CODE, 2).getIndex();
        int smoke = (int) S1A1TestSupport.pair(mHub, "BL010151000000C3", 0).getIndex();
        assertFalse(S1A1Device.triggerSensor(mHub.getDid(), door, 1));
        assertTrue(S1A1Device.triggerSensor(mHub.getDid(), smoke, 1));
        int[] config = new int[BLNetWorkDataParser.CONFIG_SIZE];
        config[0] = 1;
        send(mHub, mParser.s1SetSystemConfig(config));
        assertFalse(S1A1Device.triggerSensor(mHub.getDid(), door, 1));
        config[0] = 2;
        send(mHub, mParser.s1SetSystemConfig(config));
        assertFalse(S1A1Device.triggerSensor(mHub.getDid(), door, 0));
        assertTrue(S1A1Device.triggerSensor(mHub.getDid(), door, 1));
        assertEquals(2, mParser.s1ParseGetSensorAlarmState(send(mHub, mParser.s1GetSensorAlarmState()).getData()).getStatusList().size());
        assertTrue(send(mHub, mParser.s1EliminateSystemAlarm()).succeed());
        assertEquals(0, mParser.s1ParseGetSensorAlarmState(send(mHub, mParser.s1GetSensorAlarmState()).getData()).getStatusList().get(0).getStatus());
    }

    @Test
    public void hubRefusesUnknownSlotsAndRulesTheCloudDoesNotKeep() throws Exception {
        assertFalse(send(mHub, mParser.s1EditSensorName(5, "x".getBytes())).succeed());
        assertFalse(send(mHub, mParser.s1DeleteOldSensor(5)).succeed());
        assertFalse(send(mHub, mParser.s1SetSensorProtect(5, 1)).succeed());
        assertFalse(send(mHub, mParser.s1DeleteIfttt(0)).succeed());
        String url = cn.com.broadlink.econtrol.plus.http.data.s1.S1ApiUrls.S1_FIR_GET_IFTTT_INFO();
        byte[] added = send(mHub, mParser.s1AddIfttt(new byte[16], url.getBytes("utf-8"))).getData();
        int slot = mParser.s1ParseAddIftttResult(added);
        assertEquals(2, mParser.s1ParseAddIftttStatus(send(mHub, mParser.s1QueryAddIftttStatus(slot)).getData()));
        assertTrue(mParser.s1ParseIftttList(send(mHub, mParser.s1GetIfttt()).getData()).isEmpty());
        assertFalse(send(mHub, mParser.s1UpdateIfttt(3, new byte[16], url.getBytes("utf-8"))).succeed());
    }

    @Test
    public void airSensorKeepsRulesAsWrittenUpToEight() {
        BLDeviceInfo a1 = S1A1TestSupport.device(S1A1TestSupport.A1_PID, "Air");
        A1IFTTT rule = new A1IFTTT();
        rule.eairSensorType = 0;
        rule.eairTrigger = 1;
        rule.eairSensorValueInteger = -5;
        rule.timeEnable = 1;
        rule.mStartEairTimeInfo.hour = 22;
        rule.mStartEairTimeInfo.weeks = new int[] {1, 0, 1, 0, 0, 0, 1};
        rule.mac = "b4430d112233";
        rule.data = new byte[] {1, 2, 3};
        rule.itemName = "Heater on".getBytes();
        A1IFTTTResult result = null;
        for (int i = 0; i < 8; i++) {
            result = mParser.parseIFTTTList(send(a1, mParser.setIFTTTbytes(rule)).getData());
        }
        assertEquals(8, result.iftttList.size());
        A1IFTTT kept = result.iftttList.get(7);
        assertEquals(7, kept.index);
        assertEquals(-5, kept.eairSensorValueInteger);
        assertEquals(22, kept.mStartEairTimeInfo.hour);
        assertArrayEquals(new int[] {1, 0, 1, 0, 0, 0, 1}, kept.mStartEairTimeInfo.weeks);
        assertEquals("b4430d112233", kept.mac);
        assertArrayEquals(new byte[] {1, 2, 3}, kept.data);
        assertEquals("Heater on", new String(kept.itemName));
        assertFalse(send(a1, mParser.setIFTTTbytes(rule)).succeed());
        assertEquals(7, mParser.parseIFTTTList(send(a1, mParser.deleteIFTTT(3)).getData()).iftttList.size());
    }
}
