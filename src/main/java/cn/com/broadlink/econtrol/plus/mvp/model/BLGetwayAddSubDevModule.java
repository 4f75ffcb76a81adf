/*
 * Declares the calls for gateway sub-devices: list the existing ones, enter and exit add mode,
 * list newly found ones and add one to the gateway.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

public interface BLGetwayAddSubDevModule {

    /**
     * Error code for sub-device overflow; as an interface field it is implicitly public static
     * final, so callers compare result codes with it directly.
     */
    int GETWAY_SUBDEV_OVERFLOW = -90001;

    /**
     * 查询网关子设备列表
     */
    BLSubDevListResult querySubDevList(String gatewayDid);

    /**
     * 进入添加子设备模式
     */
    BLBaseResult intoAddSubDev(String gatewayDid, String smartDid);

    BLSubDevListResult queryNewSubDevList(String gatewayDid);

    /**
     * Overload of the new sub-device query that also takes a subdevid.
     */
    BLSubDevListResult queryNewSubDevList(String gatewayDid, String subdevid);

    BLBaseResult addSubDevToGetway(String mGatewayDid, BLDNADevice subDevice);

    BLBaseResult exitAddSubDev(String gatewayDid);
}
