/*
 * Keeps the table that links user ids to families. Its deletes are scoped to the signed-in user,
 * whose id comes from AppContents, so they need user info to be present. It lists a user's
 * families through a join with the family table. Its create skips any link whose family and user
 * pair is already stored. Deleting one family link also removes that family's own row, through a
 * BLFamilyInfoDao built on this DAO's connection source.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.UserFamilyRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFamilyRelationDao extends BaseDaoImpl<UserFamilyRelation, Long> {

    public UserFamilyRelationDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), UserFamilyRelation.class);
    }

    public UserFamilyRelationDao(ConnectionSource connectionSource, Class<UserFamilyRelation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Removes every link row of the current user. The linked family rows are left in place.
     */
    public void deleteFamilyRelationDataByUser() throws SQLException {
        DeleteBuilder<UserFamilyRelation, Long> deleteBuilder = this.deleteBuilder();
        deleteBuilder.where().eq("userId", AppContents.getUserInfo().getUserId());
        delete(deleteBuilder.prepare());
    }

    /**
     * Deletes the current user's link to the family first and then the family row by id. The
     * second step runs even when no link row matched.
     */
    public void deleteFamilyRelationData(String familyId) throws SQLException {
        DeleteBuilder<UserFamilyRelation, Long> deleteBuilder = this.deleteBuilder();
        deleteBuilder.where().eq("familyId", familyId).and().eq("userId", AppContents.getUserInfo().getUserId());
        delete(deleteBuilder.prepare());

        BLFamilyInfoDao familyInfoDao = new BLFamilyInfoDao(connectionSource, BLFamilyInfo.class);
        familyInfoDao.deleteFamilyById(familyId);
    }

    /**
     * Joins family rows to the link rows whose userId matches and sorts them by orderIndex
     * ascending. An unknown user id gives an empty list.
     */
    public List<BLFamilyInfo> queryFamilyList(String userId) throws SQLException {
        QueryBuilder<UserFamilyRelation, Long> userFamilyRelationQueryBuilder = this.queryBuilder();
        userFamilyRelationQueryBuilder.where().eq("userId", userId);

        BLFamilyInfoDao familyInfoDao = new BLFamilyInfoDao(connectionSource, BLFamilyInfo.class);
        QueryBuilder<BLFamilyInfo, String> familyInfoQueryBuilder = familyInfoDao.queryBuilder();
        familyInfoQueryBuilder.orderBy("orderIndex", true);
        return familyInfoDao.query(familyInfoQueryBuilder.join(userFamilyRelationQueryBuilder).prepare());
    }

    /**
     * Queries for an existing row with the same familyId and userId before inserting. It returns
     * super.create's row count when it inserts, and 0 when a duplicate exists.
     * data.getFamilyInfo() must not be null, because its family id is read first.
     */
    @Override
    public int create(UserFamilyRelation data) throws SQLException {
        Map<String, Object> map = new HashMap<>();
        map.put("familyId", data.getFamilyInfo().getFamilyId());
        map.put("userId", data.getUserId());
        List<UserFamilyRelation> results = this.queryForFieldValues(map);
        if (results.size() == 0) {
            return super.create(data);
        }
        return 0;
    }
}
