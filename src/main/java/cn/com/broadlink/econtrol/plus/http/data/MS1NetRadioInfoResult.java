/*
 * Groups a result code with two separate lists, MS1ChannelAreaInfo areas and MS1NetRadioInfo
 * channels, both types from the db.data package. The lists are independent, and nothing in this
 * class links a channel to its area or checks that the two agree.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.MS1ChannelAreaInfo;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole net radio catalogue: its areas and its channels.
 */
public class MS1NetRadioInfoResult {

    private int code;
    /**
     * Both lists start empty, not null, but a setter can swap in any list, null included.
     */
    private List<MS1ChannelAreaInfo> areainfo = new ArrayList<MS1ChannelAreaInfo>();
    private List<MS1NetRadioInfo> channelinfo = new ArrayList<MS1NetRadioInfo>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<MS1ChannelAreaInfo> getAreainfo() {
        return areainfo;
    }

    public void setAreainfo(List<MS1ChannelAreaInfo> areainfo) {
        this.areainfo = areainfo;
    }

    public List<MS1NetRadioInfo> getChannelinfo() {
        return channelinfo;
    }

    public void setChannelinfo(List<MS1NetRadioInfo> channelinfo) {
        this.channelinfo = channelinfo;
    }
}
