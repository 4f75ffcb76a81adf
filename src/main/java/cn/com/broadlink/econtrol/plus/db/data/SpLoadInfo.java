/*
 * Maps a row of spLoadTable through ORMLite. Its only column is the caller-supplied id, which is
 * also the primary key, so a row records nothing more than that the id is present.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.SpLoadInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A smart plug load entry, keyed by id.
 */
@DatabaseTable(tableName = "spLoadTable", daoClass = SpLoadInfoDao.class)
public class SpLoadInfo implements Serializable {
    private static final long serialVersionUID = 591772543328134112L;

    @DatabaseField(id = true)
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
