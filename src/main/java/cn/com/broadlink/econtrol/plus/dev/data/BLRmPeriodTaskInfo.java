package cn.com.broadlink.econtrol.plus.dev.data;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

/**
 * An RM period task read from the device: at hour:min on the repeat days, send the codes in
 * codeList; deviceInfo and moduleInfo are the RM and the module it was read for.
 */
public class BLRmPeriodTaskInfo extends BLRmSetPeriodTaskInfo implements Comparable<BLRmPeriodTaskInfo> {
    private static final long serialVersionUID = 57938395061592425L;

    private BLDeviceInfo deviceInfo;
    private BLModuleInfo moduleInfo;

    /**
     * Orders tasks by their time of day, earliest first.
     */
    @Override
    public int compareTo(BLRmPeriodTaskInfo another) {
        return (getHour() * 60 + getMin()) - (another.getHour() * 60 + another.getMin());
    }

    public BLDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(BLDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public BLModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(BLModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }
}
