/*
 * Wraps a command name and the list of MS1APInfo networks, each held as given by plain accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi networks stored on the music box.
 */
public class MS1GetAPInfoReslut implements Serializable {

    private static final long serialVersionUID = 1L;

    private String command;
    /**
     * Non-null and empty by default. getNetworkinfo returns this same list, so adding to the
     * returned list changes this object.
     */
    private List<MS1APInfo> networkinfo = new ArrayList<MS1APInfo>();

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public List<MS1APInfo> getNetworkinfo() {
        return networkinfo;
    }

    public void setNetworkinfo(List<MS1APInfo> networkinfo) {
        this.networkinfo = networkinfo;
    }
}
