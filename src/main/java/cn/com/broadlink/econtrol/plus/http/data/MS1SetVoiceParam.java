package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Sets one on/off setting of the music box (TF share, voice prompt, sleep mode).
 */
public class MS1SetVoiceParam {

    private String command;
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
