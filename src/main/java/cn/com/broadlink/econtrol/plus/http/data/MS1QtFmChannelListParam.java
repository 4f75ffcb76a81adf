/*
 * Carries a category id, a device id string, and the page size and current page of the request.
 * All four are set and read through plain accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Asks the QingTing FM service for one page of the channels of a category.
 */
public class MS1QtFmChannelListParam {

    private int id;
    private String deviceid;
    /**
     * No bounds are enforced here. A zero or negative pagesize or curpage is stored as given, and
     * both default to 0 when never set.
     */
    private int pagesize;
    private int curpage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getCurpage() {
        return curpage;
    }

    public void setCurpage(int curpage) {
        this.curpage = curpage;
    }
}
