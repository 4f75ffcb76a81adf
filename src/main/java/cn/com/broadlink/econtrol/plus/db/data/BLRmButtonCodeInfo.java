/*
 * Stores one code of a button as a row of the button code table; a button with several codes has
 * one row per code, all sharing its buttonId.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One IR/RF code a button sends, after waiting delay milliseconds, in the button's order.
 */
@DatabaseTable(tableName = "rmButtonCodeTable", daoClass = BLRmButtonCodeInfoDao.class)
public class BLRmButtonCodeInfo implements Serializable {
    private static final long serialVersionUID = 628553106325354544L;

    /**
     * Generated on insert, so two identical codes for one button stay separate rows.
     */
    @DatabaseField(generatedId = true)
    private long codeId;
    @DatabaseField
    private long buttonId;
    /**
     * The raw code text is stored as given; nothing here checks its format.
     */
    @DatabaseField
    private String code;
    /**
     * An int of milliseconds, so the longest wait it can hold is 2147483647 ms, about 24.8 days; a
     * delay of 0 sends without waiting.
     */
    @DatabaseField
    private int delay;
    @DatabaseField
    private int orderIndex;

    public long getCodeId() {
        return codeId;
    }

    public void setCodeId(long codeId) {
        this.codeId = codeId;
    }

    public long getButtonId() {
        return buttonId;
    }

    public void setButtonId(long buttonId) {
        this.buttonId = buttonId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }
}
