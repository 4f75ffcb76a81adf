/*
 * Holds the conditions of a linkage: time conditions in datetime and device property conditions in
 * property.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import java.util.ArrayList;
import java.util.List;

public class LinkageConditionsInfo {

    /**
     * Both lists start empty, so the getters return a list that can be added to until a setter
     * replaces it.
     */
    private ArrayList<LinkageConditionTimeInfo> datetime = new ArrayList<LinkageConditionTimeInfo>();
    private List<LinkageDevPropertyInfo> property = new ArrayList<LinkageDevPropertyInfo>();

    public ArrayList<LinkageConditionTimeInfo> getDatetime() {
        return datetime;
    }

    public void setDatetime(ArrayList<LinkageConditionTimeInfo> datetime) {
        this.datetime = datetime;
    }

    public List<LinkageDevPropertyInfo> getProperty() {
        return property;
    }

    public void setProperty(List<LinkageDevPropertyInfo> property) {
        this.property = property;
    }
}
