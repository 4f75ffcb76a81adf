package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;

/**
 * The air-conditioner code files downloaded for a brand: their urls and ir ids, in the same order.
 */
public class RmBrandAcListResult extends BaseResult {

    private ArrayList<String> url = new ArrayList<String>();
    private ArrayList<String> irids = new ArrayList<String>();

    public ArrayList<String> getUrl() {
        return url;
    }

    public void setUrl(ArrayList<String> url) {
        this.url = url;
    }

    public ArrayList<String> getIrids() {
        return irids;
    }

    public void setIrids(ArrayList<String> irids) {
        this.irids = irids;
    }
}
