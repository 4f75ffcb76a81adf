/*
 * Reads and deletes sleep curve rows keyed by device_id, with ac_num picking one curve of a
 * device. Errors in query and deleteByDeviceId are printed and turned into null or a no-op, while
 * clearTable passes them to the caller.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurve;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class AcSleepCurveDao extends BaseDaoImpl<AcSleepCurve, Long> {

	public AcSleepCurveDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), AcSleepCurve.class);
	}

	public AcSleepCurveDao(ConnectionSource connectionSource, Class<AcSleepCurve> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Returns the first row matching both device_id and ac_num, or null when none matches or the
	 * query throws; if several rows match, the query imposes no order on which comes first.
	 */
	public AcSleepCurve query(String deviceId, long ac_num) {
		QueryBuilder<AcSleepCurve, Long> queryBuilder = queryBuilder();
		Where<AcSleepCurve, Long> where = queryBuilder.where();
		try {
			where.eq("device_id", deviceId).and().eq("ac_num", ac_num);
			List<AcSleepCurve> list = this.query(queryBuilder.prepare());
			if (list.size() == 0) {
				return null;
			} else {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 删除空调的所有睡眠曲线
	 * @param deviceId
	 */
	public void deleteByDeviceId(String deviceId) {
	    QueryBuilder<AcSleepCurve, Long> queryBuilder = queryBuilder();
        Where<AcSleepCurve, Long> where = queryBuilder.where();
        try {
            where.eq("device_id", deviceId);
            List<AcSleepCurve> list = this.query(queryBuilder.prepare());
            if (list.size() == 0) {
                return ;
            } else {
                for (AcSleepCurve acSleepCurve : list) {
                    // Each match is removed by its own primary-key delete outside any transaction,
                    // so an exception midway leaves earlier rows deleted and later ones in place.
                    deleteById(acSleepCurve.getId());
                    BLLog.i("echo", "delete Ac_num------------>" + acSleepCurve.getModule_id());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Deletes rows one by one inside a single transaction, so a failure rolls back every deletion
	 * made in this call.
	 */
	public void clearTable() throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				List<AcSleepCurve> list = queryForAll();
				for (AcSleepCurve acSleepCurve : list) {
					delete(acSleepCurve);
				}
				return null;
			}
		});
	}
}
