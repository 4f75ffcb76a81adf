package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;

/** What the AC screens rest on: a code file is kept only when the cloud sent one, readable with its key. */
@RunWith(RobolectricTestRunner.class)
public class RmAcCodeDownloadTest {

    @Test
    public void onlyARealCodeFileIsKept() throws Exception {
        start("13800000371");
        // a wrong check number: the cloud answers an error, which is not kept as a code file
        BLCloudAcPrensenter wrongId = BLCloudAcPrensenter.init(app(), BLApiUrls.IrdaAPI.CLOUD_GET_AC_IR_BY_IRID() + "3011&fixedid=5");
        assertFalse(wrongId.downLoadIrCodeSyn());
        assertFalse(new File(wrongId.cloudAcCodePath()).exists());

        // a file asked for with another key does not decrypt
        String fileUrl = "http://127.0.0.1:" + System.getProperty("cloud.port") + "/irda/code_file/3013.txt";
        BLCloudAcPrensenter wrongKey = BLCloudAcPrensenter.init(app(), BLFileUtils.getNewUrlByUrlKey(fileUrl, "0011223344556677"));
        assertFalse(wrongKey.downLoadIrCodeSyn());

        // with its own key it does, and a second call uses the kept file
        String key = CloudState.<JSONObject>table("ir_remotes").get("3013").getString("randkey");
        BLCloudAcPrensenter right = BLCloudAcPrensenter.init(app(), BLFileUtils.getNewUrlByUrlKey(fileUrl, key));
        assertTrue(right.downLoadIrCodeSyn());
        assertTrue(right.cloudAcCodeExit());
        assertEquals(32, new cn.com.broadlink.blirdaconlib.BLIrdaConLib().irda_con_get_info(right.cloudAcCodePath()).max_temperature);
        CloudState.<JSONObject>table("ir_remotes").clear();
        assertTrue(right.downLoadIrCodeSyn());
    }
}
