/*
 * Stand-in for the maker's family SDK (not the real one): families with their rooms, devices and modules.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLFamilyInfo;
import cn.com.broadlink.family.params.BLFamilyRoomInfo;
import cn.com.broadlink.family.params.BLFamilyDeviceInfo;
import cn.com.broadlink.family.params.BLFamilyModuleInfo;
import java.util.List;

public class BLAllFamilyInfoResult extends BLBaseResult {
    private List<AllInfo> allInfos;

    public List<AllInfo> getAllInfos() {
        return allInfos;
    }

    public void setAllInfos(List<AllInfo> allInfos) {
        this.allInfos = allInfos;
    }

    public static class AllInfo {
        private BLFamilyInfo familyInfo;
        private List<BLFamilyRoomInfo> roomInfos;
        private List<BLFamilyDeviceInfo> deviceInfos;
        private List<BLFamilyDeviceInfo> subDeviceInfos;
        private List<BLFamilyModuleInfo> moduleInfos;

        public BLFamilyInfo getFamilyInfo() {
            return familyInfo;
        }

        public void setFamilyInfo(BLFamilyInfo familyInfo) {
            this.familyInfo = familyInfo;
        }

        public List<BLFamilyRoomInfo> getRoomInfos() {
            return roomInfos;
        }

        public void setRoomInfos(List<BLFamilyRoomInfo> roomInfos) {
            this.roomInfos = roomInfos;
        }

        public List<BLFamilyDeviceInfo> getDeviceInfos() {
            return deviceInfos;
        }

        public void setDeviceInfos(List<BLFamilyDeviceInfo> deviceInfos) {
            this.deviceInfos = deviceInfos;
        }

        public List<BLFamilyDeviceInfo> getSubDeviceInfos() {
            return subDeviceInfos;
        }

        public void setSubDeviceInfos(List<BLFamilyDeviceInfo> subDeviceInfos) {
            this.subDeviceInfos = subDeviceInfos;
        }

        public List<BLFamilyModuleInfo> getModuleInfos() {
            return moduleInfos;
        }

        public void setModuleInfos(List<BLFamilyModuleInfo> moduleInfos) {
            this.moduleInfos = moduleInfos;
        }
    }
}
