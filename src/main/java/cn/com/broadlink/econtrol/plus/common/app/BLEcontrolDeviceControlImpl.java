/*
 * Two static entry points send standard control requests through BLLetWrapperUtil.dnaCtrl with no
 * upload name and no extend value.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.base.BLConfigParam;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

/**
 * @Description：设备控制接口实现
 */
public class BLEcontrolDeviceControlImpl {   
    
    /**
     * 遥控设备控制接口：
     */
    public static BLStdControlResult rmControl(String remote, BLStdControlParam param) {
        // The remote id is passed as the did, and a new default BLConfigParam is built on each
        // call.
        return BLLetWrapperUtil.dnaCtrl(null, remote, null, param, new BLConfigParam());
    }
    
    /**
     * spX控制 
     * @param sdid  设备ID 
     * @param stdCtlParam 标准控制接口参数
     * @return 标准控制接口返回数据
     */
    public static BLStdControlResult spControl(String sdid, BLStdControlParam stdCtlParam) {
        // Same call path as rmControl; only the parameter names differ.
        return BLLetWrapperUtil.dnaCtrl(null, sdid, null, stdCtlParam, new BLConfigParam());
    }
}
