/*
 * Keeps the cached device table in step with the device list: batches are written by did, a single
 * device is removed along with its relation rows, and a MAC lookup returns one row. Each write
 * runs in an ORMLite transaction on this DAO's connection source, so a failure part-way rolls back
 * the whole batch or the whole delete.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for BLDeviceInfo rows keyed by did.
 */
public class BLDeviceInfoDao extends BaseDaoImpl<BLDeviceInfo, String> {

    public BLDeviceInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLDeviceInfo.class);
    }

    public BLDeviceInfoDao(ConnectionSource connectionSource, Class<BLDeviceInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Inserts or overwrites each device by did, all in one transaction.
     */
    public void insertData(final List<BLDeviceInfo> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (BLDeviceInfo deviceInfo : list) {
                    // createOrUpdate looks the did up first, so a cached device is updated in
                    // place and a new one is inserted; if the list holds a did twice, the later
                    // entry's values win.
                    createOrUpdate(deviceInfo);
                }
                return null;
            }
        });
    }

    /**
     * Removes the device row and the rows tying it to families and rooms.
     */
    public void deleteDevice(final BLDeviceInfo deviceInfo) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                deleteById(deviceInfo.getDid());
                // The relation DAO is opened on the same connection source so that its delete
                // joins this transaction; if it throws, the rollback restores the device row
                // deleted just above.
                FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(connectionSource,
                        FamilyDeviceRelation.class);
                relationDao.deleteRoomDeviceRelationByDeviceId(deviceInfo.getDid());
                return null;
            }
        });
    }

    /**
     * The first device with this MAC, or null.
     */
    public BLDeviceInfo queryDevInfoByMac(String mac) throws SQLException {
        // Nothing makes mac unique, so when several rows match, the row returned depends on the
        // database's order.
        return queryBuilder().where().eq("mac", mac).queryForFirst();
    }
}
