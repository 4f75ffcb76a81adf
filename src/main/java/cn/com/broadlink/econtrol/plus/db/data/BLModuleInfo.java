/*
 * Module record in moduleTable, keyed by a moduleId the caller supplies. It links the module to a
 * family id, optionally a room id, and a device through did and subDevId. type, followDev,
 * orderIndex and flag are plain ints, while extend and sceneType are free strings that this class
 * never parses. Its only logic is isNeedShowState, which reads type.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "moduleTable", daoClass = BLModuleInfoDao.class)
public class BLModuleInfo implements Serializable {
    private static final long serialVersionUID = 478113376936233173L;

    /**
     * Assigned by the caller rather than generated, so two objects with the same moduleId map to
     * the same row.
     */
    @DatabaseField(id = true)
    private String moduleId;
    @DatabaseField
    private String familyId;
    /**
     * The column accepts null. canBeNull is already ORMLite's default, so this setting only states
     * it explicitly.
     */
    @DatabaseField(canBeNull = true)
    private String roomId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String iconPath;
    @DatabaseField
    private int type;
    @DatabaseField
    private int followDev;
    @DatabaseField
    private String did;
    @DatabaseField
    private String subDevId;
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private int flag;
    @DatabaseField
    private String extend;
    @DatabaseField
    private String sceneType;

    /**
     * True only when type is exactly 1. Every other value, including the default 0, gives false.
     */
    public boolean isNeedShowState() {
        return type == 1;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFollowDev() {
        return followDev;
    }

    public void setFollowDev(int followDev) {
        this.followDev = followDev;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSubDevId() {
        return subDevId;
    }

    public void setSubDevId(String subDevId) {
        this.subDevId = subDevId;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
