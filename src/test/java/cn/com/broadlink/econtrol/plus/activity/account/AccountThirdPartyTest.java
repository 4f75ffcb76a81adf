package cn.com.broadlink.econtrol.plus.activity.account;

import static cn.com.broadlink.econtrol.plus.activity.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.wxapi.WXEntryActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;

/**
 * Third-party sign-in from the log-in page: the Facebook button (Taobao in a Chinese locale). The
 * sign-in services are stand-ins; the account they give is signed in to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountThirdPartyTest {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void facebookSignInLogsIn() {
        AppWalker walker = openAccountMain();
        walker.tap("btn_login");
        Intent next = tapToNextScreen(walker, "btn_login_facebook", 3000);

        assertTrue(AppContents.getUserInfo().getUserNickName().startsWith("Facebook user"));
        assertTrue(!AppContents.getUserInfo().getUserId().isEmpty());
        assertTrue(next.getComponent().getClassName().endsWith("HomePageActivity"));
    }

    /** In Chinese the same button opens the Taobao page; its "Allow" link signs in. */
    @Test
    @Config(qualifiers = "zh")
    public void taobaoSignInLogsIn() throws Exception {
        AppWalker walker = openAccountMain();
        walker.tap("btn_login_facebook");
        assertTrue(walker.current() instanceof TaobaoAuthActivity);
        Activity taobao = walker.current();
        WebView page = (WebView) walker.find("web_view");
        ShadowWebView shadowPage = shadowOf(page);

        // what a person sees on the page, and the link they tap
        String html;
        try (InputStream in = new URL(shadowPage.getLastLoadedUrl()).openStream()) {
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        assertTrue(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
        assertTrue(taobao.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(taobao).getResultCode());

        // the system hands the page's result back to the account screen
        walker.settle(300);
        Activity main = walker.current();
        assertTrue(main instanceof AccountMainActivity);
        Intent started = new Intent(main, TaobaoAuthActivity.class);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(taobao).getResultIntent());
        nextScreen(walker, 3000);

        assertTrue(AppContents.getUserInfo().getUserNickName().startsWith("taobao"));
    }

    /** WeChat is not on the phone here: the button says so and sends nothing. */
    @Test
    public void weChatButtonWithoutWeChat() {
        AppWalker walker = openAccountMain();
        walker.tap("btn_login").tap("btn_login_wechat");
        assertEquals(string(R.string.str_no_wechat_tip), lastToast());
    }

    /**
     * What WeChat hands back after the user allows the sign-in (its auth code, delivered to
     * WXEntryActivity) is traded for a token and the user's info, and signs in.
     */
    @Test
    public void weChatAnswerSignsIn() {
        AppWalker walker = openAccountMain();
        // WeChat starts this screen with its answer; one it does not recognise just closes it
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wxcode1";
        entry.onResp(resp);
        nextScreen(walker, 3000);

        assertTrue(AppContents.getUserInfo().getUserNickName().startsWith("WeChat"));
        assertTrue(!AppContents.getUserInfo().getUserId().isEmpty());
    }

    /** Cancelled in WeChat: its answer closes the entry screen and signs nobody in. */
    @Test
    public void weChatCancelClosesTheEntryScreen() {
        openAccountMain();
        // The screen as WeChat starts it, before the answer reaches it
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);

        assertTrue(entry.isFinishing());
        assertTrue(AppContents.getUserInfo().getUserId() == null || AppContents.getUserInfo().getUserId().isEmpty());
    }
}
