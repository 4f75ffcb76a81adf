/*
 * Checks how the HTTP accessors report failures, using the local CloudServer and a closed loopback
 * port. When the server answers with an error code, the code comes back in the result and is
 * toasted with its own text. A refused connection gives null and the network-error toast, and an
 * answer other than OK gives null. The main looper is idled before the latest toast is read, so
 * anything the accessor posted to it has run.
 */
package cn.com.broadlink.econtrol.plus.http;

import android.app.Application;
import android.os.Looper;


import cloud.CloudServer;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The accessors' error handling that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpAccessorErrorTest {

    private Application mApp;

    @Before
    public void setUp() {
        // The server is started first and then reset, so each test begins without what an earlier
        // test left there.
        CloudServer.start();
        CloudServer.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void serverErrorCodeIsShownWithItsText() {
        // The body asks for a retrieve code for an account the server has no record of, and the
        // assertions below expect ERR_NO_ACCOUNT back in the result.
        BLBaseResult result = new BLHttpPostAccessor(mApp).execute(BLApiUrls.cloudBase() + "/account/vcode", null,
                "{\"type\":\"retrieve\",\"account\":\"nobody@example.com\"}", BLBaseResult.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(result);
        assertEquals(BLHttpErrCode.ERR_NO_ACCOUNT, result.getError());
        assertEquals(mApp.getString(R.string.str_http_err_no_account), ShadowToast.getTextOfLatestToast());
        // a code without a text of its own: the callers toast the general data error
        assertEquals(mApp.getString(R.string.data_error), BLHttpErrCode.getErrorMsg(mApp, 12345));
    }

    @Test
    public void refusedConnectionGivesNullAndNetworkError() throws Exception {
        int port;
        // Port 0 asks the system for any free loopback port. The socket is closed at once, so a
        // request to that port is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        RequestTimestampResult result = new BLHttpGetAccessor(mApp).execute("http://127.0.0.1:" + port + "/family/family_request_timestamp",
                null, RequestTimestampResult.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(result);
        assertEquals(mApp.getString(R.string.str_err_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerOtherThanOkGivesNull() {
        // The plain HttpAccessor is called directly. Only its null result is asserted, with no
        // looper idle and no toast check.
        HttpAccessor accessor = new HttpAccessor(mApp, HttpAccessor.METHOD_GET);
        assertNull(accessor.execute(BLApiUrls.cloudBase() + "/no/such/endpoint", null, RequestTimestampResult.class));
    }
}
