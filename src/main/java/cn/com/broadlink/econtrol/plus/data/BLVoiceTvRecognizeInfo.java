/*
 * A mutable holder pairing one remote button with its module. Both fields start null, and the
 * setters store the given references directly.
 */
package cn.com.broadlink.econtrol.plus.data;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

public class BLVoiceTvRecognizeInfo {
    private BLRmButtonInfo btnInfo;
    private BLModuleInfo moduleInfo;

    public BLRmButtonInfo getBtnInfo() {
        return btnInfo;
    }

    public void setBtnInfo(BLRmButtonInfo btnInfo) {
        this.btnInfo = btnInfo;
    }

    public BLModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(BLModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }
}
