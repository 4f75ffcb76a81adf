/*
 * Walks a fan remote from the RM's remotes menu through brand choice, remote matching, saving as a
 * panel module, and learning a key again in the panel editor. Each step checks the codes the RM
 * receives and what the module, button and code DAOs store. Matched codes are built with
 * RmCustomEndpoints.code from remote id 9011 and a key name. The second test seeds a panel
 * directly in the database and checks that learning in the editor keeps a channel entry the editor
 * does not list.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.TvStbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import cloud.RmCustomEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.sdk.RmDevice;

/**
 * A custom fan panel: a brand picked, its remotes tried and one kept, saved as a panel module whose
 * screen sends codes, and a key of it learned again in the panel editor.
 */
@RunWith(RobolectricTestRunner.class)
public class RmCustomPanelTest {

    @Test
    public void aFanBrandsRemoteIsMatchedSavedAndItsPanelSendsCodes() throws Exception {
        BLFamilyInfo family = start("13800000901");
        BLDeviceInfo rm = rm(family);
        // the RM's "Remotes" → "Fan": the brands of fan remotes (module type 20801, from the product)
        Intent intent = addFromRemotes(rm, "Fan");
        assertEquals(RMAcTvBrandListActivity.class.getName(), intent.getComponent().getClassName());
        // The brand list learns the module type from the intent; the Fan entry passes 20801.
        assertEquals(20801, intent.getIntExtra("INTENT_TYPE", 0));
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class, intent);
        settle(1500);
        // The brand list has to load before its rows can be tapped, so settling comes both before
        // and after the tap.
        tapRow(brands.getWindow().getDecorView(), "Windmill");
        settle(1500);
        Intent next = nextStarted(brands);
        assertNotNull("no match screen", next);
        assertEquals(RmCustomPanelMatchActivity.class.getName(), next.getComponent().getClassName());

        // the first remote of the brand is tried: its power key sends that remote's code
        RmCustomPanelMatchActivity match = open(RmCustomPanelMatchActivity.class, next);
        // The match screen opens with a tip dialog that is dismissed before its keys are tapped.
        tapInDialog(match.getString(R.string.str_common_got_it));
        tap(match, "btn_one");
        tap(match, "btn_two");
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        // Indexes 0 and 1 hold exactly these two codes because nothing was sent to this RM before
        // the match screen.
        assertEquals(RmCustomEndpoints.code(9011, "power"), sent.get(0));
        assertEquals(RmCustomEndpoints.code(9011, "speed"), sent.get(1));

        // Confirming that the remote works leads to the naming screen; done_btn there saves one
        // module of type 27 on this RM.
        tap(match, "btn_test_positive");
        next = nextStarted(match);
        assertEquals(AddRmSubModuleActivity.class.getName(), next.getComponent().getClassName());
        AddRmSubModuleActivity add = open(AddRmSubModuleActivity.class, next);
        tap(add, "done_btn");
        settle(1500);
        List<BLModuleInfo> modules = new BLModuleInfoDao(helper()).queryModuleInfoByDeviceId(rm.getDid());
        assertEquals(1, modules.size());
        assertEquals(27, modules.get(0).getType());

        next = nextStarted(add);
        assertEquals(RmCustomPanelActivity.class.getName(), next.getComponent().getClassName());
        RmCustomPanelActivity panel = open(RmCustomPanelActivity.class, next);
        tap(panel, "btn_three");
        sent = RmDevice.sentCodes(rm.getDid());
        // The saved panel's third key sends the matched remote's swing code.
        assertEquals(RmCustomEndpoints.code(9011, "swing"), sent.get(sent.size() - 1));

        // editing (the menu's remote correction): the power key learned again from the fan's own remote
        panel.onMoreMenuItemClick(0);
        next = nextStarted(panel);
        assertEquals(RmCustomPanelEditActivity.class.getName(), next.getComponent().getClassName());
        RmCustomPanelEditActivity edit = open(RmCustomPanelEditActivity.class, next);
        String learned = "26000400abcd010d";
        // The fan's own code is queued on the RM before study is tapped on the first row, the row
        // whose button is checked as power at the end.
        RmDevice.pressRemote(rm.getDid(), learned);
        tap(view(((ListView) view(edit, "button_listview")).getChildAt(0), "btn_study"));
        settle(2000);
        // Learning ends in a dialog whose Test button sends the new code; answering yes accepts
        // it, and title_right_btn saves the panel.
        tapInDialog("Test");
        settle(1000);
        tapInDialog(edit.getString(R.string.str_common_yes));
        tap(edit, "title_right_btn");
        settle(1500);
        BLRmButtonInfo power = new BLRmButtonInfoDao(helper()).queryBtnInfoByFuncation(modules.get(0).getModuleId(), "power");
        // The power button's first stored code is now the learned one rather than the matched
        // remote's.
        assertEquals(learned, new BLRmButtonCodeInfoDao(helper()).queryCodeListbyBtnId(power.getButtonId()).get(0).getCode());
    }

    @Test
    public void aKeyLearnedOnAPanelWithAChannelEntryKeepsTheChannel() throws Exception {
        BLFamilyInfo family = start("13800000902");
        BLDeviceInfo rm = rm(family);
        // The panel module is seeded directly with type 27, skipping brand choice and matching.
        BLModuleInfo module = RmAcTestSupport.module(family, rm, "panel-ch", 27, null);
        BLRmButtonInfo power = new BLRmButtonInfo();
        power.setFunction("power");
        power.getCodeList().add(code("2600040011110d05"));
        BLRmButtonInfo channel = new BLRmButtonInfo();
        // Type 3 together with a name and an extend value makes this the channel entry; the power
        // button has no type set.
        channel.setType(3);
        channel.setName("News");
        channel.setExtend("12");
        channel.setOrderIndex(1);
        channel.getCodeList().add(code("2600040022220d05"));
        // Both buttons are written under the module id, power first and the channel with order
        // index 1.
        new BLRmButtonInfoDao(helper()).create(Arrays.asList(power, channel), "panel-ch");

        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RmCustomPanelEditActivity edit = open(RmCustomPanelEditActivity.class, intent);
        ListView list = (ListView) view(edit, "button_listview");
        // The editor lists one row only, the power key; the channel entry is not shown.
        assertEquals(1, list.getAdapter().getCount());
        RmDevice.pressRemote(rm.getDid(), "2600040033330d05");
        tap(view(list.getChildAt(0), "btn_study"));
        settle(2000);
        tapInDialog("Test");
        settle(1000);
        tapInDialog(edit.getString(R.string.str_common_yes));
        tap(edit, "title_right_btn");
        settle(1500);

        // the power key has the learned code, and the channel entry stays, here and in the cloud
        List<BLRmButtonInfo> saved = new BLRmButtonInfoDao(helper()).queryBtnlistWithCode("panel-ch");
        assertEquals(2, saved.size());
        // Saved order stays power then channel; the channel keeps its own code and name through
        // the save.
        assertEquals("2600040033330d05", saved.get(0).getCodeList().get(0).getCode());
        assertEquals("News", saved.get(1).getName());
        assertEquals("2600040022220d05", saved.get(1).getCodeList().get(0).getCode());
        // The cloud copy of the module also still holds both buttons.
        assertEquals(2, RmCustomRemoteTest.cloudButtons(family, "panel-ch").size());
    }

    /**
     * Builds a code record that carries only the hex string, which is all the DAO needs here.
     */
    private static BLRmButtonCodeInfo code(String hex) {
        BLRmButtonCodeInfo code = new BLRmButtonCodeInfo();
        code.setCode(hex);
        return code;
    }
}
