/*
 * Checks the family's third-party service screens and the validity check for devices of other
 * makers, against the in-process cloud endpoints exposed through AccountAppEndpoints. setUp gives
 * each test a reset cloud, a logged-in user, and family-1 as the current family of
 * ThridVoiceServiceIDC. Each test seeds the endpoint maps directly before the app asks, then reads
 * what the screens or the presenter's listener return.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import static cn.com.broadlink.econtrol.plus.activity.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cloud.AccountAppEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.activity.thrid.ThridServiceDeviceListActivity;
import cn.com.broadlink.econtrol.plus.activity.thrid.ThridServiceListActivity;
import cn.com.broadlink.econtrol.plus.data.ThirdDevConstants;
import cn.com.broadlink.econtrol.plus.http.data.ThridDeviceBoundInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevCheckResult;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevMapInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThirdDevValidityCheckPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.view.ThirdDevValidityCheckListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridVoiceServiceIDC;

/**
 * Third-party voice services of the family (home -> me -> add third-party service): each service,
 * and the devices of one the family has added.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountThridServiceTest {

    @Before
    public void setUp() {
        start();
        // Service requests are made for this logged-in user.
        loggedIn("13800000030", "secret1");
        // the home screen tells the service list which family is shown
        ThridVoiceServiceIDC.getInstance().switchFamily("family-1");
    }

    @Test
    public void servicesAreListedAndAnAddedOneShowsItsDevices() {
        // A module list stored under the key family-1:alexa marks that service as added for
        // family-1.
        JSONArray modules = new JSONArray();
        modules.add("module-1");
        AccountAppEndpoints.serviceModules().put("family-1:alexa", modules);

        // open already settles for 1000 ms; the second settle gives the service list time to load.
        AppWalker walker = open(ThridServiceListActivity.class).settle(1000);
        // Services are found by their visible names.
        assertNotNull(walker.find("Tmall Genie"));
        walker.tap("Alexa");

        assertTrue(walker.current() instanceof ThridServiceDeviceListActivity);
        Intent intent = walker.current().getIntent();
        // The tapped service arrives as a parcelable carrying its tag and the module list seeded
        // above.
        ThridDeviceBoundInfo service = intent.getParcelableExtra("INTENT_OBJECT");
        assertEquals("alexa", service.getMtag());
        assertEquals("module-1", service.getModulelist().get(0));
    }

    /** A camera held by another family cannot be added; a free one can, under a MAC of its own. */
    @Test
    public void otherMakersDevicesAreCheckedBeforeAdding() throws InterruptedException {
        // Marks SERIAL2 of that maker as held by family-2; the key has the form maker:serial.
        AccountAppEndpoints.thridDevs().put("hikvision_ys:SERIAL2", "family-2");
        ThirdDevValidityCheckPrensenter presenter = new ThirdDevValidityCheckPrensenter(RuntimeEnvironment.getApplication());
        final List<ThirdDevCheckResult> results = new ArrayList<>();
        // The listener appends each finished check to results.
        ThirdDevValidityCheckListener listener = new ThirdDevValidityCheckListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(ThirdDevCheckResult result) {
                results.add(result);
            }
        };
        presenter.checkDev("family-1", "hikvision_ys", "SERIAL1", listener);
        presenter.checkDev("family-1", "hikvision_ys", "SERIAL2", listener);
        // Up to 150 rounds of 20 ms idle plus 20 ms sleep, about 6 s of real time, or until both
        // answers arrive.
        for (int i = 0; i < 150 && results.size() < 2; i++) {
            pass(20);
            Thread.sleep(20);
        }

        // getSerialidMapInfo picks the serial's entry out of the product list the check returned.
        ThirdDevMapInfo free = presenter.getSerialidMapInfo("SERIAL1", results.get(0).getProductlist());
        assertEquals(ThirdDevConstants.Validity.ENABLE, free.getCheckstatus());
        // A free device is enabled and given a MAC.
        assertNotNull(free.getMac());
        ThirdDevMapInfo held = presenter.getSerialidMapInfo("SERIAL2", results.get(1).getProductlist());
        // The device held by family-2 is marked unable.
        assertEquals(ThirdDevConstants.Validity.UNABLE, held.getCheckstatus());
    }
}
