/*
 * Public-field holder pairing an action string with a PushTypeInfo that is already created.
 */
package cn.com.broadlink.econtrol.plus.http.data.push;

public class PlatformPushInfo {

    public String  action;
    public PushTypeInfo tokentype= new PushTypeInfo();

}
