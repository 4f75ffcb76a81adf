/*
 * A type with no fields or methods; it carries no data.
 */
package cn.com.broadlink.econtrol.plus.http.data;


public class WeixinDeviceInfo {
}
