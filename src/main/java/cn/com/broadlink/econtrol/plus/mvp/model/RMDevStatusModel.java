/*
 * Declares a status query for one device id that returns nothing directly.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

public interface RMDevStatusModel {
    void queryDevStatus(String devId);
}
