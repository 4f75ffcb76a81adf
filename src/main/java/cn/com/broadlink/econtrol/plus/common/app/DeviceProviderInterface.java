/*
 * Contract for objects that supply a device record and its data values keyed by data code.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

import java.util.Map;

/**
 * 获取设备信息的接口
 */
public interface DeviceProviderInterface {
	
	/**
	 * 获取设备数据
	 * @return  map<dataCode,value>
	 */
	Map<String, Object> getData();
	
	BLDeviceInfo getDeviceInfo();
}
