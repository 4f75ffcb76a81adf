/*
 * Keeps the search history rows, keyed by a String id. It lists them newest first and can empty
 * the table inside a single transaction.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.MS1SearchHistoryInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MS1SearchHistoryInfoDao extends BaseDaoImpl<MS1SearchHistoryInfo, String> {

    public MS1SearchHistoryInfoDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), MS1SearchHistoryInfo.class);
    }

    public MS1SearchHistoryInfoDao(ConnectionSource connectionSource, Class<MS1SearchHistoryInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<MS1SearchHistoryInfo> queryAllByTime() throws SQLException {
        QueryBuilder<MS1SearchHistoryInfo, String> queryBuilder = queryBuilder();
        // false means descending, so the row with the largest searchTime comes first.
        queryBuilder.orderBy("searchTime", false);
        return query(queryBuilder.prepare());
    }

    /**
     * Deletes each loaded row individually; the transaction undoes every delete if one fails.
     */
    public void clearTable() throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                List<MS1SearchHistoryInfo> list = queryForAll();
                for (MS1SearchHistoryInfo channelInfo : list) {
                    delete(channelInfo);
                }
                return null;
            }
        });
    }

}
