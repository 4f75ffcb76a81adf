/*
 * Category record in cloudCategoryInfoTable, keyed by its own dirid. dirpid, dirname, diricon and
 * version are stored as plain strings and rank as an int, and the class has only accessors, with
 * no logic.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.CloudCategoryInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "cloudCategoryInfoTable", daoClass = CloudCategoryInfoDao.class)
public class CloudCategoryInfo implements Serializable {
    private static final long serialVersionUID = -8875180363420508272L;
    /**
     * Primary key supplied by the caller. Saving another object with the same dirid targets the
     * same row.
     */
    @DatabaseField(id=true)
    private String            dirid;
    @DatabaseField
    private String            dirpid;
    @DatabaseField
    private String            dirname;
    @DatabaseField
    private String            diricon;
    @DatabaseField
    private String            version;
    /**
     * Plain int that stays 0 until set.
     */
    @DatabaseField
    private int            rank;

    public String getDirid() {
        return dirid;
    }

    public void setDirid(String dirid) {
        this.dirid = dirid;
    }

    public String getDirpid() {
        return dirpid;
    }

    public void setDirpid(String dirpid) {
        this.dirpid = dirpid;
    }

    public String getDirname() {
        return dirname;
    }

    public void setDirname(String dirname) {
        this.dirname = dirname;
    }

    public String getDiricon() {
        return diricon;
    }

    public void setDiricon(String diricon) {
        this.diricon = diricon;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

}
