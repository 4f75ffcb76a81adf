/*
 * Wraps the access token for a request listing a sub-account's cameras; the no-argument
 * constructor leaves it null.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

public class ZEAccountCamListParam {

    public String accessToken;

    public ZEAccountCamListParam(String accessToken) {
        this.accessToken = accessToken;
    }

    public ZEAccountCamListParam() {
    }
}
