package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.com.broadlink.broadlinkrfswitch.BLRFSwitch;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.sdk.RmDevice;

/**
 * Lamps and curtains, added from the RM's remotes, send their learned keys (an unlearned key of an
 * RF-capable RM goes to RF matching); RF matching finds the remote held in front of the RM or fails;
 * a TC wall switch, added from the RM's remotes too, is paired, named, saved and switched.
 */
@RunWith(RobolectricTestRunner.class)
public class RmLampCurtainRfTest {

    static void learned(String moduleId, String function, String code) throws Exception {
        BLRmButtonInfo button = new BLRmButtonInfo();
        button.setModuleId(moduleId);
        button.setFunction(function);
        button.setName(function);
        BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
        codeInfo.setCode(code);
        button.getCodeList().add(codeInfo);
        new BLRmButtonInfoDao(helper()).createOrUpdateBtn(button, moduleId);
    }

    static String last(BLDeviceInfo rm) {
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * Adds a product of the RM's remotes that has no brands in the code library ("My brand is not
     * listed"); the intent of the control screen that opens.
     */
    static Intent addWithoutBrand(BLDeviceInfo rm, String product) {
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, TvStbTestSupport.addFromRemotes(rm, product));
        settle(1500);
        tap(brands, "btn_no_brand");
        AddRmSubModuleActivity add = open(AddRmSubModuleActivity.class, nextStarted(brands));
        tap(add, "done_btn");
        settle(1500);
        return nextStarted(add);
    }

    /** The lamp was learned from an RF remote (its codes start outside 0x1e..0x3c). */
    @Test
    public void lampAndCurtainSendLearnedKeysAndAnUnlearnedKeyGoesToRfMatching() throws Exception {
        BLFamilyInfo family = start("13800000702");
        BLDeviceInfo rm = rm(family, "RM pro");
        Intent lampIntent = addWithoutBrand(rm, "Lamp");
        assertEquals(RMLampActivity.class.getName(), lampIntent.getComponent().getClassName());
        BLModuleInfo lamp = (BLModuleInfo) lampIntent.getSerializableExtra("INTENT_MODEL");
        assertEquals(19, lamp.getType());
        learned(lamp.getModuleId(), "on", "b200010203040d05");
        learned(lamp.getModuleId(), "bright", "b200050607080d05");
        lampIntent.setClass(app(), RMLampActivity.class);
        AppWalker lampWalker = new AppWalker().asSystem().open(RMLampActivity.class, lampIntent);
        // the hint on its unlearned keys takes every tap until it is closed
        assertThrows(AssertionError.class, () -> lampWalker.tap("lamp_on"));
        lampWalker.tap(app().getString(R.string.str_common_sure));
        RMLampActivity lampScreen = (RMLampActivity) lampWalker.current();
        tap(lampScreen, "lamp_on");
        assertEquals("b200010203040d05", last(rm));
        tap(lampScreen, "lamp_brighter");
        assertEquals("b200050607080d05", last(rm));
        tap(lampScreen, "lamp_off");
        Intent match = nextStarted(lampScreen);
        assertEquals(RMDevRFRemoteMatchActivity.class.getName(), match.getComponent().getClassName());
        assertEquals("off", match.getStringArrayExtra("INTENT_ARRAY")[0]);

        Intent curtainIntent = addWithoutBrand(rm, "Curtain");
        assertEquals(RMCurtainActivity.class.getName(), curtainIntent.getComponent().getClassName());
        BLModuleInfo curtain = (BLModuleInfo) curtainIntent.getSerializableExtra("INTENT_MODEL");
        assertEquals(18, curtain.getType());
        learned(curtain.getModuleId(), "stop", "2600aa0d05");
        learned(curtain.getModuleId(), "on", "2600bb0d05");
        learned(curtain.getModuleId(), "off", "2600cc0d05");
        curtainIntent.setClass(app(), RMCurtainActivity.class);
        AppWalker walker = new AppWalker().asSystem().open(RMCurtainActivity.class, curtainIntent);
        tap(walker.current(), "curtain_pause");
        assertEquals("2600aa0d05", last(rm));
        // open and close: the control's up and down buttons
        walker.tap("control_view/up").settle(500);
        assertEquals("2600bb0d05", last(rm));
        walker.tap("control_view/down").settle(500);
        assertEquals("2600cc0d05", last(rm));
    }

    /** Its one stored key has no code yet, so nothing tells IR from RF: the user is asked. */
    @Test
    public void anUnlearnedLampKeyWithNoCodeStoredAsksForTheRemoteType() throws Exception {
        BLFamilyInfo family = start("13800000705");
        BLDeviceInfo rm = rm(family, "RM pro");
        Intent lampIntent = addWithoutBrand(rm, "Lamp");
        BLModuleInfo lamp = (BLModuleInfo) lampIntent.getSerializableExtra("INTENT_MODEL");
        BLRmButtonInfo on = new BLRmButtonInfo();
        on.setModuleId(lamp.getModuleId());
        on.setFunction("on");
        on.setName("on");
        new BLRmButtonInfoDao(helper()).createOrUpdateBtn(on, lamp.getModuleId());
        lampIntent.setClass(app(), RMLampActivity.class);
        AppWalker walker = new AppWalker().asSystem().open(RMLampActivity.class, lampIntent);
        walker.tap(app().getString(R.string.str_common_sure));
        RMLampActivity lampScreen = (RMLampActivity) walker.current();
        tap(lampScreen, "lamp_off");
        assertEquals(RMDevRemoteTypeSelectActivity.class.getName(), nextStarted(lampScreen).getComponent().getClassName());
    }

