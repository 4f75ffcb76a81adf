/*
 * Covers the custom remote: a module added from the RM's remotes, keys learned, named and saved,
 * then shown in the grid and sent. Keys are also renamed with a library icon and deleted in edit
 * mode. Local state is read through BLRmButtonInfoDao and the cloud copy through cloudButtons,
 * which the panel tests also call. nameLearnedButton shortcuts learning by opening the naming
 * screen with a code already given. The view helpers search the view tree depth first, so tests
 * can find fields and labels without knowing the layouts.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.CloudState;
import cloud.RmCustomEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.sdk.RmDevice;

/**
 * The custom remote, added from the RM's remotes: a learned button named and saved (the cloud keeps
 * it), shown in the grid and sending its code; then renamed with an icon of the library and deleted
 * in edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class RmCustomRemoteTest {

    /** The module's buttons as the cloud keeps them. */
    static JSONArray cloudButtons(BLFamilyInfo family, String moduleId) {
        // CloudState keeps each family in a families table; its moduleinfo array holds every
        // module saved for that family.
        JSONArray modules = CloudState.<JSONObject>table("families").get(family.getFamilyId()).getJSONArray("moduleinfo");
        for (int i = 0; i < modules.size(); i++) {
            JSONObject module = modules.getJSONObject(i);
            if (moduleId.equals(module.getString("moduleid"))) {
                // A module's buttons are stored as a JSON string in the content field of its first
                // moduledev entry, so that string is parsed again into an array.
                return JSONArray.parseArray(module.getJSONArray("moduledev").getJSONObject(0).getString("content"));
            }
        }
        // Reaching this point means no module with this id was saved to the cloud for the family.
        throw new AssertionError("no module " + moduleId);
    }

    /** Names the code the learning screen hands on and saves it, as RmInputNameActivity does. */
    static void nameLearnedButton(BLModuleInfo module, String code, String name) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODULE", module);
        // Library icon 1 is given as the key's picture; the icon test later changes it to icon 2.
        intent.putExtra("INTENT_URL", RmCustomEndpoints.iconUrl(1));
        intent.putExtra("INTENT_CODE", code);
        RmInputNameActivity input = open(RmInputNameActivity.class, intent);
        // The EditText is searched for inside edit_name_view, which holds it somewhere below.
        firstEditText(view(input, "edit_name_view")).setText(name);
        tap(input, "title_right_btn");
        // Saving goes through the database and the cloud; settling lets that finish before callers
        // read either one.
        settle(1500);
    }

    /**
     * Depth first, children in layout order: returns the view itself if it is an EditText,
     * otherwise the first one found below, or null when the tree holds none.
     */
    static EditText firstEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text on the screen. */
    static void tapText(android.app.Activity activity, String text) {
        // The search starts at the activity window's decor view, so it covers that window only.
        android.view.View found = findText(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no '" + text + "'");
        }
        pause();
        click(found);
        settle(300);
    }

    static android.view.View findText(android.view.View view, String text) {
        // Matches only a shown TextView with exactly this text, so hidden copies of a label are
        // skipped; buttons are TextViews and match too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void learnedButtonIsSavedShownSentRenamedAndDeleted() throws Exception {
        BLFamilyInfo family = start("13800000701");
        BLDeviceInfo rm = rm(family, "RM pro");
        // the RM's "Remotes" → "Custom remote": the tip, then the module is named and saved
        Intent next = TvStbTestSupport.addFromRemotes(rm, "Custom remote");
        assertEquals(RmSelfDefineTipActivity.class.getName(), next.getComponent().getClassName());
        RmSelfDefineTipActivity tip = open(RmSelfDefineTipActivity.class, next);
        tap(tip, "btn_confirm");
        AddRmSubModuleActivity add = open(AddRmSubModuleActivity.class, nextStarted(tip));
        tap(add, "done_btn");
        settle(1500);
        Intent intent = nextStarted(add);
        assertEquals(RmCustomActivity.class.getName(), intent.getComponent().getClassName());
        BLModuleInfo module = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        // Type 20 is the custom remote module that RmCustomActivity is opened with.
        assertEquals(20, module.getType());
        String id = module.getModuleId();
        RmCustomActivity custom = open(RmCustomActivity.class, intent);
        GridView grid = (GridView) view(custom, "module_gridview");

        // the add cell: this RM learns IR and RF, so the remote type is asked first
        pause();
        // With no keys yet, position 0 is the add cell.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle(300);
        Intent typeSelect = nextStarted(custom);
        assertEquals(RMDevRemoteTypeSelectActivity.class.getName(), typeSelect.getComponent().getClassName());
        RMDevRemoteTypeSelectActivity select = open(RMDevRemoteTypeSelectActivity.class, typeSelect);
        // Choosing IR leads to the icon library; the test stops there and names a code directly
        // instead of learning one.
        tap(select, "rl_ir");
        assertEquals(ImageLibMainActivity.class.getName(), nextStarted(select).getComponent().getClassName());

        // learned: the button is named and saved, locally and in the cloud
        nameLearnedButton(module, "2600aabb0d05", "Fan");
        List<BLRmButtonInfo> buttons = new BLRmButtonInfoDao(helper()).queryBtnlistWithCode(id);
        assertEquals(1, buttons.size());
        assertEquals("Fan", buttons.get(0).getName());
        assertEquals("Fan", cloudButtons(family, id).getJSONObject(0).getString("name"));

        // back on the grid the button shows and sends its code
        custom = open(RmCustomActivity.class, intent);
        grid = (GridView) view(custom, "module_gridview");
        // There are two cells: the learned key at position 0 and the add cell after it.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Fan", ((TextView) grid.getChildAt(0).findViewById(
                custom.getResources().getIdentifier("channel_name_view", "id", custom.getPackageName()))).getText().toString());
        pause();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle(600);
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        assertEquals("2600aabb0d05", sent.get(sent.size() - 1));

        // edit mode: tapping the button opens its editor; renamed there with another icon
        custom.onMoreMenuItemClick(1);
        pause();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle(300);
        RmCustomBtnEditActivity edit = open(RmCustomBtnEditActivity.class, nextStarted(custom));
        firstEditText(view(edit, "btn_name_view")).setText("Ceiling fan");
        tap(edit, "title_right_btn");
        settle(1500);
        assertEquals("Ceiling fan", new BLRmButtonInfoDao(helper()).queryBtnlistWithCode(id).get(0).getName());
        assertEquals("Ceiling fan", cloudButtons(family, id).getJSONObject(0).getString("name"));

        // a second key: the "+" tile is the grid's second channel_icon_view now (the key's icon has that id too)
        AppWalker walker = new AppWalker().asSystem().open(RmCustomActivity.class, intent.setClass(app(), RmCustomActivity.class));
        walker.remote("2600ccdd0d05").tap("channel_icon_view#2").settle(500).tap("rl_ir").settle(2000).tap("imagelib_image").settle(3000)
                .tap("btn_send_code").settle(1000).tap(custom.getString(cn.com.broadlink.econtrol.plus.R.string.str_common_yes)).settle(1500)
                .type("edit_name_view", "Light").tap("title_right_btn").settle(3000).tap("Light").settle(500);
        assertEquals(2, new BLRmButtonInfoDao(helper()).queryBtnlistWithCode(id).size());
        sent = RmDevice.sentCodes(rm.getDid());
        assertEquals("2600ccdd0d05", sent.get(sent.size() - 1));

        // deleted in edit mode and saved: gone here and in the cloud, the second key stays
        custom = open(RmCustomActivity.class, intent);
        grid = (GridView) view(custom, "module_gridview");
        // The save label shown in edit mode is what writes the deletion locally and to the cloud;
        // the checks run after it.
        deleteFirstKeyInEditMode(custom, grid);
        tapText(custom, custom.getString(cn.com.broadlink.econtrol.plus.R.string.str_common_save));
        settle(1500);
        buttons = new BLRmButtonInfoDao(helper()).queryBtnlistWithCode(id);
        assertEquals(1, buttons.size());
        assertEquals("Light", buttons.get(0).getName());
        // Only Light remains, because the first key deleted was the renamed Ceiling fan.
        assertEquals(1, cloudButtons(family, id).size());
    }

    /** A key's editor lists the library's icons; the one tapped there is the key's icon once saved. */
    @Test
    public void anIconTappedInTheEditorsGridIsSavedWithTheKey() throws Exception {
        BLFamilyInfo family = start("13800000710");
        BLModuleInfo module = module(family, rm(family, "RM pro"), "custom-icon", 20, null);
        nameLearnedButton(module, "2600aabb0d05", "Fan");
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODULE", module);
        // The editor is given the stored key record, so saving updates that key.
        intent.putExtra("INTENT_OBJECT", new BLRmButtonInfoDao(helper()).queryBtnlistWithCode("custom-icon").get(0));
        RmCustomBtnEditActivity edit = open(RmCustomBtnEditActivity.class, intent);
        // The icon grid fills from the library after loading, so the test waits before reading it.
        settle(1500);
        GridView icons = (GridView) view(edit, "icon_list_view");
        // Adapter items are icon URLs; item 2 is library icon 2, unlike icon 1 set at naming.
        assertEquals(RmCustomEndpoints.iconUrl(2), icons.getAdapter().getItem(2));
        pause();
        icons.performItemClick(icons.getChildAt(2), 2, 0);
        tap(edit, "title_right_btn");
        settle(1500);
        assertEquals(RmCustomEndpoints.iconUrl(2), new BLRmButtonInfoDao(helper()).queryBtnlistWithCode("custom-icon").get(0).getBackgroud());
        // Both the local record and the cloud copy now carry icon 2 instead of icon 1.
        assertEquals(RmCustomEndpoints.iconUrl(2), cloudButtons(family, "custom-icon").getJSONObject(0).getString("backgroud"));
    }

    /** Edit mode on, then the first key's delete badge tapped and confirmed. */
    private static void deleteFirstKeyInEditMode(RmCustomActivity custom, GridView grid) {
        custom.onMoreMenuItemClick(1);
        settle(300);
        pause();
        // The delete badge is found by resource name inside the grid's first child, which is the
        // first key.
        grid.getChildAt(0).findViewById(custom.getResources().getIdentifier("btn_delete", "id", custom.getPackageName()))
                .performClick();
        // Accepting the confirmation removes the key from the grid; saving is left to the caller.
        tapInDialog(custom.getString(cn.com.broadlink.econtrol.plus.R.string.str_common_sure));
    }

    /** In edit mode a key is deleted, then another renamed on its editor: coming back keeps both, and save sends both. */
    @Test
    public void aKeyRenamedInEditModeKeepsTheDeletionMadeBefore() throws Exception {
        BLFamilyInfo family = start("13800000709");
        BLModuleInfo module = module(family, rm(family, "RM pro"), "custom-edit", 20, null);
        nameLearnedButton(module, "2600aabb0d05", "Fan");
        nameLearnedButton(module, "2600ccdd0d05", "Light");
        Intent intent = new Intent(app(), RmCustomActivity.class);
        intent.putExtra("INTENT_MODEL", module);
        // An ActivityController keeps one instance of the grid screen. It can then be paused and
        // stopped while the editor is open, and brought back with its unsaved deletion still in
        // memory.
        org.robolectric.android.controller.ActivityController<RmCustomActivity> controller =
                org.robolectric.Robolectric.buildActivity(RmCustomActivity.class, intent).setup();
        settle(500);
        RmCustomActivity custom = controller.get();
        GridView grid = (GridView) view(custom, "module_gridview");

        deleteFirstKeyInEditMode(custom, grid);
        settle(300);
        pause();
        // After Fan is deleted, position 0 holds Light, whose editor opens in edit mode.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle(300);
        // Stopping the grid screen matches it going to the background under the editor; restart
        // and resume below match coming back.
        controller.pause().stop();
        RmCustomBtnEditActivity edit = open(RmCustomBtnEditActivity.class, nextStarted(custom));
        firstEditText(view(edit, "btn_name_view")).setText("Lamp");
        tap(edit, "title_right_btn");
        settle(1500);
        controller.restart().resume();
        settle(300);

        // A single save must carry both changes: Fan removed and Light renamed to Lamp.
        tapText(custom, custom.getString(cn.com.broadlink.econtrol.plus.R.string.str_common_save));
        settle(1500);
        List<BLRmButtonInfo> buttons = new BLRmButtonInfoDao(helper()).queryBtnlistWithCode("custom-edit");
        assertEquals(1, buttons.size());
        assertEquals("Lamp", buttons.get(0).getName());
        assertEquals(1, cloudButtons(family, "custom-edit").size());
        assertEquals("Lamp", cloudButtons(family, "custom-edit").getJSONObject(0).getString("name"));
    }
}
