package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioClassifyDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A net radio classification of the music box.
 */
@DatabaseTable(tableName = "ms1NetRadioClassifyTable", daoClass = MS1NetRadioClassifyDao.class)
public class MS1NetRadioClassify implements Serializable {
    private static final long serialVersionUID = 451243720318749858L;

    /**
     * Row key, in the order the classifications were stored: their ids are not unique (China and
     * music are both "1", foreign and custom both "0").
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String classifyId;
    @DatabaseField
    private String classifyName;

    public String getClassifyId() {
        return classifyId;
    }

    public void setClassifyId(String classifyId) {
        this.classifyId = classifyId;
    }

    public String getClassifyName() {
        return classifyName;
    }

    public void setClassifyName(String classifyName) {
        this.classifyName = classifyName;
    }
}
