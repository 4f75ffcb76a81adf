/*
 * Holds one sub-account record from a reply: family id, access token, account id and an integer
 * expiry time. Its toString prints every field, token included.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

public class EZSubAccountInfo {
    public String familyid;
    public String accesstoken;

    public String accountid;
    public int expiretime;

    @Override
    public String toString() {
        return "EZSubAccountInfo{" +
                "familyid='" + familyid + '\'' +
                ", accesstoken='" + accesstoken + '\'' +
                ", accountid='" + accountid + '\'' +
                ", expiretime=" + expiretime +
                '}';
    }
}
