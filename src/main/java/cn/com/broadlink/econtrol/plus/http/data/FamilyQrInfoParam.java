/*
 * Pairs a user id with a QR code string, both plain fields with a getter and setter.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class FamilyQrInfoParam {
    private String userid;
    private String qrcode;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
