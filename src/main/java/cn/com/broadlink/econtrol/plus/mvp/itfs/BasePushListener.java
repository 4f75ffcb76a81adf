package cn.com.broadlink.econtrol.plus.mvp.itfs;

import cn.com.broadlink.base.BLBaseResult;

/**
 * Outcome of a push service request (e.g. unbinding the user from push at logout).
 */
public interface BasePushListener {

    void onSucc(BLBaseResult result);

    void onFail(String message);
}
