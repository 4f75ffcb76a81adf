/*
 * Checks the family authorization screens against the simulated cloud. setUp creates a family
 * holding one device, and tearDown calls stop. Each test opens a screen with the family id and
 * taps through AppWalker. It then waits with until for the cloud family's authgrants object to
 * appear and compares the grants stored under the device's id.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.authorize.AuthCenterActivity;
import cn.com.broadlink.econtrol.plus.activity.authorize.EditAuthDevicesActivity;
import cn.com.broadlink.econtrol.plus.activity.authorize.EditDeviceAuthoritiesActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/** Authorization centre (my families -> a family -> authorization centre): grant an authority to a device. */
@RunWith(RobolectricTestRunner.class)
public class AuthCenterTest {

    /**
     * The cloud keys a family's grants by this device id, so setUp and granted() must use the same
     * value.
     */
    private static final String DID = "00000000000000000000b4430d000001";

    /**
     * Set afresh by setUp for each test. Its family id is how both the screens and the cloud
     * lookups find the family.
     */
    private BLFamilyInfo mFamily;

    /** A family holding one device, as the app loads it from the cloud. */
    @Before
    public void setUp() {
        start("13800000001");
        mFamily = family("Home");
        device(mFamily, DID, "Desk plug");
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Reads authgrants[DID] from the cloud copy of the family. Called before authgrants exists it
     * would throw, so every test waits for that object first.
     */
    private JSONArray granted() {
        return cloudFamily(mFamily.getFamilyId()).getJSONObject("authgrants").getJSONArray(DID);
    }

    @Test
    public void authorityIsGrantedToTheChosenDevice() {
        Intent intent = new Intent(app(), AuthCenterActivity.class);
        intent.putExtra("INTENT_FAMILY_ID", mFamily.getFamilyId());
        AppWalker walker = new AppWalker().open(AuthCenterActivity.class, intent);
        // until holds the test until the service list has loaded.
        until(walker, () -> walker.find("Google Assistant") != null);
        assertNotNull(walker.describe(), walker.find("Google Assistant"));

        walker.tap("Amazon Alexa");
        until(walker, () -> walker.find("device_name_tv") != null);
        assertTrue(walker.describe(), walker.current() instanceof EditAuthDevicesActivity);
        // Tapping the device row selects it, and save sends the grant.
        walker.tap("device_name_tv").tap(string(R.string.str_common_save));
        until(walker, () -> cloudFamily(mFamily.getFamilyId()).getJSONObject("authgrants") != null);

        // Choosing one service for one device must store exactly one grant string.
        assertEquals(Collections.singletonList("voice_alexa"), granted());
    }

    /** Authorized devices tab -> a device: the authorities it holds, edited. */
    @Test
    public void deviceAuthoritiesAreEdited() throws Exception {
        BLModuleInfo module = new BLModuleInfo();
        module.setDid(DID);
        module.setName("Desk plug");
        Intent intent = new Intent(app(), EditDeviceAuthoritiesActivity.class);
        intent.putExtra("INTENT_FAMILY_ID", mFamily.getFamilyId());
        intent.putExtra("INTENT_MODULE", module);
        AppWalker walker = new AppWalker().open(EditDeviceAuthoritiesActivity.class, intent);
        until(walker, () -> walker.find("IFTTT") != null);

        // Two services are toggled on before saving, and the grants are compared as sets because
        // the test fixes no order for them.
        walker.tap("IFTTT").tap("Google Assistant").tap(string(R.string.str_common_save));
        until(walker, () -> cloudFamily(mFamily.getFamilyId()).getJSONObject("authgrants") != null);
        assertEquals(new HashSet<Object>(Arrays.asList("voice_google", "ifttt")), new HashSet<Object>(granted()));
    }
}
