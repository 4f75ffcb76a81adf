/*
 * Caches the cloud's list of rooms, each row carrying a numeric type. Rooms can be read one type
 * at a time or all together sorted by type, written in batches, or all removed. The batch write
 * and the clearing each run in a single transaction.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.CloudRoomInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class CloudRoomInfoDao extends BaseDaoImpl<CloudRoomInfo, Long> {

    public CloudRoomInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), CloudRoomInfo.class);
    }

    public CloudRoomInfoDao(ConnectionSource connectionSource, Class<CloudRoomInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 根据类型查询房间
     * 
     * @param type
     * @throws SQLException
     */
    public CloudRoomInfo queryTypeRoom(int type) throws SQLException {
        QueryBuilder<CloudRoomInfo, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("type", type);
        List<CloudRoomInfo> list = query(queryBuilder.prepare());

        // Several rows may share a type; only the first the query returns comes back, and null
        // when none match.
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    public List<CloudRoomInfo> queryRoomByType() throws SQLException {
        QueryBuilder<CloudRoomInfo, Long> queryBuilder = queryBuilder();
        // No filter is applied: every row is returned, ordered by type from lowest to highest.
        queryBuilder.orderBy("type", true);
        List<CloudRoomInfo> list = query(queryBuilder.prepare());
        return list;
    }

    /**
     * 向表中新增房间列表
     * 
     * @param list
     * @throws SQLException
     */
    public void intsertCloudData(final List<CloudRoomInfo> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (CloudRoomInfo blRoomInfo : list) {
                    // Upserts by primary key, so inserting the same rooms again updates them.
                    createOrUpdate(blRoomInfo);
                }
                return null;
            }
        });
    }

    /**
     * 清空表
     * 
     * @throws SQLException
     */
    public void clearTable() throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Loads every row and deletes them one at a time inside the transaction; on an
                // empty table nothing happens.
                List<CloudRoomInfo> list = queryForAll();
                for (CloudRoomInfo cloudRoomlInfo : list) {
                    CloudRoomInfoDao.this.delete(cloudRoomlInfo);
                }

                return null;
            }
        });
    }
}
