package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;

/**
 * Header of a signed request to the app cloud: the user's session and the signature of the body.
 */
public class UserHeadParam extends BaseHeadParam {

    private String sign;
    private String loginsession;
    private String userid;
    private String familyid;
    private String licenseid;
    private String locate;
    private String countryCode;
    private String identity;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getLicenseid() {
        return licenseid;
    }

    public void setLicenseid(String licenseid) {
        this.licenseid = licenseid;
    }

    public String getLocate() {
        return locate;
    }

    public void setLocate(String locate) {
        this.locate = locate;
    }

   public UserHeadParam() {
   }

   public UserHeadParam(String timestamp, String sign) {
       setTimestamp(timestamp);
       this.sign = sign;
   }

   /**
    * Signs a request to the url (without its query string): MD5 of the url, the timestamp and
    * the body (none when null).
    */
   public void setSign(String url, String body) {
       this.sign = BLEncryptUtils.MD5String(url + getTimestamp() + (body == null ? "" : body));
   }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }
}
