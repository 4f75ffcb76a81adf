/*
 * Keeps rows linking modules to devices, where a device is identified by did plus an optional
 * sdid. Lookups and deletes key either on moduleId or on the did and sdid pair, treating a null
 * sdid and an empty one as the same. Batch insert and full clear run inside transactions.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLModuleDevTableDao extends BaseDaoImpl<BLModuleDevInfo, Integer> {

    public BLModuleDevTableDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLModuleDevInfo.class);
    }

    public BLModuleDevTableDao(ConnectionSource connectionSource, Class<BLModuleDevInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Removes every link of the module in one DELETE statement.
     */
    public void deleteByModuleId(String moduleId) throws SQLException {
        DeleteBuilder<BLModuleDevInfo, Integer> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("moduleId", moduleId);
        this.delete(deleteBuilder.prepare());
    }
    
    // sdid 为空时匹配 sdid 为 null 或空字符串的记录
    public void deleteByDevId(String devId,String sdid) throws SQLException {
        DeleteBuilder<BLModuleDevInfo, Integer> deleteBuilder = deleteBuilder();
        Where<BLModuleDevInfo, Integer> where = deleteBuilder.where();
        // ORMLite combines the clauses left to right, giving ((sdid IS NULL OR sdid = '') AND did
        // = ?), so the did filter applies to both sdid cases; with sdid "s1" it becomes (sdid =
        // 's1' AND did = ?).
        if (TextUtils.isEmpty(sdid)) {
            where.isNull("sdid").or().eq("sdid", "");
        } else {
            where.eq("sdid", sdid);
        }
        where.and().eq("did", devId);
        this.delete(deleteBuilder.prepare());
    }
    

    public List<BLModuleDevInfo> queryModuleDevList(String moduleId) throws SQLException {
        QueryBuilder<BLModuleDevInfo, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("moduleId", moduleId);
        queryBuilder.orderBy("orderIndex", true);
        return query(queryBuilder.prepare());
    }
    
    public List<BLModuleDevInfo> queryModuleListByDeviceId(String devId,String sdid) throws SQLException {
        QueryBuilder<BLModuleDevInfo, Integer> queryBuilder = queryBuilder();
        Where<BLModuleDevInfo, Integer> where = queryBuilder.where();
        if(TextUtils.isEmpty(sdid)) {
            where.isNull("sdid").or().eq("sdid", "");
        } else {
            where.eq("sdid", sdid);
        }
        where.and().eq("did", devId);
        return query(queryBuilder.prepare());
    }
    
    /**
     * Adds moduleId as a third AND clause to the same did and sdid filter; returns the first
     * match, or null when none exists.
     */
    public BLModuleDevInfo queryModuleByDeviceId(String moduleId,String devId, String sdid) throws SQLException{
        QueryBuilder<BLModuleDevInfo, Integer> queryBuilder = queryBuilder();
        Where<BLModuleDevInfo, Integer> where = queryBuilder.where();
        if(TextUtils.isEmpty(sdid)) {
            where.isNull("sdid").or().eq("sdid", "");
        } else {
            where.eq("sdid", sdid);
        }
        where.and().eq("did", devId);
        where.and().eq("moduleId", moduleId);
        List<BLModuleDevInfo> query = query(queryBuilder.prepare());
        if(!query.isEmpty()){
            return query.get(0);
        }
        return null;
    }
	public void insertData(final List<BLModuleDevInfo> list) throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
                for (int i = 0; i < list.size(); i++) {
                    // createOrUpdate decides between insert and update by each row's id, and the
                    // transaction makes a failure undo every row written in this batch.
                    createOrUpdate(list.get(i));
                }
				return null;
			}
		});
	}

	/**
	 * Deletes row by row inside one transaction, so a failure leaves the table as it was.
	 */
	public void clearTable() throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				List<BLModuleDevInfo> list = queryForAll();
				for (BLModuleDevInfo blModuleDevInfo : list) {
					delete(blModuleDevInfo);
				}
				return null;
			}
		});
	}
}
