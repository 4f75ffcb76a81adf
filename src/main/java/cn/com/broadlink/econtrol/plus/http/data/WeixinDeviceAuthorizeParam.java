/*
 * Request holder pairing a device count, kept as text, with a list of WeixinDeviceInfo entries.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class WeixinDeviceAuthorizeParam {
    /**
     * Defaults to "1" and is not recalculated by setDevice_list, so it does not follow the list's
     * size on its own.
     */
    private String device_num = "1";
    private List<WeixinDeviceInfo> device_list = new ArrayList<WeixinDeviceInfo>();

    public String getDevice_num() {
        return device_num;
    }

    public void setDevice_num(String device_num) {
        this.device_num = device_num;
    }

    public List<WeixinDeviceInfo> getDevice_list() {
        return device_list;
    }

    public void setDevice_list(List<WeixinDeviceInfo> device_list) {
        this.device_list = device_list;
    }

}
