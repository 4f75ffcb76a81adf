/*
 * Checks the rules under the plug screens through presenters and screens on simulated plugs. It
 * covers yearly energy taken from a metering plug or from the cloud, where the cloud part depends
 * on a valid session. It also checks a month cost worked out from the user's stored prices, the
 * eight-task period limit, and the rule that a one-off timer must lie in the future.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.DatePicker;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertEditTimerTaskActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLEnergyConsumptionPresenter;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SpDevice;

/** The rules the plug screens rest on: where energy comes from, prices, and the limits of timers. */
@RunWith(RobolectricTestRunner.class)
public class SpRulesTest {

    @Before
    public void setUp() {
        SpTestSupport.start();
    }

    @Test
    public void energyComesFromThePlugOrTheCloudAndTheCloudNeedsTheSession() throws Exception {
        BLDeviceInfo metering = SpTestSupport.plug(SpDevice.SP2_PID, "Metering plug");
        // Created last, so SpTestSupport.sLastDevice now points at the mini plug and receives the
        // usage below.
        BLDeviceInfo mini = SpTestSupport.plug(SpDevice.SP_MINI_PID, "Mini plug");
        Calendar june = Calendar.getInstance();
        // Noon on June 1 of the previous year; seconds are set but milliseconds stay those of now.
        june.set(june.get(Calendar.YEAR) - 1, Calendar.JUNE, 1, 12, 0, 0);
        // One hour of usage, recorded on the mini plug.
        SpDevice.addUsage(SpTestSupport.sLastDevice, june.getTimeInMillis(), june.getTimeInMillis() + 3600000L);
        BLEnergyConsumptionPresenter energy = new BLEnergyConsumptionPresenter(SpTestSupport.app());
        List<BLDeviceInfo> both = new ArrayList<>();
        both.add(mini);
        both.add(metering);

        // The plug that meters itself answers first, then the cloud's, whatever the order asked.
        assertEquals(metering.getDid(), energy.queryYear(both, june.get(Calendar.YEAR)).get(0).getDid());
        // getElecInfos is indexed by month from 0, so [5] is June (Calendar.JUNE is 5); the one
        // hour of usage totals 0.06.
        assertEquals(0.06f, energy.queryYear(Collections.singletonList(mini), june.get(Calendar.YEAR)).get(0).getElecInfos()[5].getTotal(), 0.001f);

        // A plug switched off draws nothing; the cloud refuses a session that is not the user's.
        assertEquals(0f, energy.queryCurPwr(metering), 0f);
        // Signs in again with a session string the cloud does not know, replacing the valid one.
        AppContents.getUserInfo().login(AppContents.getUserInfo().getUserId(), "plug@example.com", "secret1", "plug", null,
                "male", null, "not-a-session", 0, "+86");
        // The cloud-backed mini now returns nothing, while the metering plug still answers on its
        // own.
        assertTrue(energy.queryYear(Collections.singletonList(mini), june.get(Calendar.YEAR)).isEmpty());
        assertEquals(1, energy.queryYear(Collections.singletonList(metering), june.get(Calendar.YEAR)).size());
    }

    @Test
    public void monthCostUsesTheUsersPrices() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP2_PID, "Oven plug");
        // By the same /1000 rule as on the home tab this is 400, and the usage runs 15 minutes,
        // ending 5 minutes ago.
        SpDevice.setLoad(plug.getDid(), 400000);
        long now = System.currentTimeMillis();
        SpDevice.addUsage(SpTestSupport.sLastDevice, now - 20 * 60000L, now - 5 * 60000L);
        JSONObject prices = new JSONObject();
        // Peak and valley prices are equal, so the window 22:00-08:00 cannot change the result
        // whatever the current time.
        prices.put("pvetime", "22:00-08:00");
        prices.put("peakprice", 2.5f);
        prices.put("valleyprice", 2.5f);
        // Prices are kept per user id in the cloud's peakinfo table.
        CloudState.table("peakinfo").put(AppContents.getUserInfo().getUserId(), prices);

        AppWalker walker = SpTestSupport.open(plug, SpTestSupport.module(plug, "Oven"));
        // The expected figures fit: 400 for a quarter hour is 0.1, the week value below, and 0.1
        // at a price of 2.5 gives 0.25.
        assertTrue(SpTestSupport.until(walker, 8000, () -> "0.25".equals(SpTestSupport.text(walker, "price_view"))));
        assertEquals("0.1", SpTestSupport.text(walker, "week_pwr_view"));
    }

    @Test
    public void timersKeepToTheirLimitsAndTheFuture() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP2_PID, "Busy plug");
        List<BLSPPeriodTaskInfo> full = new ArrayList<>();
        // Eight enabled period tasks with on times 000000 through 070000 and off time null,
        // filling the limit.
        for (int i = 0; i < 8; i++) {
            BLSPPeriodTaskInfo period = new BLSPPeriodTaskInfo();
            period.setEnable(true);
            period.setOntime(String.format("%02d0000", i));
            period.setOfftime("null");
            full.add(period);
        }
        // Stored straight on the plug through the utility, not through the screens.
        assertTrue(BLSmartPlugUtils.setPeriodTask(plug, full).succeed());
        AppWalker walker = SpTestSupport.open(plug, SpTestSupport.module(plug, "Busy"));
        SpTestSupport.tap(walker, "timer_view");
        // The condition is always false, so this just runs background work and the looper for one
        // second while the list loads.
        SpTestSupport.until(walker, 1000, () -> false);

        // The profile allows 8 period tasks: a ninth is refused before any editor opens.
        SpTestSupport.tap(walker, "btn_add_task");
        // The menu entry is found by its displayed text.
        SpTestSupport.tap(walker, SpTestSupport.app().getString(R.string.str_appliances_add_period));
        // The refusal toast carries the limit 8 as its format argument.
        assertEquals(SpTestSupport.app().getString(R.string.str_appliances_add_period_at_most, 8), ShadowToast.getTextOfLatestToast());
        // No editor was started; the plug screen is still on top.
        assertTrue(walker.current() instanceof SpMainActivity);

        // A one-off timer must lie in the future.
        Intent intent = new Intent(SpTestSupport.app(), AlertEditTimerTaskActivity.class);
        intent.putExtra("INTENT_DEVICE", plug);
        // An empty list of existing timers.
        intent.putExtra("INTENT_ARRAY", new ArrayList<>());
        AppWalker editor = new AppWalker().open(AlertEditTimerTaskActivity.class, intent);
        DatePicker date = (DatePicker) editor.find("data_picker");
        // A date one year back, on day 1, so it is certainly in the past.
        date.updateDate(date.getYear() - 1, date.getMonth(), 1);
        SpTestSupport.tap(editor, "btn_finish");
        assertEquals(SpTestSupport.app().getString(R.string.str_appliances_add_delay_at_time_error), ShadowToast.getTextOfLatestToast());
        editor.settle(300);
        // Nothing was written to the plug after the refusal.
        assertNull(BLLet.Controller.simulatedValues(plug.getDid(), "tmrtsk"));
    }
}
