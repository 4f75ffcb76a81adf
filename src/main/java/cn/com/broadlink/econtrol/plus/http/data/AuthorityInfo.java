/*
 * One authority: the bizcode that names it and the authname shown for it. It is Serializable so
 * that lists of these can travel in an intent.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class AuthorityInfo implements java.io.Serializable {

    private String bizcode;
    private String authname;

    public String getBizcode() {
        return bizcode;
    }

    public void setBizcode(String bizcode) {
        this.bizcode = bizcode;
    }

    public String getAuthname() {
        return authname;
    }

    public void setAuthname(String authname) {
        this.authname = authname;
    }
}
