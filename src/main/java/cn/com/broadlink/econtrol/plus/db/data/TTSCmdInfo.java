/*
 * Command text stored in the TTSCmdInfo table with a categroyId string and the ints soures and
 * speed. id is generated on insert.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.TTSCmdInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TTSCmdInfo", daoClass = TTSCmdInfoDao.class)
public class TTSCmdInfo implements Serializable {
    
    /**
     * Filled in by the database on insert and 0 before that.
     */
    @DatabaseField(generatedId=true)
    private int id;
    @DatabaseField
    private String categroyId;
    @DatabaseField
    private String text;
    @DatabaseField
    private int soures;
    /**
     * Starts at 50 on objects built with the no-argument constructor. ORMLite writes the stored
     * value over it when it reads a row.
     */
    @DatabaseField
    private int speed = 50;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSoures() {
        return soures;
    }

    public void setSoures(int soures) {
        this.soures = soures;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCategroyId() {
        return categroyId;
    }

    public void setCategroyId(String categroyId) {
        this.categroyId = categroyId;
    }

}
