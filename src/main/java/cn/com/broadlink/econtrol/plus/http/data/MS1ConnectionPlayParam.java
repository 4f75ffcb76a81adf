/*
 * Pairs a command name with an int value, both set and read through plain accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Turns the music box's play-on-connect on (1) or off (0).
 */
public class MS1ConnectionPlayParam {

    private String command;
    /**
     * Defaults to 0 when never set, which the class note gives as off.
     */
    private int value;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
