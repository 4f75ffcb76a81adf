/*
 * Brackets a device status query, delivering its standard control result when it ends.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

public interface RMDevStatusListener {

    public void startQuery();

    public void endQuery(BLStdControlResult result);
}
