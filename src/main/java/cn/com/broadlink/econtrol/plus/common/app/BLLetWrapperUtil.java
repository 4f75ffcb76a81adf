package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.base.BLConfigParam;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

/**
 * Each control call hands its parameters and result to the upload hook after the SDK returns, so
 * reporting never changes what the caller receives.
 */
public class BLLetWrapperUtil {

    /**
     * @disc:控制
     * @param blApiName 上报用的接口名
     * @param did 设备ID
     * @param extend 扩展信息
     * @param param 标准控制参数
     * @return 返回数据
     */
    public static final BLStdControlResult dnaCtrl(String blApiName, String did, 
            String extend, BLStdControlParam param) {
        BLStdControlResult result = BLLet.Controller.dnaControl(did, extend, param);
        BLAppDataUploadUtils.DeviceCtrl.onDnaCtrl(blApiName, did, extend, param, result);
        return result;
    }
    
    /**
     * @disc:控制
     * @param blApiName 上报用的接口名
     * @param did 设备ID
     * @param extend 扩展信息
     * @param param 标准控制参数
     * @param configParam 未使用
     * @return 返回数据
     */
    public static final BLStdControlResult dnaCtrl(String blApiName, String did, String extend, 
            BLStdControlParam param, BLConfigParam configParam) {
        // configParam is not used, so this behaves exactly like the four-argument overload.
        BLStdControlResult result = BLLet.Controller.dnaControl(did, extend, param);
        BLAppDataUploadUtils.DeviceCtrl.onDnaCtrl(blApiName, did, extend, param, result);
        return result;
    }
    
    
    public static final String dnaCtrl(String blApiName, String did, 
            String extend, String ctrlKey, String param,  BLConfigParam configParam) {
        // Unlike the other overloads, this string form passes the config param through to the SDK.
        String result = BLLet.Controller.dnaControl(did, extend, ctrlKey, param, configParam);
        BLAppDataUploadUtils.DeviceCtrl.onDnaCtrl(blApiName, did, extend, ctrlKey, param, result);
        return result;
    }

}
