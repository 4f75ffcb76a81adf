/*
 * Callback base passed to ConfigHelper: subclasses supply the progress dialog.
 */
package cn.com.broadlink.econtrol.plus.activity.product.service;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import java.util.List;

public abstract class ConfigProductListener {

    public abstract BLProgressDialog getProgressDialog();
    
    /**
     * Override to supply gateway devices, because the default null sends routing down its
     * no-gateway paths.
     */
    public List<BLDeviceInfo> getGetwayDevice(){
        return null;
    }
}
