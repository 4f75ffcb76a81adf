package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

/**
 * One row of the voice control talk: a spoken command, an answer, a module to choose, or the help
 * text (type); a module row keeps the command, its action and the button it matched.
 */
public class VoiceControlCmdInfo {

    private int            type;

    private String         content;

    private String         cmd;

    private int            action;

    private BLModuleInfo   moduleInfo;

    private BLRmButtonInfo btnInfo;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public BLModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(BLModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    public BLRmButtonInfo getBtnInfo() {
        return btnInfo;
    }

    public void setBtnInfo(BLRmButtonInfo btnInfo) {
        this.btnInfo = btnInfo;
    }
}
