/*
 * Stand-in for the maker's family SDK (not the real one): the devices asked that a family holds already.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import java.util.List;

public class BLFamilyConfigedDevicesResult extends BLBaseResult {
    private List<String> configedDevices;

    public List<String> getConfigedDevices() {
        return configedDevices;
    }

    public void setConfigedDevices(List<String> configedDevices) {
        this.configedDevices = configedDevices;
    }
}
