package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * A Wi-Fi network stored on the music box; constatus 1 is the one it is connected to.
 */
public class MS1APInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ssid;
    private String psk;
    private int constatus;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPsk() {
        return psk;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public int getConstatus() {
        return constatus;
    }

    public void setConstatus(int constatus) {
        this.constatus = constatus;
    }
}
