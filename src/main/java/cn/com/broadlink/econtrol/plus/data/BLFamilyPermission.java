/*
 * Int codes for how family members may operate a shared device.
 */
package cn.com.broadlink.econtrol.plus.data;

public class BLFamilyPermission {
    public static final int PUBLIC = 0; // 0  所有成员都可操作此设备
    public static final int APPLY = 1; // 1  管理员授权之后才可操作此设备
    public static final int PRIVATE = 2; // 2  管理员授权之后才可操作此设备, 非授权成员不显示此设备
}
