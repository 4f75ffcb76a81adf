/*
 * Holds a code, a command name and a list of BindSoureInfo entries, each kept and handed back
 * unchanged by a plain getter and setter.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A music box's answer about one bound source (parsed from the device's data).
 */
public class M1BindSourceResult implements Serializable {

    private int code;
    private String command;
    /**
     * Starts as an empty list, so it is never null unless setMap passes null. getMap returns this
     * same list, so changes made through it land here.
     */
    private List<BindSoureInfo> map = new ArrayList<BindSoureInfo>();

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

    public List<BindSoureInfo> getMap() {
        return map;
    }

    public void setMap(List<BindSoureInfo> map) {
        this.map = map;
    }
}
