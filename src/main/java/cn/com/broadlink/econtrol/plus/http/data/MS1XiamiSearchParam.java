package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A search of the Xiami music service: the words to look for.
 */
public class MS1XiamiSearchParam {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
