/*
 * Pairs a camera state code with a time stamp. Both fields are public and set by the constructor.
 */
package cn.com.broadlink.econtrol.plus.data;

public class EZCamStatusInfo {
    public long timeStamp;
    public int state;

    public EZCamStatusInfo(int state, long timeStamp) {
        this.state = state;
        this.timeStamp = timeStamp;
    }
}
