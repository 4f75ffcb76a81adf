/*
 * Drives the backup and wish screens against the simulated cloud and checks what lands in its
 * tables. The lamp test learns one key and submits the backup form. It then reads the backup back
 * through the IR service presenter, as the recover screens would. Finally it reopens the form,
 * which comes prefilled, and checks that a second submit edits the single stored row. The AC test
 * starts one-code matching with empty id lists and follows each started intent from the match
 * screen to the fail screen to the wish form, checking the form's validation before and after a
 * brand is typed.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;

/**
 * A lamp's learned keys backed up to the cloud (then the same backup updated, not doubled) and
 * listed back with their codes; an air conditioner whose learned code no remote of the library
 * sends ends on the match-failed page, whose wish for the missing remote needs a type and a brand.
 */
@RunWith(RobolectricTestRunner.class)
public class RmBackupWishTest {

    @Test
    public void lampIsBackedUpListedBackAndUpdated() throws Exception {
        BLFamilyInfo family = start("13800000705");
        BLDeviceInfo rm = rm(family, "RM pro");
        BLModuleInfo lamp = module(family, rm, "lamp2", 19, null);
        // The learned code is stored under the module id and function name. The same hex is
        // compared byte for byte after the backup is read back, so the two strings must change
        // together.
        RmLampCurtainRfTest.learned("lamp2", "on", "2600010203fe0d05");
        Intent intent = new Intent();
        // The same intent opens the form twice, so the second opening sees the module the first
        // submit backed up.
        intent.putExtra("INTENT_MODEL", lamp);

        RmBackUpActivity backup = open(RmBackUpActivity.class, intent);
        ((EditText) view(backup, "input_brand")).setText("Lumo");
        ((EditText) view(backup, "input_model")).setText("L-1");
        tap(backup, "submit");
        // Settling 1500 ms after the submit gives the upload time to reach the cloud before its
        // table is read.
        settle(1500);
        Map<String, JSONObject> backups = CloudState.table("ir_user_brands");
        // Exactly one row shows the first submit created one backup.
        assertEquals(1, backups.size());

        // the user's backups, as the recover screens read them: the lamp's key with its code
        String pid = BLCommonUtils.rmModuleType2Pid(19);
        UserBrandInfoResult list = new BLIRServicePresenter(app()).queryUserBrand(Collections.singletonList(pid), null,
                AppContents.getUserInfo().getUserId());
        assertEquals(1, list.getIrcodeList().size());
        UserBrandInfoResult.UserBrandInfo info = list.getIrcodeList().get(0);
        assertEquals("Lumo", info.getBrand());
        assertEquals("lamp2", info.getModuleid());
        assertEquals("on", info.getData().get(0).getFunction());
        // The code comes back as bytes, so the learned hex is converted the same way before
        // comparing.
        assertArrayEquals(BLCommonUtils.hexStringToByte("2600010203fe0d05"), info.getData().get(0).getCodeList().get(0).getCode());

        // backing up again finds the backup and updates it
        backup = open(RmBackUpActivity.class, intent);
        // The reopened form is prefilled with the stored brand, showing it found the earlier
        // backup.
        assertEquals("Lumo", ((EditText) view(backup, "input_brand")).getText().toString());
        ((EditText) view(backup, "input_brand")).setText("Lumo Home");
        tap(backup, "submit");
        settle(1500);
        // Still one row after the second submit: the backup was updated in place rather than added
        // again.
        assertEquals(1, backups.size());
        // The single row now carries the edited brand under the key brand.
        assertEquals("Lumo Home", backups.values().iterator().next().getString("brand"));
    }

    @Test
    public void anAcMatchThatFailsEndsInAWishThatNeedsTypeAndBrand() throws Exception {
        BLFamilyInfo family = start("13800000706");
        BLDeviceInfo rm = rm(family, "RM pro");
        // one-code matching with no remote pressed: the key learned is one no AC of the library sends
        RmIrTreeResult tree = new RmIrTreeResult();
        tree.setRespbody(new RmIrTreeResult.RespBody());
        tree.getRespbody().setHotircode(new RmIrTreeResult.HotIrCode());
        tree.getRespbody().getHotircode().setIrcodeid(new ArrayList<String>());
        Intent intent = new Intent();
        intent.putExtra("INTENT_DATA", tree);
        intent.putExtra("INTENT_DEVICE", rm);
        intent.putStringArrayListExtra("INTENT_ARRAY", new ArrayList<String>());
        intent.putStringArrayListExtra("INTENT_ARRAY_REF", new ArrayList<String>());
        RmCloudAcMatchActivity match = open(RmCloudAcMatchActivity.class, intent);
        tap(match, "btn_start_match");
        // Matching gets a longer settle (2500 ms) than the other steps before the started intent
        // is read.
        settle(2500);
        Intent next = nextStarted(match);
        assertEquals(RMCloudAcMatchFailActivity.class.getName(), next.getComponent().getClassName());
        // The fail screen is opened with the exact intent the match screen started, so it sees the
        // extras that screen passed on.
        RMCloudAcMatchFailActivity fail = open(RMCloudAcMatchFailActivity.class, next);
        tap(fail, "btn_feedback");
        RMAddWishActivity wish = open(RMAddWishActivity.class, nextStarted(fail));
        // The type field is disabled; the submitted row later shows its type as the
        // air-conditioner string.
        assertTrue(!view(wish, "et_type").isEnabled());
        tap(wish, "btn_submit");
        // Submitting with no brand shows the brand-empty toast, and the next assertion checks that
        // no wish was written.
        assertEquals(wish.getString(R.string.str_add_wish_brand_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(CloudState.table("rm_wishes").isEmpty());

        ((EditText) view(wish, "et_brand")).setText("Breeze");
        tap(wish, "btn_submit");
        settle(1000);
        Map<String, JSONObject> wishes = CloudState.table("rm_wishes");
        assertEquals(1, wishes.size());
        JSONObject sent = wishes.values().iterator().next();
        // The type sent is the air-conditioner string the screen filled in, not something the test
        // typed.
        assertEquals(wish.getString(R.string.str_devices_air_conditioner), sent.getString("type"));
        assertEquals("Breeze", sent.getString("brand"));
        // The model was never typed, so fastjson's getString gives null for it, the key being
        // absent or null.
        assertEquals(null, sent.getString("model"));
    }
}
