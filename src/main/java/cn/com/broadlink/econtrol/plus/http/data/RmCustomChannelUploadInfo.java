/*
 * Plain carrier of one user-added set-top box channel: who added it, the province, city and
 * provider it belongs to, and the channel's name and serial number. It has no logic of its own.
 * Each field is null until its setter is called.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A channel the user added to a set-top box, told to the IR service as feedback.
 */
public class RmCustomChannelUploadInfo {

    /**
     * Identifies the user who added the channel; it is held as text like the other fields.
     */
    private String userId;
    private String province;
    private String city;
    private String provider;
    private String channelName;
    /**
     * Holds the channel's number as text, so a number with leading zeros such as "007" keeps them.
     */
    private String channelSerialnum;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelSerialnum() {
        return channelSerialnum;
    }

    public void setChannelSerialnum(String channelSerialnum) {
        this.channelSerialnum = channelSerialnum;
    }
}
