/*
 * Parses a product profile from JSON and checks what BLDevSrvConstans and the profile's getters
 * derive from it: device kind, protocol, limits and interfaces. A second test stores one cloud
 * category row and resolves module names, both from that row and from ids that map to string
 * resources.
 */
package cn.com.broadlink.econtrol.plus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.CloudCategoryInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.CloudCategoryInfo;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A product profile read from its JSON, and the device kinds and module names taken from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DevProfileTest {

    /**
     * One sub-unit, 00, with interfaces irda and envtemp in that order, and a single limit rmtimer
     * of [16].
     */
    private static final String RM_PROFILE = "{\"srvs\":[\"2.1.2\"],\"issubdev\":0,\"wificonfigtype\":4,"
            + "\"limits\":{\"rmtimer\":[16]},\"protocol\":[\"15\"],"
            + "\"suids\":[{\"suid\":\"00\",\"intfs\":{\"irda\":[{\"idx\":1,\"ifttt\":0,\"act\":2}],"
            + "\"envtemp\":[{\"idx\":1,\"ifttt\":1,\"act\":1,\"in\":[-100,1000,1]}]}}]}";

    @Test
    public void profileJsonGivesKindProtocolLimitsAndInterfaces() {
        BLDevProfileInfo profile = JSON.parseObject(RM_PROFILE, BLDevProfileInfo.class);

        assertTrue(BLDevSrvConstans.isRMDevice(profile));
        assertFalse(BLDevSrvConstans.isSPCategory(profile.getSrvs()));
        // The protocol is computed from srvs, which is the argument given, not read from the
        // profile's protocol field.
        assertEquals("1", BLDevSrvConstans.getDevProtocol(profile.getSrvs()));
        assertTrue(BLDevSrvConstans.isGetway(profile));
        assertTrue(BLDevSrvConstans.isWiFi(profile));
        assertEquals(16, profile.getLimitValue("rmtimer").get(0).intValue());
        // A limit missing from the JSON yields null.
        assertNull(profile.getLimitValue("tmrtsk"));
        // Interface names come back in the order the JSON lists them.
        assertEquals(Arrays.asList("irda", "envtemp"), profile.getSuids().get(0).getIntfsList());
        assertEquals(1, profile.getSuids().get(0).getIntfValue("envtemp").get(0).getIfttt());
        // A missing interface yields an empty list, unlike a missing limit.
        assertTrue(profile.getSuids().get(0).getIntfValue("pwr").isEmpty());
        assertFalse(BLDevSrvConstans.isRMColudIRCodeDeviceCategory(profile));
        // The srvs value 2.1.20801 is classed as a cloud IR-code device, while 2.1.2 above is not.
        assertTrue(BLDevSrvConstans.isRMColudIRCodeDeviceCategory(
                JSON.parseObject("{\"srvs\":[\"2.1.20801\"]}", BLDevProfileInfo.class)));
    }

    @Test
    public void moduleNameComesFromCloudDirectoryUnlessAKnownRemote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A helper is obtained to write the row and released right after the write.
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        CloudCategoryInfo fan = new CloudCategoryInfo();
        fan.setDirid("00000000000000000000000000000034");
        fan.setDirpid("00000006");
        fan.setDirname("Ceiling fan");
        new CloudCategoryInfoDao(helper).createOrUpdate(fan);
        OpenHelperManager.releaseHelper();

        // A full 32-character id is found in the cloud category table and returns its stored name.
        assertEquals("Ceiling fan", BLDevSrvConstans.getMoudleNameByCategoryID(context, "00000000000000000000000000000034"));
        // The short ids 53 and 99 have no row and resolve to string resources instead.
        assertEquals(context.getString(cn.com.broadlink.econtrol.plus.R.string.str_devices_tv),
                BLDevSrvConstans.getMoudleNameByCategoryID(context, "53"));
        assertEquals(context.getString(cn.com.broadlink.econtrol.plus.R.string.str_devices_remote_module),
                BLDevSrvConstans.getMoudleNameByCategoryID(context, "99"));
    }
}