    @Test
    public void rfMatchingFindsTheRemoteInFrontOfTheRmOrFails() throws Exception {
        BLFamilyInfo family = start("13800000703");
        BLDeviceInfo rm = rm(family, "RM pro");
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", rm);
        intent.putExtra("INTENT_ARRAY", new String[] {"on"});

        // no remote pressed: matching fails, the fail page offers to try again
        RMDevRFRemoteMatchActivity failing = open(RMDevRFRemoteMatchActivity.class, intent);
        settle(1500);
        Intent fail = nextStarted(failing);
        assertEquals(RMDevRFRemoteMatchFailActivity.class.getName(), fail.getComponent().getClassName());
        RMDevRFRemoteMatchFailActivity failScreen = open(RMDevRFRemoteMatchFailActivity.class, fail);
        tap(failScreen, "btn_try_again");
        assertEquals(Activity.RESULT_OK, shadowOf(failScreen).getResultCode());
        assertTrue(failScreen.isFinishing());

        // a remote pressed in front of the RM: found, the page hands the keys back
        RmDevice.pressRemote(rm.getDid(), "b2001a00abcd0d05");
        RMDevRFRemoteMatchActivity matching = open(RMDevRFRemoteMatchActivity.class, intent);
        settle(3000);
        assertEquals(Activity.RESULT_OK, shadowOf(matching).getResultCode());
        assertEquals("on", shadowOf(matching).getResultIntent().getStringArrayExtra("INTENT_ARRAY")[0]);
    }

    @Test
    public void tcSwitchIsPairedNamedSavedAndSwitched() throws Exception {
        BLFamilyInfo family = start("13800000704");
        BLDeviceInfo rm = rm(family, "RM pro");
        // the RM's "Remotes" → "TC2 switch" (433 MHz): the RM is the one RF device, so its lines are offered
        Intent intent = TvStbTestSupport.addFromRemotes(rm, "TC2 switch");
        assertEquals(RmTcProductListActivity.class.getName(), intent.getComponent().getClassName());
        RmTcProductListActivity products = open(RmTcProductListActivity.class, intent);
        tap(products, "btn_tc_2");
        RMTcNameEditActivity name = open(RMTcNameEditActivity.class, nextStarted(products));
        assertEquals(16, name.getIntent().getIntExtra("INTENT_TYPE", 0));
        ((EditText) view(name, "module_name_view")).setText("Hall switch");
        ((EditText) view(name, "line_1_view")).setText("Lamp");
        ((EditText) view(name, "line_2_view")).setText("Fan");
        ListView rooms = (ListView) view(name, "room_listview");
        pause();
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        tap(name, "title_right_btn");
        RMTcConfigActivity config = open(RMTcConfigActivity.class, nextStarted(name));

        // pairing sends the switch's pairing frame (433 MHz, repeated 20 times) through the RM
        tap(config, "btn_submit");
        settle(800);
        String frame = last(rm);
        assertNotNull(frame);
        assertTrue(frame.startsWith("b214"));
        tapInDialog(config.getString(R.string.str_common_yes));
        settle(1500);
        List<BLModuleInfo> modules = new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(rm.getDid());
        assertEquals(1, modules.size());
        BLModuleInfo saved = modules.get(0);
        assertEquals(16, saved.getType());
        assertEquals("Hall switch", saved.getName());

        // the saved switch, which the home page that pairing opened hands its intent on to: line 2 on
        // sends the code the switch learned for it
        AppWalker walker = new AppWalker().asSystem().open(RMTcSwitchActivity.class,
                nextStarted(config).setClassName(app(), RMTcSwitchActivity.class.getName()));
        walker.tap("line_2_control/up").settle(500);
        String line2On = new BLRmButtonInfoDao(helper()).queryBtnIrCodeListByFuncation(saved.getModuleId(), "line_2_on")
                .get(0).getCode();
        assertEquals(line2On, last(rm));
        // and off: the line's down button sends the code the switch learned for it
        walker.tap("line_2_control/down").settle(500);
        assertEquals(new BLRmButtonInfoDao(helper()).queryBtnIrCodeListByFuncation(saved.getModuleId(), "line_2_off")
                .get(0).getCode(), last(rm));
        // the pairing frame carries the first code of the switch, line 2 is driven by that code
        int firstOn = 0;
        for (int i = 8; i < 8 + 96; i += 4) {
            firstOn = firstOn << 1 | ("250c".equals(frame.substring(i, i + 4)) ? 1 : 0);
        }
        assertEquals(BLCommonUtils.bytesToHexString(new BLRFSwitch().getBLRFTCSwtichControlBytes(firstOn, 0x01B1, 20)),
                line2On);
    }
}
