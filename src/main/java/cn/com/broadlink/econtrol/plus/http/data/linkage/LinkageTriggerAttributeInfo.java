/*
 * Groups what triggers a linkage: the conditions, both time and device property, and a list of
 * device property events.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import java.util.ArrayList;
import java.util.List;

public class LinkageTriggerAttributeInfo {

    /**
     * Both start non-null, so getConditionsinfo().getDatetime() can be used on a new instance
     * without null checks.
     */
    private LinkageConditionsInfo conditionsinfo = new LinkageConditionsInfo();
    private List<LinkageDevPropertyInfo> events = new ArrayList<LinkageDevPropertyInfo>();

    public LinkageConditionsInfo getConditionsinfo() {
        return conditionsinfo;
    }

    public void setConditionsinfo(LinkageConditionsInfo conditionsinfo) {
        this.conditionsinfo = conditionsinfo;
    }

    public List<LinkageDevPropertyInfo> getEvents() {
        return events;
    }

    public void setEvents(List<LinkageDevPropertyInfo> events) {
        this.events = events;
    }
}
