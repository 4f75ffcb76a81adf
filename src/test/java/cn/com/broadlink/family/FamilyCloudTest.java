package cn.com.broadlink.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpRequester;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.EditRoomResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyQrJoinResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyVersionResult;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryQrFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestQrResult;

import com.alibaba.fastjson.JSONObject;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The family jobs of sign-up and login, through the app's BLFamilyManager and its family requests. */
@RunWith(RobolectricTestRunner.class)
public class FamilyCloudTest {

    private EControlApplication mApp;
    private DatabaseHelper mHelper;

    @Before
    public void setUp() {
        CloudServer.start();
        CloudServer.reset();
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
        mApp.initEControlSDK();
        mHelper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
    }

    /** Registers and signs the app in as SignUpInfoCompleteFragmnet does. */
    private String signUp(String account) {
        BLAccount.sendRegVCode(account);
        BLRegistParam param = new BLRegistParam();
        param.setPhoneOrEmail(account);
        param.setNickname(account);
        param.setPassword("pw");
        param.setCode(CloudState.<String>table("vcodes").get("register:" + account));
        BLLoginResult result = BLAccount.regist(param, null);
        assertEquals(0, result.getError());
        AppContents.getUserInfo().login(result.getUserid(), account, "pw", result.getNickname(), result.getIconpath(),
                result.getSex(), result.getBirthday(), result.getLoginsession(), result.getPwdflag(), null);
        mApp.mBLFamilyManager.init(mHelper, result.getUserid());
        return result.getUserid();
    }

    @Test
    public void signUpMakesADefaultFamilyThatALaterLoginChecksOut() throws Exception {
        signUp("a@example.com");
        BLFamilyManager manager = mApp.mBLFamilyManager;
        manager.deleteAllFamilyUserFamilyRelation(mHelper);
        String familyId = manager.createDefaultFamilyInfo(mHelper);
        assertNotNull(familyId);

        // a new login on a clean phone takes the family and its rooms from the cloud
        manager.deleteAllFamilyUserFamilyRelation(mHelper);
        assertEquals(Boolean.TRUE, manager.checkoutCloudBaseFamilyDataToDB(mHelper));
        assertEquals(1, manager.getFamilyList().size());
        assertEquals(familyId, manager.getFamilyList().get(0).getFamilyId());
        assertEquals(mApp.getString(R.string.str_defalut_family_name), manager.getFamilyList().get(0).getName());
        assertEquals(3, new FamilyRoomRelationDao(mHelper).queryFamilyAllRoomList(familyId).size());
    }

    @Test
    public void editsNeedTheCurrentVersionAndOthersSeeNoFamily() throws Exception {
        signUp("b@example.com");
        String familyId = mApp.mBLFamilyManager.createDefaultFamilyInfo(mHelper);
        String version = mApp.mBLFamilyManager.getCloudFamilyVersionSync(familyId).getVersion();

        FamilyHttpRequester requester = new FamilyHttpRequester(mApp);
        String addRoom = "{\"familyid\":\"" + familyId + "\",\"version\":\"%s\",\"manageinfo\":"
                + "[{\"name\":\"Garage\",\"type\":9,\"order\":3,\"action\":\"add\"}]}";
        EditRoomResult stale = requester.request(BLApiUrls.Family.EDIT_ROOM_LIST(), familyId,
                String.format(addRoom, "0"), EditRoomResult.class);
        assertEquals(-2014, stale.getError());
        EditRoomResult added = requester.request(BLApiUrls.Family.EDIT_ROOM_LIST(), familyId,
                String.format(addRoom, version), EditRoomResult.class);
        assertEquals(0, added.getError());
        assertEquals("Garage", added.getAddroom().get(0).getName());

        // the old version is out of date: the whole family comes back, with the new room
        MyFamilyVersionInfo old = new MyFamilyVersionInfo();
        old.setFamilyid(familyId);
        old.setVersion(version);
        List<FamilyDataInfo> data = mApp.mBLFamilyManager.loadCloudFamilyData(Collections.singletonList(old));
        assertEquals(1, data.get(0).getFamilystate());
        assertEquals(4, data.get(0).getRoominfo().size());

        // another user neither lists nor reads it
        signUp("c@example.com");
        assertTrue(mApp.mBLFamilyManager.loadCloudBaseFamilyData().isEmpty());
        FamilyVersionResult other = mApp.mBLFamilyManager.getCloudFamilyVersionSync(familyId);
        assertEquals(-2008, other.getError());
    }

    @Test
    public void anInvitationCodeLetsOneUserJoinOnce() throws Exception {
        signUp("d@example.com");
        String familyId = mApp.mBLFamilyManager.createDefaultFamilyInfo(mHelper);
        // a new family is locked (familylimit 2); the admin lets invited users join
        CloudState.<JSONObject>table("families").get(familyId).getJSONObject("familyinfo").put("familylimit", 1);
        FamilyHttpRequester requester = new FamilyHttpRequester(mApp);
        String code = requester.request(BLApiUrls.Family.REQUEST_FAMILY_QRCODE(), familyId,
                "{\"familyid\":\"" + familyId + "\"}", RequestQrResult.class).getQrcode();

        signUp("e@example.com");
        String asked = "{\"qrcode\":\"" + code.toUpperCase() + "\"}";
        QueryQrFamilyResult info = requester.request(BLApiUrls.Family.REQUEST_QRCODE_FAMILY_INFO(), null, asked,
                QueryQrFamilyResult.class);
        assertEquals(familyId, info.getFamilyid());
        FamilyQrJoinResult joined = requester.request(BLApiUrls.Family.FAMILY_JOIN_BY_QR(), null, asked,
                FamilyQrJoinResult.class);
        assertEquals(familyId, joined.getFamilyid());
        assertEquals(familyId, mApp.mBLFamilyManager.loadCloudBaseFamilyData().get(0).getFamilyinfo().getFamilyid());

        signUp("f@example.com");
        assertEquals(-2008, requester.request(BLApiUrls.Family.FAMILY_JOIN_BY_QR(), null, asked,
                FamilyQrJoinResult.class).getError());
    }
}
