/*
 * Holds one user id, set and read through a plain getter and setter.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UserIdParam {

    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
