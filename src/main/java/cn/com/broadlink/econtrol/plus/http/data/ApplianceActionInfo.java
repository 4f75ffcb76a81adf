/*
 * One action of an appliance as the cloud lists it: a plain bean that ApplianceInfo holds in its
 * actions list. It is Serializable so that it can travel together with that appliance.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class ApplianceActionInfo implements java.io.Serializable {

    private String name;
    /**
     * The int fields type and order stay 0 when nothing sets them.
     */
    private int type;
    private String highlighticon;
    private String lowlighticon;
    private int order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHighlighticon() {
        return highlighticon;
    }

    public void setHighlighticon(String highlighticon) {
        this.highlighticon = highlighticon;
    }

    public String getLowlighticon() {
        return lowlighticon;
    }

    public void setLowlighticon(String lowlighticon) {
        this.lowlighticon = lowlighticon;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
