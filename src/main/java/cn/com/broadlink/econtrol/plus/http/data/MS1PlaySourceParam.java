package cn.com.broadlink.econtrol.plus.http.data;

/**
 * What the music box is to play (a slot or a source URL).
 */
public class MS1PlaySourceParam {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
