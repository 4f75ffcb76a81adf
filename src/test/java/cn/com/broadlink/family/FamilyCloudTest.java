/*
 * Runs the app's family setup against the local CloudServer through BLFamilyManager. A user is
 * registered with the verification code read back from the server's state, logged in on
 * AppContents, and the manager is initialised with the database helper and the new user id. The
 * test then creates a default family, clears the local family relations, and pulls the family back
 * from the cloud. Last, it checks the manager's list and the room table. The steps run in this
 * order: initEControlSDK before the helper is fetched, and sign-up and login before the manager is
 * initialised or used.
 */
package cn.com.broadlink.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The family job of sign-up and login, through the app's BLFamilyManager. */
@RunWith(RobolectricTestRunner.class)
public class FamilyCloudTest {

    private EControlApplication mApp;
    private DatabaseHelper mHelper;

    @Before
    public void setUp() {
        CloudServer.start();
        // Resetting right after starting clears what earlier tests left on the server.
        CloudServer.reset();
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
        mApp.initEControlSDK();
        mHelper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
    }

    /** Registers and signs the app in as SignUpInfoCompleteFragmnet does. */
    private void signUp(String account) {
        BLAccount.sendRegVCode(account);
        BLRegistParam param = new BLRegistParam();
        param.setPhoneOrEmail(account);
        param.setNickname(account);
        param.setPassword("pw");
        // The code sent above is read from the server's vcodes table, keyed by "register:" plus
        // the account.
        param.setCode(CloudState.<String>table("vcodes").get("register:" + account));
        BLLoginResult result = BLAccount.regist(param, null);
        // An error of 0 means the sign-up succeeded. The result's user id, names and session then
        // fill in the logged-in user.
        assertEquals(0, result.getError());
        AppContents.getUserInfo().login(result.getUserid(), account, "pw", result.getNickname(), result.getIconpath(),
                result.getSex(), result.getBirthday(), result.getLoginsession(), result.getPwdflag(), null);
        // The manager is initialised only after login, and with the new user's id.
        mApp.mBLFamilyManager.init(mHelper, result.getUserid());
    }

    @Test
    public void signUpMakesADefaultFamilyThatALaterLoginChecksOut() throws Exception {
        signUp("a@example.com");
        BLFamilyManager manager = mApp.mBLFamilyManager;
        // Relations are cleared first, so the default family is created on an empty local state.
        manager.deleteAllFamilyUserFamilyRelation(mHelper);
        String familyId = manager.createDefaultFamilyInfo(mHelper);
        assertNotNull(familyId);

        // a new login on a clean phone takes the family and its rooms from the cloud
        manager.deleteAllFamilyUserFamilyRelation(mHelper);
        // The checkout is expected to return Boolean.TRUE. The list then holds only the one family
        // made above, with the default name taken from resources.
        assertEquals(Boolean.TRUE, manager.checkoutCloudBaseFamilyDataToDB(mHelper));
        assertEquals(1, manager.getFamilyList().size());
        assertEquals(familyId, manager.getFamilyList().get(0).getFamilyId());
        assertEquals(mApp.getString(R.string.str_defalut_family_name), manager.getFamilyList().get(0).getName());
        // Three rooms are expected for the default family, read back through
        // FamilyRoomRelationDao.
        assertEquals(3, new FamilyRoomRelationDao(mHelper).queryFamilyAllRoomList(familyId).size());
    }
}
