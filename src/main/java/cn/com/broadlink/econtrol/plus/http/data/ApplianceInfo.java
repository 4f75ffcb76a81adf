/*
 * One appliance as the cloud describes it, with its icons and its actions. It is Serializable,
 * like the ApplianceActionInfo entries it holds, so the whole object can be passed on in one
 * piece.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class ApplianceInfo implements java.io.Serializable {

    private String name;
    private String icon;
    private String openicon;
    private String closeicon;
    /**
     * The list starts empty, so getActions on an appliance built without actions returns an empty
     * list; setActions can still store null.
     */
    private List<ApplianceActionInfo> actions = new ArrayList<ApplianceActionInfo>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOpenicon() {
        return openicon;
    }

    public void setOpenicon(String openicon) {
        this.openicon = openicon;
    }

    public String getCloseicon() {
        return closeicon;
    }

    public void setCloseicon(String closeicon) {
        this.closeicon = closeicon;
    }

    public List<ApplianceActionInfo> getActions() {
        return actions;
    }

    public void setActions(List<ApplianceActionInfo> actions) {
        this.actions = actions;
    }
}
