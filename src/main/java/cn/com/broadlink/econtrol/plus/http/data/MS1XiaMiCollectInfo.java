/*
 * Holds a collection's long list id, its name and its logo string, through plain accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A song collection of the Xiami music service.
 */
public class MS1XiaMiCollectInfo {

    /**
     * A long, so ids past the int range fit. It defaults to 0 when never set.
     */
    private long list_id;
    private String collect_name;
    private String logo;

    public long getList_id() {
        return list_id;
    }

    public void setList_id(long list_id) {
        this.list_id = list_id;
    }

    public String getCollect_name() {
        return collect_name;
    }

    public void setCollect_name(String collect_name) {
        this.collect_name = collect_name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
