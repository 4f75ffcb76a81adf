package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A search of the Xiami music service that asks for at most a given number of hits.
 */
public class XiamiSearchParam extends MS1XiamiSearchParam {

    private Integer limit;

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
