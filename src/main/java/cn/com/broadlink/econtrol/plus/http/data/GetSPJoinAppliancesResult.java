package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The appliances a plug product can be joined to, and how the product itself is shown.
 */
public class GetSPJoinAppliancesResult extends BaseResult {

    private List<ApplianceInfo> smartplugapplianceinfo = new ArrayList<ApplianceInfo>();

    private SmartPlugAppShowInfo smartplugappshowinfo = new SmartPlugAppShowInfo();

    public List<ApplianceInfo> getSmartplugapplianceinfo() {
        return smartplugapplianceinfo;
    }

    public void setSmartplugapplianceinfo(List<ApplianceInfo> smartplugapplianceinfo) {
        this.smartplugapplianceinfo = smartplugapplianceinfo;
    }

    public SmartPlugAppShowInfo getSmartplugappshowinfo() {
        return smartplugappshowinfo;
    }

    public void setSmartplugappshowinfo(SmartPlugAppShowInfo smartplugappshowinfo) {
        this.smartplugappshowinfo = smartplugappshowinfo;
    }

    /** The product's picture, as a path on the product server. */
    public static class SmartPlugAppShowInfo {
        private String bigicon;

        public String getBigicon() {
            return bigicon;
        }

        public void setBigicon(String bigicon) {
            this.bigicon = bigicon;
        }
    }
}
