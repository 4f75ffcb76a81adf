/*
 * Persists one row per action of a module in the actions table; rows are grouped by moduleId and
 * placed by orderIndex, and each row carries its icon path and free-form extend text.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLActionsInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An action a module offers (an appliance action or a scene action), in the module's order.
 */
@DatabaseTable(tableName = "actionsTable", daoClass = BLActionsInfoDao.class)
public class BLActionsInfo implements Serializable {
    private static final long serialVersionUID = 1768886792407235L;

    /**
     * The database assigns this when the row is created, so a new object holds 0 until it has been
     * saved.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Ties the action to its module; nothing here checks that the module exists.
     */
    @DatabaseField
    private String moduleId;
    @DatabaseField
    private String actionName;
    @DatabaseField
    private int actionType;
    @DatabaseField
    private String iconPath;
    /**
     * Sort position within the module; duplicates are not prevented, so rows with equal values
     * come back in whatever order the query gives.
     */
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private String extend;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
