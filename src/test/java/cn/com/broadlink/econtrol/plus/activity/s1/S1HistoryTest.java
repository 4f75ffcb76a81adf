/*
 * Checks the two history screens against sensor changes made on the simulated hub. Setup pairs a
 * door sensor with protect 2. The single-sensor screen must list both an open and a closed change.
 * The all-sensor screen, given the hub's sensor list, must list the door opening.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.S1A1Device;

/** The sensors' history, as the hub reports their changes to the cloud, and the alarm on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class S1HistoryTest {

    private BLDeviceInfo mHub;

    private S1SensorInfo mDoor;

    @Before
    public void setUp() throws Exception {
        S1A1TestSupport.start();
        mHub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
        mDoor = S1A1TestSupport.pair(mHub, S1A1TestSupport.DOOR_CODE, 2);
    }

    @Test
    public void singleSensorHistoryListsItsChanges() throws Exception {
        // With no arming set by this test, the trigger returns false.
        // listsTheSensorsAndClearsAnAlarm arms away first, and there the same call returns true.
        assertFalse(S1A1Device.triggerSensor(mHub.getDid(), (int) mDoor.getIndex(), 1));
        // Closing the door again gives the history its second change.
        S1A1Device.triggerSensor(mHub.getDid(), (int) mDoor.getIndex(), 0);
        Intent intent = new Intent(S1A1TestSupport.app(), S1SingleSensorHistoryActivity.class);
        intent.putExtra("INTENT_DEVICE", mHub);
        intent.putExtra("INTENT_OBJECT", mDoor);
        AppWalker walker = S1A1TestSupport.open(S1SingleSensorHistoryActivity.class, intent);
        // The screen's description is the failure message, so a miss shows what was on screen.
        assertTrue(walker.describe(), S1A1TestSupport.until(walker, 3000, () -> walker.find("Open") != null && walker.find("Closed") != null));
    }

    @Test
    public void allSensorHistoryListsTheAlarm() throws Exception {
        S1A1Device.triggerSensor(mHub.getDid(), (int) mDoor.getIndex(), 1);
        Intent intent = new Intent(S1A1TestSupport.app(), S1AllSensorHistoryActivity.class);
        intent.putExtra("INTENT_DEVICE", mHub);
        ArrayList<S1SensorInfo> sensors = S1A1TestSupport.sensors(mHub);
        intent.putExtra("INTENT_OBJECT", sensors);
        AppWalker walker = S1A1TestSupport.open(S1AllSensorHistoryActivity.class, intent);
        // The sensor name and the state are joined into one row text, as in "Door sensor open".
        assertTrue(walker.describe(), S1A1TestSupport.until(walker, 3000, () -> walker.find("Door sensor open") != null));
    }
}
