/*
 * Stores the channel-area rows of the MS1 radio data and lists them by the ChannelNative column.
 * clearTable and insertData each run inside a single ORMLite transaction, so an exception part-way
 * rolls back that whole batch. A full reload therefore takes two separate transactions:
 * clearTable, then insertData.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.MS1ChannelAreaInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MS1ChannelAreaInfoDao extends BaseDaoImpl<MS1ChannelAreaInfo, Long> {

    public MS1ChannelAreaInfoDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), MS1ChannelAreaInfo.class);
    }

    public MS1ChannelAreaInfoDao(ConnectionSource connectionSource, Class<MS1ChannelAreaInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }
    
    /**
     * Returns every row whose ChannelNative equals the argument, or an empty list when none match.
     */
    public List<MS1ChannelAreaInfo> queryAreaList(String channelNative) throws SQLException{
        QueryBuilder<MS1ChannelAreaInfo, Long> queryBuilder = queryBuilder();
        Where<MS1ChannelAreaInfo, Long> where = queryBuilder.where();
        where.eq("ChannelNative", channelNative);
        
        return query(queryBuilder.prepare());
    }
    
    /**
     * Loads all rows and deletes them one at a time, so the cost grows with table size. The
     * transaction makes the clear all-or-nothing.
     */
    public void clearTable() throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                List<MS1ChannelAreaInfo> list = queryForAll();
                for (MS1ChannelAreaInfo channelInfo : list) {
                    delete(channelInfo);
                }
                return null;
            }
        });
    }

    /**
     * createOrUpdate updates a row whose id already exists and inserts otherwise. An empty list
     * commits nothing.
     */
    public void insertData(final List<MS1ChannelAreaInfo> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (int i = 0; i < list.size(); i++) {
                    createOrUpdate(list.get(i));
                }
                return null;
            }
        });
    }

}
