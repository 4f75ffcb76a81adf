/*
 * Holds one corrected channel number together with the province, city and provider it applies to.
 * All of them are primitive fields that are 0 until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A channel number the user corrected, for the area and provider it belongs to.
 */
public class StbChannelModifyInfo {

    private long provinceid;
    private long cityid;
    private long providerid;
    /**
     * An int id, unlike the long area and provider ids; no value is checked when stored.
     */
    private int channelid;
    /**
     * A float, so a channel number need not be whole; a float keeps only about seven significant
     * digits, so very long numbers lose precision.
     */
    private float serialnum;

    public long getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(long provinceid) {
        this.provinceid = provinceid;
    }

    public long getCityid() {
        return cityid;
    }

    public void setCityid(long cityid) {
        this.cityid = cityid;
    }

    public long getProviderid() {
        return providerid;
    }

    public void setProviderid(long providerid) {
        this.providerid = providerid;
    }

    public int getChannelid() {
        return channelid;
    }

    public void setChannelid(int channelid) {
        this.channelid = channelid;
    }

    public float getSerialnum() {
        return serialnum;
    }

    public void setSerialnum(float serialnum) {
        this.serialnum = serialnum;
    }
}
