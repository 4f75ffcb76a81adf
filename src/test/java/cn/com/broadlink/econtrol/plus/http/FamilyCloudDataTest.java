package cn.com.broadlink.econtrol.plus.http;

import android.app.Application;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.BLUserInfoUint;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.UserFamilyRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The family data the start needs: from the cloud stand-in into the database and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FamilyCloudDataTest {

    private Application mApp;
    private DatabaseHelper mHelper;

    @Before
    public void setUp() {
        CloudServer.start();
        CloudServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        mHelper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
    }

    @After
    public void tearDown() {
        OpenHelperManager.releaseHelper();
    }

    /** Signs up and logs in through the cloud, as the account screens do. */
    private String signIn(String account, String password) {
        HttpAccessor accessor = new HttpAccessor(mApp, HttpAccessor.METHOD_POST);
        accessor.execute(BLApiUrls.cloudBase() + "/account/vcode", null,
                "{\"type\":\"register\",\"account\":\"" + account + "\"}", String.class);
        String code = CloudState.<String>table("vcodes").get("register:" + account);
        accessor.execute(BLApiUrls.cloudBase() + "/account/register", null, "{\"account\":\"" + account
                + "\",\"password\":\"" + password + "\",\"code\":\"" + code + "\",\"nickname\":\"Ann\"}", String.class);
        JSONObject login = accessor.execute(BLApiUrls.cloudBase() + "/account/login", null,
                "{\"account\":\"" + account + "\",\"password\":\"" + password + "\"}", JSONObject.class);
        BLUserInfoUint user = new BLUserInfoUint(mApp);
        user.login(login.getString("userid"), account, password, "Ann", null, null, null, login.getString("loginsession"), 0);
        AppContents.setUserInfo(user);
        return login.getString("userid");
    }

    @Test
    public void cloudFamilyIsCheckedOutIntoTheDatabase() throws Exception {
        String userId = signIn("ann@example.com", "secret1");
        BLFamilyManager manager = BLFamilyManager.getInstance(mApp);
        manager.init(mHelper, userId);
        String familyId = manager.createDefaultFamilyInfo(mHelper, "Home");
        assertNotNull(familyId);

        // the local copy goes; the cloud keeps the family
        manager.deleteAllFamilyUserFamilyRelation(mHelper);
        assertFalse(manager.hasLocalFamilyData());

        assertEquals(Boolean.TRUE, manager.checkoutCloudBaseFamilyDataToDB(mHelper));
        assertTrue(manager.hasLocalFamilyData());

        // and back from the database, as the next start reads it
        List<BLFamilyInfo> stored = new UserFamilyRelationDao(mHelper).queryFamilyList(userId);
        assertEquals(1, stored.size());
        assertEquals(familyId, stored.get(0).getFamilyId());
        assertEquals("Home", stored.get(0).getName());
        assertFalse(new BLRoomInfoDao(mHelper).queryForAll().isEmpty());
    }
}
