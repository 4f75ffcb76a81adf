package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A binding sent to the music box ("source-setting") or held for a slot: the command and its sources.
 */
public class MS1BindSourceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String command;
    private List<BindSoureInfo> map = new ArrayList<BindSoureInfo>();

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
