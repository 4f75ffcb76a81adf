package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Asks the cloud for the user's latest pushed notices: how many, and whether each answer says if
 * the notice was already read ("queried").
 */
public class QueryNotifyPushParam {

    private String  userid;

    private int     count;

    private boolean queryedflagenable;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isQueryedflagenable() {
        return queryedflagenable;
    }

    public void setQueryedflagenable(boolean queryedflagenable) {
        this.queryedflagenable = queryedflagenable;
    }
}
