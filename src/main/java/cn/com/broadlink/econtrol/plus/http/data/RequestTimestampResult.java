package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The cloud's time stamp and the AES key of the next request.
 */
public class RequestTimestampResult extends BaseResult {

    private String timestamp;
    private String key;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
