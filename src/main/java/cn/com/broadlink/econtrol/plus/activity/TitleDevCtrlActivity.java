/*
 * Base for device control screens that keeps querying the device's offline state while the screen
 * is visible: onResume starts the query for the subclass's device, and onPause stops it.
 */
package cn.com.broadlink.econtrol.plus.activity;

import cn.com.broadlink.econtrol.plus.base.titlebar.TitleBarActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLDevOfflineManager;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

public abstract class TitleDevCtrlActivity extends TitleBarActivity {

    @Override
    protected void onResume() {
        super.onResume();
        BLDevOfflineManager.getInstance(this).startQuery(provideDevInfo());
    }

    @Override
    protected void onPause() {
        super.onPause();
        BLDevOfflineManager.getInstance(this).stopQuery();
    }

    protected abstract BLDeviceInfo provideDevInfo();

}
