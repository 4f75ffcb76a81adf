/*
 * Drives the pages around a failed configuration under Robolectric, and each test starts from a
 * fresh signed-in user. The error page is built from an intent that carries the product, the
 * configuration way and the product type. The tests then press its buttons or back, and read the
 * result code, the result intent or the next activity started, all through the activity's shadow.
 * One test walks from the error page into the reset, no-Wi-Fi and contact pages with AppWalker.
 * Another builds two instruction pages by hand and steps forward, back and on to the system Wi-Fi
 * settings, moving the shadow clock between taps.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewPageConfig;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;

/**
 * The pages around a configuration: the error page and its ways on (try again, AP, give up), the
 * reset guide, the no-Wi-Fi help, the service contacts, and the runs of instruction pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddHelpPagesTest {

    /**
     * Looks the product up by pid through the product manager and keeps only its product-info
     * part; it must run after DeviceAddTestSupport.start, which seeds the cloud's product
     * catalogue.
     */
    private static ProductInfoResult.ProductDninfo product(String pid) {
        return BLProductManager.getInstance().queryProducInfo(DeviceAddTestSupport.app(), pid).getProductinfo();
    }

    /**
     * Builds the intent the error page reads: the product under INTENT_OBJECT, the configuration
     * way under INTENT_CONFIG_TYPE and the product type (common or sub-device) under
     * INTENT_ACTION.
     */
    private static Intent error(ProductInfoResult.ProductDninfo product, int configType, int productType) {
        Intent intent = new Intent(DeviceAddTestSupport.app(), ConfigErrorActivity.class);
        intent.putExtra("INTENT_OBJECT", product);
        intent.putExtra("INTENT_CONFIG_TYPE", configType);
        intent.putExtra("INTENT_ACTION", productType);
        return intent;
    }

    @Test
    public void theErrorPageTriesAgainOrGivesUp() throws Exception {
        DeviceAddTestSupport.start("add-err@example.com");
        ProductInfoResult.ProductDninfo remote = product(ProductEndpoints.PID_REMOTE);

        ActivityController<ConfigErrorActivity> page = Robolectric.buildActivity(ConfigErrorActivity.class,
                error(remote, CardViewPageConfig.CONFIG_CO, ConfigStepActivity.TYPE_COMMOM)).setup();
        // For a remote configured the common way, the AP button is offered.
        assertEquals(View.VISIBLE, page.get().findViewById(R.id.btn_ap_config).getVisibility());
        // Retry ends the page with RESULT_OK and hands back, under INTENT_VALUE, the configuration
        // way it was given; the 0 default would show if that extra were absent.
        page.get().findViewById(R.id.btn_retry).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        assertEquals(CardViewPageConfig.CONFIG_CO, shadowOf(page.get()).getResultIntent().getIntExtra("INTENT_VALUE", 0));

        // Each case builds a new page, since the previous one has already finished with a result.
        page = Robolectric.buildActivity(ConfigErrorActivity.class,
                error(remote, CardViewPageConfig.CONFIG_CO, ConfigStepActivity.TYPE_COMMOM)).setup();
        // Back counts as giving up: the page sets its own RESULT_GIVE_UP code and finishes.
        page.get().onBackPressed();
        assertEquals(ConfigErrorActivity.RESULT_GIVE_UP, shadowOf(page.get()).getResultCode());
        assertTrue(page.get().isFinishing());

        // A sub-device has neither the AP way nor the Wi-Fi help; the AP way leads to the Wi-Fi choice.
        page = Robolectric.buildActivity(ConfigErrorActivity.class,
                error(product(ProductEndpoints.PID_DOOR_SENSOR), 15, ConfigStepActivity.TYPE_SUBDEV)).setup();
        assertEquals(View.GONE, page.get().findViewById(R.id.btn_ap_config).getVisibility());
        assertEquals(View.GONE, page.get().findViewById(R.id.no_wifi_view).getVisibility());
        page = Robolectric.buildActivity(ConfigErrorActivity.class,
                error(remote, CardViewPageConfig.CONFIG_CO, ConfigStepActivity.TYPE_COMMOM)).setup();
        page.get().findViewById(R.id.btn_ap_config).performClick();
        // getNextStartedActivity pops the intent the AP button started, and its component names
        // the Wi-Fi choice screen.
        assertEquals(ConfigWifiActivity.class.getName(), shadowOf(page.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theHelpPagesOpenFromTheErrorPage() throws Exception {
        DeviceAddTestSupport.start("add-help@example.com");
        // The walker opens the error page; tap takes a view id name such as reset_view, and
        // current() is the screen on top after the tap.
        AppWalker walker = new AppWalker().open(ConfigErrorActivity.class,
                error(product(ProductEndpoints.PID_REMOTE), CardViewPageConfig.CONFIG_CO, ConfigStepActivity.TYPE_COMMOM));
        walker.tap("reset_view");
        assertTrue(walker.current() instanceof ResetDeviceActivity);
        // The reset guide names the product, here the universal remote, in its instructions.
        assertNotNull(walker.find("Hold the button of the Universal remote for 6 seconds to reset it."));
        // reset_next leaves the guide and brings back the error page, which the next two taps
        // start from.
        walker.tap("reset_next");
        assertTrue(walker.current() instanceof ConfigErrorActivity);
        walker.tap("no_wifi_view");
        assertTrue(walker.current() instanceof NoFindWifiActivity);
        walker.tap("contact_view");
        assertTrue(walker.current() instanceof ContactServiceActivity);
    }

    @Test
    public void instructionPagesGoForwardBackAndToTheWifiSettings() throws Exception {
        DeviceAddTestSupport.start("add-info@example.com");
        // Two instruction pages, both titled Add; only the second gets a next command, so its next
        // button opens the Wi-Fi settings instead of a third page.
        ConfigInfosActivity.PageConfig pages = new ConfigInfosActivity.PageConfig();
        for (String text : new String[] {"Reset it", "Wait for the light"}) {
            ConfigInfosActivity.PageConfig.Param param = new ConfigInfosActivity.PageConfig.Param();
            param.setTitle("Add");
            param.setInfoStr(text);
            pages.getParamArrayList().add(param);
        }
        pages.getParamArrayList().get(1).setNextCmd(ConfigInfosActivity.NEXT_WIFI_SET);
        Intent intent = new Intent(DeviceAddTestSupport.app(), ConfigInfosActivity.class);
        intent.putExtra("INTENT_VALUE", pages);
        intent.putExtra("INTENT_OBJECT", product(ProductEndpoints.PID_SWITCH));
        ActivityController<ConfigInfosActivity> page = Robolectric.buildActivity(ConfigInfosActivity.class, intent).setup();
        View next = page.get().findViewById(R.id.info_next);
        // The first tap moves from page one to page two, checked by the second page's text being
        // shown.
        next.performClick();
        assertNotNull(new AppWalkerText(page.get()).find("Wait for the light"));
        // Back on page two returns to page one instead of closing the activity, so isFinishing
        // stays false.
        page.get().onBackPressed();
        assertNotNull(new AppWalkerText(page.get()).find("Reset it"));
        assertTrue(!page.get().isFinishing());
        // A tap counts once in half a second.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        // Each tap comes 600 ms after the time before it, past the half-second window: the first
        // moves to page two, the second runs NEXT_WIFI_SET and starts the system Wi-Fi settings.
        page.get().findViewById(R.id.info_next).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        page.get().findViewById(R.id.info_next).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page.get()).getNextStartedActivity().getAction());
        // The queue is empty after that pop, so these taps started nothing else.
        assertNull(shadowOf(page.get()).getNextStartedActivity());
    }

    /** Finds a shown text on a screen. */
    private static final class AppWalkerText {
        /**
         * Only the activity is held; each find searches its current window afresh.
         */
        private final Activity mActivity;

        AppWalkerText(Activity activity) {
            mActivity = activity;
        }

        /**
         * Collects the views whose text contains the string, matched without regard to case by
         * findViewsWithText, and returns the first that isShown, that is visible along with all
         * its ancestors; a hidden page's view with the same text is passed over, and null comes
         * back when none is shown.
         */
        View find(String text) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            mActivity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                if (v.isShown()) {
                    return v;
                }
            }
            return null;
        }
    }
}
