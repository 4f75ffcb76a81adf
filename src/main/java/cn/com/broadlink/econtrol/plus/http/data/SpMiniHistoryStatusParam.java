package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Query of a plug's on/off history between two times ("yyyy-MM-dd/HH:mm:ss", device time), by its
 * MAC without colons.
 */
public class SpMiniHistoryStatusParam {
    private String timestamp;
    private String mac;
    private String timestart;
    private String timeend;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getTimestart() {
        return timestart;
    }

    public void setTimestart(String timestart) {
        this.timestart = timestart;
    }

    public String getTimeend() {
        return timeend;
    }

    public void setTimeend(String timeend) {
        this.timeend = timeend;
    }
}
