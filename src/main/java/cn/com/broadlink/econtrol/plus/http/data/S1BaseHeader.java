/*
 * Fills in the user id and login session from the app's current user at construction, and leaves
 * the time window for callers to set. Subclasses such as S1AddIftttParam add their own fields on
 * top of these.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.content.Context;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;

/**
 * Headers of the security kit's cloud requests: the signed-in user and, for history queries, the
 * time window ("yyyy-MM-dd HH:mm:ss", the device's clock).
 */
public class S1BaseHeader {

    /**
     * The user id and session are copied once at construction, so a later sign-in or session
     * change does not reach a header built earlier.
     */
    private String userid;

    private String loginsession;

    /**
     * Both bounds stay null unless set, so a header built for a request other than a history query
     * carries no time window.
     */
    private String timestart;

    private String timeend;

    public S1BaseHeader(Context context) {
        // When no user is signed in, both fields stay null, yet the header is still built, so a
        // request made with it carries no user.
        if (AppContents.getUserInfo() != null) {
            userid = AppContents.getUserInfo().getUserId();
            loginsession = AppContents.getUserInfo().getSession();
        }
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getTimestart() {
        return timestart;
    }

    public void setTimestart(String timestart) {
        this.timestart = timestart;
    }

    public String getTimeend() {
        return timeend;
    }

    public void setTimeend(String timeend) {
        this.timeend = timeend;
    }
}
