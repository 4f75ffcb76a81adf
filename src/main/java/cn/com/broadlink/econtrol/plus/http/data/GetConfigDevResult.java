package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * configdev starts empty.
 */
public class GetConfigDevResult extends BaseResult{
    private List<String> configdev = new ArrayList<String>();

    /**
     * @return the configdev
     */
    public List<String> getConfigdev() {
        return configdev;
    }

    /**
     * @param configdev the configdev to set
     */
    public void setConfigdev(List<String> configdev) {
        this.configdev = configdev;
    }
}
