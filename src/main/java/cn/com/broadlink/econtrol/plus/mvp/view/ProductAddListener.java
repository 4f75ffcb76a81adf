/*
 * Declares the hand-off points a view offers to product-adding logic: one toConfig method per
 * configuration path, some carrying the device lists to configure, plus access to the view's
 * progress dialog for the caller to show or dismiss.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;
import java.util.List;

public interface ProductAddListener {

    public void toConfigSubDevByScan2Add(List<BLDeviceInfo> subDevices);

    public void toConfigVirtualDev();

    /**
     * 添加子设备
     */
    public void toConfigSubDevByQrCode(List<BLDeviceInfo> subDevices);

    public void toConfigTc(List<BLDeviceInfo> bindDevices);

    public void toConfigSubDevIsVT(BLDNADevice blNDADevice,List<BLDeviceInfo> bindDeviceInfo);

    public void toConfigWiFiDev();

    /**
     * Takes a concrete ArrayList of SDK devices, unlike the other methods, which take List or
     * nothing.
     */
    public void toConfigLocalVirtualDev(ArrayList<BLDNADevice> localVTDevcies);

    public BLProgressDialog getProgressDialog();


}
