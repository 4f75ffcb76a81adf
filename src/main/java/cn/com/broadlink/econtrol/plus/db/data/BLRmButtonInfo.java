/*
 * Maps one row of rmButtonTable through ORMLite. The annotated fields are its columns, and the
 * database assigns buttonId when the row is created. codeList lives only in memory and is filled
 * from BLRmButtonCodeInfo rows by buttonId. The class is also Serializable, so a button can be
 * passed whole, together with any codes already loaded into it.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A button of a remote module. Its codes are kept in BLRmButtonCodeInfo rows under buttonId
 * and are loaded into codeList on request.
 */
@DatabaseTable(tableName = "rmButtonTable", daoClass = BLRmButtonInfoDao.class)
public class BLRmButtonInfo implements Serializable {
    /**
     * Changing this value stops previously serialized buttons from being read back.
     */
    private static final long serialVersionUID = 481911646991489140L;

    /**
     * Generated key: it is zero until the row is created, and after that it is the value the code
     * rows are kept under.
     */
    @DatabaseField(generatedId = true)
    private long buttonId;
    @DatabaseField
    private String moduleId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String function;
    @DatabaseField
    private int type;
    @DatabaseField
    private int index;
    @DatabaseField
    private int channelId;
    /**
     * ORMLite names each column after its field as it stands, so renaming this field renames the
     * column.
     */
    @DatabaseField
    private String backgroud;
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private String extend;
    private List<BLRmButtonCodeInfo> codeList = new ArrayList<>();

    public long getButtonId() {
        return buttonId;
    }

    public void setButtonId(long buttonId) {
        this.buttonId = buttonId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getBackgroud() {
        return backgroud;
    }

    public void setBackgroud(String backgroud) {
        this.backgroud = backgroud;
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

    public List<BLRmButtonCodeInfo> getCodeList() {
        return codeList;
    }

    public void setCodeList(List<BLRmButtonCodeInfo> codeList) {
        this.codeList = codeList;
    }
}
