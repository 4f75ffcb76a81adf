/*
 * Maps a row of dnaKitDirTable through ORMLite. Unlike the other tables here, it names no DAO
 * class, so ORMLite's default DAO serves it.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A product category of the cloud product directory.
 */
@DatabaseTable(tableName = "dnaKitDirTable")
public class DNAKitDirInfo implements Serializable {
    private static final long serialVersionUID = 233686683887575214L;

    /**
     * Primary key supplied by the caller, so there is one row per categoryid. Storing a category
     * that is already present needs update or createOrUpdate rather than create.
     */
    @DatabaseField(id = true)
    private String categoryid;
    @DatabaseField
    private String name;
    @DatabaseField
    private String link;
    @DatabaseField
    private int rank;

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
