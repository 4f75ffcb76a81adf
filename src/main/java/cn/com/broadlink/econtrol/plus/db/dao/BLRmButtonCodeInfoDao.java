/*
 * Keeps the ordered code entries of each remote button, linked through the "buttonId" column.
 * create stamps each entry of a list with the button id and its list position as orderIndex inside
 * one transaction. queryCodeListbyBtnId reads the entries back sorted by that index, so the read
 * order matches the saved list.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLRmButtonCodeInfoDao extends BaseDaoImpl<BLRmButtonCodeInfo, Long> {

    /**
     * BLRmButtonCodeInfoDao
     * @param dbHelper
     * @throws SQLException
     */
    public BLRmButtonCodeInfoDao(DatabaseHelper dbHelper) throws SQLException {
        super(dbHelper.getConnectionSource(), BLRmButtonCodeInfo.class);
    }

    /**
     * BLRmButtonCodeInfoDao
     * @param connectionSource
     * @param dataClass
     * @throws SQLException
     */
    public BLRmButtonCodeInfoDao(ConnectionSource connectionSource,
                    Class<BLRmButtonCodeInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * deleteByBtnId
     * @param btnId
     * @return int
     * @throws SQLException
     */
    public int deleteByBtnId(long btnId) throws SQLException {
        // Returns how many rows were removed; a button with no codes gives 0.
        DeleteBuilder<BLRmButtonCodeInfo, Long> deleteBuilder = deleteBuilder();
        Where<BLRmButtonCodeInfo, Long> where = deleteBuilder.where();
        where.eq("buttonId", btnId);
        return deleteBuilder.delete();
    }

    /**
     * queryCodeListbyBtnId
     * @param btnId
     * @return List<BLRmButtonCodeInfo>
     * @throws SQLException
     */
    public List<BLRmButtonCodeInfo> queryCodeListbyBtnId(long btnId) throws SQLException {
        QueryBuilder<BLRmButtonCodeInfo, Long> qb = queryBuilder();
        Where<BLRmButtonCodeInfo, Long> where = qb.where();
        where.eq("buttonId", btnId);
        // Ascending order; entries saved by create come back 0, 1, 2… in list order.
        qb.orderBy("orderIndex", true);
        return qb.query();
    }

    /**
     * create
     * @param codeList
     * @param btnId
     * @throws SQLException
     */
    public void create(final List<BLRmButtonCodeInfo> codeList, final long btnId)
                    throws SQLException {
        // All inserts share one transaction, so a failing insert rolls back the earlier ones. A
        // list of three codes gets orderIndex 0, 1 and 2; an empty list writes nothing. Entries
        // are written with create, not createOrUpdate.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (int i = 0; i < codeList.size(); i++) {
                    codeList.get(i).setButtonId(btnId);
                    codeList.get(i).setOrderIndex(i);
                    create(codeList.get(i));
                }
                return null;
            }
        });
    }
}
