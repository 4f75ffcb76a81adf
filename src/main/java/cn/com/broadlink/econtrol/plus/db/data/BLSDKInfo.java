/*
 * Maps a row of sdkInfoTable through ORMLite: a pid, an int type and a version string. The row key
 * is generated by the database, so nothing in the annotations stops two rows for the same pid and
 * type.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLSdkInfoTableDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The version of one downloaded resource (by type) of a product.
 */
@DatabaseTable(tableName = "sdkInfoTable", daoClass = BLSdkInfoTableDao.class)
public class BLSDKInfo implements Serializable {
    private static final long serialVersionUID = 383124793372643644L;

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String pid;
    @DatabaseField
    private int type;
    /**
     * The column is named after the field as it stands. Renaming the field would rename the column
     * and leave the stored versions under the old one.
     */
    @DatabaseField
    private String veriosn;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVeriosn() {
        return veriosn;
    }

    public void setVeriosn(String veriosn) {
        this.veriosn = veriosn;
    }
}
