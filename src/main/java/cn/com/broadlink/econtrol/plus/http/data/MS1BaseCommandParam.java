package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A music box command that carries only its name.
 */
public class MS1BaseCommandParam {

    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
