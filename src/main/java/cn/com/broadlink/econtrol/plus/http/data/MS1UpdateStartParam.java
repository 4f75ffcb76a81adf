package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Starts a firmware upgrade of the music box from a URL.
 */
public class MS1UpdateStartParam {

    private String command;
    private String value;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
