/*
 * Serializable base record of common device fields, keeping the name as raw UTF-8 bytes rather
 * than a String, plus integer flags for sub-device kind, district and lock.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

public class BLDeviceInfo implements Serializable {

    private static final long serialVersionUID = -2850916395784735796L;

    /**
     * 设备UTF8编码名称
     **/
    public byte[] deviceName;

    /**
     * 0：旧子设备
     * 1：新子设备
     */
    public int isNew;

    /**
     * 区域选择
     */
    public int district;

    /**
     * 设备锁
     */
    public int deviceLock;
}
