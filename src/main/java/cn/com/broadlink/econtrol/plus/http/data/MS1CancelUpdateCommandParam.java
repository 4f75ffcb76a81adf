package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The music box command that declines a downloaded firmware.
 */
public class MS1CancelUpdateCommandParam {

    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
