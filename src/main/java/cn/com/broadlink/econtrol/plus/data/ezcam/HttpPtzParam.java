/*
 * Holds parameters for a pan-tilt camera command: a token read from saved settings, plus the
 * serial and channel of the given camera.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;

import com.videogo.openapi.bean.EZCameraInfo;

public class HttpPtzParam {
    public String accessToken;//访问令牌
    public String deviceSerial;//设备序列号
    public int channelNo = 0;//通道号,默认是0
    public int direction;//操作命令
    public int speed = 2;//云台速度 ,默认2

    /**
     * Leaves accessToken and deviceSerial null, and keeps the defaults channelNo 0 and speed 2.
     */
    public HttpPtzParam() {
    }

    public HttpPtzParam(EZCameraInfo camerainfo, int direction) {
        this.direction = direction;
        accessToken = AppContents.getSettingInfo().hikToken();
        // When camerainfo is null, deviceSerial stays null and channelNo keeps its default of 0.
        if (camerainfo != null) {
            deviceSerial = camerainfo.getDeviceSerial();
            channelNo = camerainfo.getCameraNo();
        }
    }
}
