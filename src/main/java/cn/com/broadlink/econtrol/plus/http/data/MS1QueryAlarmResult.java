package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The alarms of the music box, each "enable-hour:min-hexweek-slot-mode" or NONE for an empty slot.
 */
public class MS1QueryAlarmResult {

    private int code;
    private String command;
    private String[] map;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String[] getMap() {
        return map;
    }

    public void setMap(String[] map) {
        this.map = map;
    }
}
