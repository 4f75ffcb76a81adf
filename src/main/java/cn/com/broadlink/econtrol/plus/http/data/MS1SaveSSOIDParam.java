/*
 * Pairs a command name with a list of MS1APInfo entries, each carrying ssid, psk and constatus,
 * through plain accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the list of Wi-Fi networks on the music box ("set-networkinfo").
 */
public class MS1SaveSSOIDParam {

    private String command;
    /**
     * Starts empty. getNetworkinfo returns this same list, so entries can be added to it in place.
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
