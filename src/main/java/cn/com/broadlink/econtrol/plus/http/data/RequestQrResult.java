/*
 * Holds the invitation code string the cloud returns, which is null if the answer lacks it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The family's current invitation code.
 */
public class RequestQrResult extends BaseResult {
    private String qrcode;

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
