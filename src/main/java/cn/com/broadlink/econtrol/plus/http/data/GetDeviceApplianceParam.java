package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Query of the appliances a plug product can be joined to, by its pid.
 */
public class GetDeviceApplianceParam {
    private String pid;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
