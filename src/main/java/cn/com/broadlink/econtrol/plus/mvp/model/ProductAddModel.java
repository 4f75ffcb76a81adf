/*
 * Declares one product configuration call taking a context, stall number and device list, with
 * results reported to a ProductAddListener.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.mvp.view.ProductAddListener;

import java.util.List;

public interface ProductAddModel {

    void configProduct(Context context, String stallNo, ProductAddListener listener, List<BLDeviceInfo> typeBlist);

}
