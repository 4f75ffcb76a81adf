/*
 * Checks that a saved TV module's screens send the codes of its library remote. tvModule builds
 * the module the way the match screen hands it on and returns the stored row. The test presses
 * keys on the main screen, on the number screen and on the media screen, which btn_num and
 * btn_medio open. After each press it compares the RM's last sent code with RmTvStbEndpoints.code
 * for the same irid and key.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.TvStbTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import cloud.RmTvStbEndpoints;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;

/** A saved TV module controlled: keys, the number pad and the media keys each send their code. */
@RunWith(RobolectricTestRunner.class)
public class RmTvControlTest {

    /** Saves remote irid of the library as a TV module, as the match screen hands it on. */
    static BLModuleInfo tvModule(BLDeviceInfo rm, long irid) throws Exception {
        // getIrCode takes the irid as text, and its result goes to the add-module screen under
        // INTENT_OBJECT.
        RmTvCodeInfoResult codes = new BLIRServicePresenter(app()).getIrCode(String.valueOf(irid));
        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", codes);
        intent.putExtra("INTENT_DEVICE", rm);
        // For irid 1013 the extend becomes {"irid":1013}.
        intent.putExtra("INTENT_EXTEND", "{\"irid\":" + irid + "}");
        intent.putExtra("INTENT_NAME", "TV");
        // 24 is the module type the saved TV module carries.
        intent.putExtra("INTENT_TYPE", 24);
        tap(open(AddRmSubModuleActivity.class, intent), "done_btn");
        settle(1500);
        // get(0) relies on the RM having no other module yet, and each test here calls this once
        // per RM.
        return new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(rm.getDid()).get(0);
    }

    @Test
    public void keysNumbersAndMediaKeysSendTheRemotesCodes() throws Exception {
        BLFamilyInfo family = start("13800000421");
        BLDeviceInfo rm = rm(family);
        BLModuleInfo module = tvModule(rm, 1013);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMTvActivity tv = open(RMTvActivity.class, intent);

        tap(tv, "btn_pwr");
        assertEquals(RmTvStbEndpoints.code(1013, "power"), last(rm));
        tap(tv, "btn_ok");
        assertEquals(RmTvStbEndpoints.code(1013, "ok"), last(rm));
        // The volume-up key is found by its position, child 1 of vol_control_view, so reordering
        // that layout's children breaks this check.
        tap(((ViewGroup) view(tv, "vol_control_view")).getChildAt(1));
        assertEquals(RmTvStbEndpoints.code(1013, "volume_up"), last(rm));

        tap(tv, "btn_num");
        RMTvNumActivity numbers = open(RMTvNumActivity.class, nextStarted(tv));
        tap(numbers, "btn_num_7");
        assertEquals(RmTvStbEndpoints.code(1013, "7"), last(rm));

        tap(tv, "btn_medio");
        RMMediaActivity media = open(RMMediaActivity.class, nextStarted(tv));
        tap(media, "btn_play");
        assertEquals(RmTvStbEndpoints.code(1013, "play"), last(rm));
    }
}
