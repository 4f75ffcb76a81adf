package cn.com.broadlink.econtrol.plus.http.data;

/**
 * provinceid is a long that defaults to 0 when it is not set.
 */
public class GetCityInfoParam {
    private long provinceid;

    /**
     * @return the provinceid
     */
    public long getProvinceid() {
        return provinceid;
    }

    /**
     * @param provinceid the provinceid to set
     */
    public void setProvinceid(long provinceid) {
        this.provinceid = provinceid;
    }
}
