package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Asks the Ximalaya service for one page of the albums or tracks that match a query.
 */
public class MS1XimaSearchParam extends MS1XimaBaseParam {

    private Integer page;
    private String q;

    public MS1XimaSearchParam(String deviceId) {
        super(deviceId);
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }
}
