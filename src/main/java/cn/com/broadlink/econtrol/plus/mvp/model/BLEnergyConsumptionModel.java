/*
 * Declares energy queries over a device list: month, year and week consumption as DevElecInfo
 * lists, today's readings as DevRealTimePowerInfo, and current power for one device or for a whole
 * list.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.DevElecInfo;
import cn.com.broadlink.econtrol.plus.http.data.DevRealTimePowerInfo;

import java.util.HashMap;
import java.util.List;

public interface BLEnergyConsumptionModel {

    void setLowTime(String lowTime1, String lowTime2);

    /**
     * 查询当月的数据
     *
     * @param devList 要查询的设备列表
     */
    List<DevElecInfo> queryMonth(List<BLDeviceInfo> devList, int year, int month);

    /**
     * 查询当年的数据
     *
     * @param devList 要查询的设备列表
     */
    List<DevElecInfo> queryYear(List<BLDeviceInfo> devList, int year);

    /**
     * 查询当前一周的数据
     *
     * @param devList 要查询的设备列表
     */
    List<DevElecInfo> queryWeek(List<BLDeviceInfo> devList, int intertime);

    /**
     * 查询今日当前的数据
     *
     * @param devList 要查询的设备列表
     */
    List<DevRealTimePowerInfo> queryToday(List<BLDeviceInfo> devList);

    /**
     * Returns a boxed Float, so an implementation can return null when no reading is available.
     */
    Float queryCurPwr(BLDeviceInfo device);

    /**
     * Batch form of queryCurPwr; results come back keyed by a String rather than in the order of
     * the list.
     */
    HashMap<String, Float> queryCurPwr(List<BLDeviceInfo> deviceList);

}
