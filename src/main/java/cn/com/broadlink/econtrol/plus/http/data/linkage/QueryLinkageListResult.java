/*
 * Answer of a linkage list query: the base result plus the linkages, an empty list until set.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import java.util.ArrayList;
import java.util.List;

public class QueryLinkageListResult extends BaseResult {

    /**
     * Each item is a LinkageInfo, which can be passed on in an Intent.
     */
    private List<LinkageInfo> linkages = new ArrayList<LinkageInfo>();

    public List<LinkageInfo> getLinkages() {
        return linkages;
    }

    public void setLinkages(List<LinkageInfo> linkages) {
        this.linkages = linkages;
    }
}
