/*
 * Air-conditioner settings stored one row per module in the BLCloudAcInfo table: status, mode, tem
 * and three wind values, all plain ints. moduleId is the primary key and is supplied by the
 * caller, not generated. So create fails for an id that is already stored, while createOrUpdate
 * replaces that row.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "BLCloudAcInfo", daoClass = BLCloudAcInfoDao.class)
public class BLCloudAcInfo implements Serializable {
    /**
     * Primary key, which the caller must set before the row is saved.
     */
    @DatabaseField(id = true)
    private String moduleId;
    /**
     * These int columns are 0 until set, and nothing here limits their range.
     */
    @DatabaseField
    private int    status;
    @DatabaseField
    private int    mode;
    @DatabaseField
    private int    tem;
    @DatabaseField
    private int    windIrect;
    @DatabaseField
    private int    windSpeed;
    @DatabaseField
    private int    windSweeper;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTem() {
        return tem;
    }

    public void setTem(int tem) {
        this.tem = tem;
    }

    public int getWindIrect() {
        return windIrect;
    }

    public void setWindIrect(int windIrect) {
        this.windIrect = windIrect;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getWindSweeper() {
        return windSweeper;
    }

    public void setWindSweeper(int windSweeper) {
        this.windSweeper = windSweeper;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

}
