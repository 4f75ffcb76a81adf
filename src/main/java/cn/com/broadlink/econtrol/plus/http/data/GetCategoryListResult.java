/*
 * BaseResult reply carrying CloudCategoryInfo entries under dirinfo, plus version and depname
 * strings.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.CloudCategoryInfo;

import java.util.ArrayList;

public class GetCategoryListResult extends BaseResult {

    /**
     * Typed as ArrayList rather than List, so setDirinfo accepts only an ArrayList; it starts
     * empty, so it is non-null until set to null.
     */
    private ArrayList<CloudCategoryInfo> dirinfo = new ArrayList<CloudCategoryInfo>();
    /**
     * Plain string with no parsing or comparison here; both version and depname stay null until
     * set.
     */
    private String version;
    private String depname;

    /**
     * @return the dirinfo
     */
    public ArrayList<CloudCategoryInfo> getDirinfo() {
        return dirinfo;
    }

    /**
     * @param dirinfo the dirinfo to set
     */
    public void setDirinfo(ArrayList<CloudCategoryInfo> dirinfo) {
        this.dirinfo = dirinfo;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getDepname() {
        return depname;
    }

    public void setDepname(String depname) {
        this.depname = depname;
    }
}
