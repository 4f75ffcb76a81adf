package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One entry of the assets table sp_action_guid.json: an appliance action type and the device
 * interface it needs (empty when every plug can do it).
 */
public class GuidActionInfo {
    private int action;
    private String guid;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
