package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * One device command of a security kit rule: the control data (hex) and the type, mac (without
 * separators), terminal id and key of the device it goes to, its name, its place and delay (s).
 */
public class S1CommandDevicelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String command;

    private int devtype;

    private String commandName;

    private String mac;

    private int terminalId;

    private String publicKey;

    private int order;

    private int delay;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setCommand(int devtype, String command) {
        this.devtype = devtype;
        this.command = command;
    }
}
