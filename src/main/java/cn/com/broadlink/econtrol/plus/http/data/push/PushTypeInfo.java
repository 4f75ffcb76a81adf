/*
 * Public-field holder; touser starts as an empty string rather than null, and tousertype starts as
 * "app".
 */
package cn.com.broadlink.econtrol.plus.http.data.push;

public class PushTypeInfo {

    public String touser = "";
    public String tousertype = "app";


}
