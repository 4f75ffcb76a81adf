/*
 * Stores module action rows: it lists and deletes them per moduleId, and guards inserts so that
 * only one row per moduleId and actionType pair is kept.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLActionsInfoDao extends BaseDaoImpl<BLActionsInfo, Long> {

    public BLActionsInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLActionsInfo.class);
    }

    public BLActionsInfoDao(ConnectionSource connectionSource, Class<BLActionsInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Results come back in ascending orderIndex; an unknown moduleId gives an empty list.
     */
    public List<BLActionsInfo> queryActionsShowByModule(String moduleId) throws SQLException {
        QueryBuilder<BLActionsInfo, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("moduleId", moduleId);
        queryBuilder.orderBy("orderIndex", true);
        return query(queryBuilder.prepare());
    }

    /**
     * Removes every action of the module in a single DELETE statement rather than row by row.
     */
    public void deleteModuleActionsInfo(String moduleId) throws SQLException {
        DeleteBuilder<BLActionsInfo, Long> deleteBuilder = this.deleteBuilder();
        deleteBuilder.where().eq("moduleId", moduleId);
        this.delete(deleteBuilder.prepare());
    }

    // 同一模块的同一操作类型已存在时不再写入
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(BLActionsInfo data) throws SQLException {
        // Both key values are matched exactly. When a row with the same pair exists, nothing is
        // written even if other fields differ, and null is returned instead of a status, so
        // callers must check for null before reading the result.
        Map<String, Object> keyMap = new HashMap<String, Object>();
        keyMap.put("moduleId", data.getModuleId());
        keyMap.put("actionType", data.getActionType());
        List<BLActionsInfo> queryList = queryForFieldValues(keyMap);

        if (queryList.size() == 0) {
            return super.createOrUpdate(data);
        } else {
            return null;
        }
    }
}
