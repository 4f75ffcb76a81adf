/*
 * Declares module creation, bulk update, single edit and deletion; all but the bulk update report
 * through a nested callback interface. Through CreateModuleInterfacer the caller supplies the
 * device and the selected room, then receives module contents, a failure or the created module.
 * The edit and delete callbacks also carry a signal that family data should be refreshed.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.List;

public interface BLModuleModel {

    void createModule(String familyid, String roomId, int aisleId, int type, String oemCode, CreateModuleInterfacer listner);

    /**
     * Synchronous: returns FamilyEditResult directly instead of reporting through a listener.
     */
    FamilyEditResult updateModuleList(List<BLModuleInfo> moduleInfos);

    void updateModuleInfo(final ModuleInfo moduleInfo, OnEditModuleListener listner);

    /**
     * Takes an Object, so the type of module is not checked at compile time.
     */
    void deleteModule(Object module, DeleteInterfacer listner);

    /**
     * Batch form of the create callback, supplying a list of CreateModuleInfo and a device list.
     */
    public interface CreateModuleListInterfacer {
        List<CreateModuleInfo> getCreateModuleList();

        List<BLDNADevice> deviceList();

        void createSuccess(BLModuleInfo moduleInfo);

        void updateFamilyInfo();
    }

    public interface CreateModuleInterfacer {
        BLDNADevice deviceInfo();

        void moduleContet(List<ModuleInfo.ModuleContent> modulecontets);

        BLRoomInfo selectRoom();

        void createFail();

        void createSuccess(BLModuleInfo moduleInfo);

        void updateFamilyInfo();
    }


    /**
     * Reports the deleted module together with any device deleted with it, and separately signals
     * a family data refresh.
     */
    public interface DeleteInterfacer {
        void onDeleteSuccess(BLModuleInfo module, BLDeviceInfo delDevice);

        void onFamilyDataUpdate();
    }

    public interface OnEditModuleListener {

        void onResult(BaseResult baseResult);

        void onFamilyDataUpdate();
    }
}
