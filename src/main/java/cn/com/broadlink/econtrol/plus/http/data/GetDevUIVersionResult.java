/*
 * BaseResult reply listing DevUiVersionInfo entries under sourceurl; the list starts empty, so
 * getSourceurl returns null only after setSourceurl is passed null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class GetDevUIVersionResult extends BaseResult {

    private List<DevUiVersionInfo> sourceurl = new ArrayList<DevUiVersionInfo>();

    /**
     * @return the sourceurl
     */
    public List<DevUiVersionInfo> getSourceurl() {
        return sourceurl;
    }

    /**
     * @param sourceurl the sourceurl to set
     */
    public void setSourceurl(List<DevUiVersionInfo> sourceurl) {
        this.sourceurl = sourceurl;
    }
}
