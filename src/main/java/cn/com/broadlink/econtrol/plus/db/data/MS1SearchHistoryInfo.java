/*
 * Keyed by the search word itself, so the table holds at most one row per word. Searching a word
 * again means updating searchTime on that row.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.MS1SearchHistoryInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A word searched for on the music box, with when it was last searched.
 */
@DatabaseTable(tableName = "ms1SearchHistoryTable", daoClass = MS1SearchHistoryInfoDao.class)
public class MS1SearchHistoryInfo implements Serializable {
    private static final long serialVersionUID = 879327271357882534L;

    /**
     * Primary key: storing a word that is already present needs update or createOrUpdate, because
     * create would fail on the duplicate key.
     */
    @DatabaseField(id = true)
    private String searchKey;
    @DatabaseField
    private long searchTime;

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public long getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }
}
