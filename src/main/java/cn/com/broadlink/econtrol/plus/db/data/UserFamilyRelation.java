/*
 * Row in userFamilyRelationTable that links a user id to a family, which is stored as a foreign
 * BLFamilyInfo in the familyId column. UserFamilyRelationDao's create refuses a second row for the
 * same family and user pair.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.UserFamilyRelationDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "userFamilyRelationTable", daoClass = UserFamilyRelationDao.class)
public class UserFamilyRelation {

    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Must not be null when the row is saved through UserFamilyRelationDao.create, which reads the
     * family id before inserting.
     */
    @DatabaseField(columnName = "familyId", foreign = true)
    private BLFamilyInfo familyInfo;
    @DatabaseField
    private String userId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public BLFamilyInfo getFamilyInfo() {
        return familyInfo;
    }

    public void setFamilyInfo(BLFamilyInfo familyInfo) {
        this.familyInfo = familyInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
