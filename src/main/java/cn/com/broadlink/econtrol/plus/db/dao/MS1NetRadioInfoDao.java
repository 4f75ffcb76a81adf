/*
 * Stores network radio channel rows for MS1 and lists them by area column, by type column or by a
 * substring search over three text columns. clearTable and insertData rewrite the table inside
 * ORMLite transactions, so a failure during either one rolls back its whole batch.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MS1NetRadioInfoDao extends BaseDaoImpl<MS1NetRadioInfo, Long> {

    public MS1NetRadioInfoDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), MS1NetRadioInfo.class);
    }

    public MS1NetRadioInfoDao(ConnectionSource connectionSource, Class<MS1NetRadioInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Exact match of the argument against the ChannelEnAreas column.
     */
    public List<MS1NetRadioInfo> queryRadioByChannelName(String channelEnArea) throws SQLException {
        QueryBuilder<MS1NetRadioInfo, Long> queryBuilder = queryBuilder();
        Where<MS1NetRadioInfo, Long> where = queryBuilder.where();
        where.eq("ChannelEnAreas", channelEnArea);

        return query(queryBuilder.prepare());
    }

    /**
     * Exact match of classifyId against the ChannelType column.
     */
    public List<MS1NetRadioInfo> queryRadioByClassifyId(String classifyId) throws SQLException {
        QueryBuilder<MS1NetRadioInfo, Long> queryBuilder = queryBuilder();
        Where<MS1NetRadioInfo, Long> where = queryBuilder.where();
        where.eq("ChannelType", classifyId);

        return query(queryBuilder.prepare());
    }

    /**
     * A row matches when any of the three columns contains search as a substring: "fm" becomes the
     * pattern "%fm%". An empty string yields "%%", which matches every row whose column in
     * question is not null.
     */
    public List<MS1NetRadioInfo> queryRadioLike(String search) throws SQLException {
        QueryBuilder<MS1NetRadioInfo, Long> queryBuilder = queryBuilder();
        Where<MS1NetRadioInfo, Long> where = queryBuilder.where();
        // search text is bound as a query argument, not inlined into the SQL
        where.like("ChannelName", new SelectArg("%" + search + "%"));
        where.or();
        where.like("ChannelAddress", new SelectArg("%" + search + "%"));
        where.or();
        where.like("ChannelEnName", new SelectArg("%" + search + "%"));

        return query(queryBuilder.prepare());
    }

    /**
     * Loads every row and deletes them one by one inside one transaction, so either all rows go or
     * none do.
     */
    public void clearTable() throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                List<MS1NetRadioInfo> list = queryForAll();
                for (MS1NetRadioInfo channelInfo : list) {
                    delete(channelInfo);
                }
                return null;
            }
        });
    }

    /**
     * Each element is inserted, or updated when its id is already stored. An exception rolls back
     * all elements written so far.
     */
    public void insertData(final List<MS1NetRadioInfo> list) throws SQLException {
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
