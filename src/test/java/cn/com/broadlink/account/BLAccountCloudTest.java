package cn.com.broadlink.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cloud.CloudServer;
import cloud.CloudState;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.base.BLLoginResult;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs through BLAccount as the app calls it, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BLAccountCloudTest {

    @Before
    public void setUp() {
        CloudServer.start();
        CloudServer.reset();
        BLAccount.init(null, null);
    }

    private BLLoginResult register(String account, String password) {
        assertEquals(0, BLAccount.sendRegVCode(account, "+86").getError());
        BLRegistParam param = new BLRegistParam();
        param.setCode(CloudState.<String>table("vcodes").get("register:" + account));
        param.setCountrycode("+86");
        param.setNickname(account);
        param.setPhoneOrEmail(account);
        param.setPassword(password);
        param.setSex("male");
        return BLAccount.regist(param, null);
    }

    @Test
    public void registeredAccountLogsInAndItsSessionIsChecked() {
        BLLoginResult registered = register("13800000001", "secret1");
        assertEquals(0, registered.getError());

        BLLoginResult login = BLAccount.login("13800000001", "secret1");
        assertEquals(0, login.getError());
        assertEquals(registered.getUserid(), login.getUserid());
        assertEquals(login.getLoginsession(), BLAccount.isLoginSuccess().getLoginsession());

        BLGetUserInfoResult info = BLAccount.getUserInfo(Collections.singletonList(login.getUserid()));
        assertEquals(0, info.getError());
        assertEquals("13800000001", info.getInfo().get(0).getNickname());

        // a session the cloud never handed out is refused as expired
        BLLoginResult stale = new BLLoginResult();
        stale.setUserid(login.getUserid());
        stale.setLoginsession("not-a-session");
        BLAccount.localLogin(stale);
        int error = BLAccount.getUserInfo(Collections.singletonList(login.getUserid())).getError();
        assertEquals(true, BLAccount.isLoginExpired(error));
    }

    @Test
    public void wrongPasswordUnknownAccountAndWrongCodeAreRefused() {
        assertEquals(0, register("user@example.com", "secret2").getError());
        assertEquals(-1006, BLAccount.login("user@example.com", "wrong").getError());
        assertEquals(-1008, BLAccount.login("nobody@example.com", "secret2").getError());

        BLAccount.sendRegVCode("13900000002", "+86");
        BLRegistParam param = new BLRegistParam();
        param.setPhoneOrEmail("13900000002");
        param.setPassword("x");
        param.setCode("not-the-code");
        BLLoginResult refused = BLAccount.regist(param, null);
        assertNotNull(refused);
        assertEquals(-1013, refused.getError());
        // an account registered already gets no second registration code
        assertEquals(-1005, BLAccount.sendRegVCode("user@example.com").getError());
    }
}
