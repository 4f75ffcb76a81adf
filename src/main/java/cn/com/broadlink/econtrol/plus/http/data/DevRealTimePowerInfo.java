package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One device's power over the last day: 48 half-hour readings in W, oldest first.
 */
public class DevRealTimePowerInfo {
    private String did;
    private float[] powers;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public float[] getPowers() {
        return powers;
    }

    public void setPowers(float[] powers) {
        this.powers = powers;
    }
}
