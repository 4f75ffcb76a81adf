/*
 * Keeps per-module status rows under a Long id through ORMLite. Rows are deleted and listed by
 * moduleId, and a save is skipped when the same module already stores the same value.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLModuleStatusInfoDao extends BaseDaoImpl<BLModuleStatusInfo, Long> {
	
	public BLModuleStatusInfoDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), BLModuleStatusInfo.class);
	}
	
	public BLModuleStatusInfoDao(ConnectionSource connectionSource, Class<BLModuleStatusInfo> clazz) throws SQLException {
		super(connectionSource, clazz);
	}
	
	/**
	 * Returns the number of status rows removed. BLModuleInfoDao.deleteModule calls this during
	 * its cascade.
	 */
	public int deleteMoudleStatusByMoudelId(String moudelId) throws SQLException {
		DeleteBuilder<BLModuleStatusInfo, Long> deleteBuilder = deleteBuilder();
		deleteBuilder.where().eq("moduleId", moudelId);
		return this.delete(deleteBuilder.prepare());
	}
	
	public List<BLModuleStatusInfo> queryByMoudelId(String moudelId) throws SQLException {
		QueryBuilder<BLModuleStatusInfo, Long> queryBuilder = queryBuilder();
		queryBuilder.where().eq("moduleId", moudelId);
		return this.query(queryBuilder.prepare());
	}

	/**
	 * Looks for an existing row with this value and moduleId. Only when none exists does it
	 * delegate to the base createOrUpdate, which inserts or updates by id. A duplicate value
	 * writes nothing and returns null, so callers must handle a null status.
	 */
	@Override
	public Dao.CreateOrUpdateStatus createOrUpdate(BLModuleStatusInfo data) throws SQLException {
		Map<String, Object> fieldValues = new HashMap<String, Object>();
		fieldValues.put("value", data.getValue());
		fieldValues.put("moduleId", data.getModuleId());
		if (queryForFieldValues(fieldValues).size() == 0) {
			return super.createOrUpdate(data);
		}
		return null;
	}

}
