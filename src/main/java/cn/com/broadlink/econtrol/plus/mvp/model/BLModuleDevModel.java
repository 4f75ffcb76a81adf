/*
 * Declares tap handling for devices and modules, and a jump to an RM module screen that reports a
 * device-state result through the nested listener.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import android.view.View;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

public interface BLModuleDevModel {

    void clickDevice(BLDeviceInfo device);

    void clickModule(View view, BLModuleInfo module, BLRoomInfo familyRoom, BLModuleStatusInfo moduleStatusInfo);

    void toRmModuleActivity(BLModuleInfo moduleInfo, final OnQueryDeviceStateListener onQueryDeviceStateListener);

    /**
     * Receives the BLStdControlResult passed back by toRmModuleActivity; as a member of an
     * interface it is implicitly static.
     */
    public interface OnQueryDeviceStateListener {
        void onPostExecute(BLStdControlResult result);
    }

	}
