/*
 * Caches SDK records identified by the pair of pid and type, on top of an integer primary key. The
 * overridden upsert first deletes every row with the same pid and type, so writes through it leave
 * at most one row for that pair. Lookups read either the first row for a pair or every pid of one
 * type.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLSDKInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BLSdkInfoTableDao extends BaseDaoImpl<BLSDKInfo, Integer> {

    public BLSdkInfoTableDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLSDKInfo.class);
    }

    public BLSdkInfoTableDao(ConnectionSource connectionSource, Class<BLSDKInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 先删除相同 pid 和类型的记录，再写入
     * 
     * @see com.j256.ormlite.dao.BaseDaoImpl#createOrUpdate(java.lang.Object)
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(BLSDKInfo sdkInfo) throws SQLException {
        // Deleting by pid and type before the upsert means a record whose integer id differs from
        // the cached one still replaces it, instead of adding a second row for the same pair.
        DeleteBuilder<BLSDKInfo, Integer> deleteBuilder = deleteBuilder();
        Where<BLSDKInfo, Integer> where = deleteBuilder.where();
        where.eq("pid", sdkInfo.getPid()).and().eq("type", sdkInfo.getType());

        delete(deleteBuilder.prepare());
        return super.createOrUpdate(sdkInfo);
    }

    /**
     * 通过类型和pid查找sdk
     * 
     * @param type
     * @param pid
     * @throws SQLException
     */
    public BLSDKInfo querySDKInfo(int type, String pid) throws SQLException {
        QueryBuilder<BLSDKInfo, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("pid", pid).and().eq("type", type);
        List<BLSDKInfo> list = query(queryBuilder.prepare());
        // Returns null when nothing matches; if several rows match, only the first the query
        // returns is used.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * 根据SDK type 查找所有SDK支持pid
     * 
     * @param type
     * @return
     * @throws SQLException
     */
    public List<String> queryAllPidByType(int type) throws SQLException {
        List<String> pids = new ArrayList<String>();

        QueryBuilder<BLSDKInfo, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("type", type);
        List<BLSDKInfo> list = query(queryBuilder.prepare());
        // Never returns null: with no rows of this type the empty list is returned.
        if (list != null && list.size() > 0) {
            for (BLSDKInfo blDeviceInfo : list) {
                pids.add(blDeviceInfo.getPid());
            }
        }

        return pids;
    }
}
