/*
 * Reads and writes module rows through ORMLite, keyed by a String module id, by building Where
 * clauses over the familyId, roomId, did, subDevId, type and flag columns. Many listing queries
 * leave out rows with flag 2 or type 6 and sort by ascending orderIndex. Deletion goes through
 * deleteModule. It removes a module, then clears its rows in the module-device, actions, status
 * and button tables through DAOs built on the same connection source, and it can recurse into a
 * gateway's sub-device modules. Bulk deletes and bulk saves each run inside one transaction.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLModuleInfoDao extends BaseDaoImpl<BLModuleInfo, String> {
	
	public BLModuleInfoDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), BLModuleInfo.class);
	}
	
	public BLModuleInfoDao(ConnectionSource connectionSource, Class<BLModuleInfo> clazz) throws SQLException {
		super(connectionSource, clazz);
	}
	
	/**
	 * Sets roomId on every row with this did. Sub-device modules are included because subDevId is
	 * not filtered; the three-argument overload narrows this.
	 */
	public void updateModuleRoomId(String did, String roomId) throws SQLException {
		UpdateBuilder<BLModuleInfo, String> updateBuilder = updateBuilder();
		updateBuilder.updateColumnValue("roomId", roomId);
		Where<BLModuleInfo, String> where = updateBuilder.where();
		where.eq("did", did);
		PreparedUpdate<BLModuleInfo> prepare = updateBuilder.prepare();
		this.update(prepare);
	}
	
	public void updateModuleRoomId(String did, String subId, String roomId) throws SQLException {
		UpdateBuilder<BLModuleInfo, String> updateBuilder = updateBuilder();
		updateBuilder.updateColumnValue("roomId", roomId);
		Where<BLModuleInfo, String> where = updateBuilder.where();
		// An empty or null subId selects the device's own rows, whose subDevId is NULL or empty.
		// ORMLite groups clauses left to right, so the filter reads (subDevId IS NULL OR subDevId
		// = '') AND did = ?.
		if (TextUtils.isEmpty(subId)) {
			where.isNull("subDevId");
			where.or();
			where.eq("subDevId", "");
		} else {
			where.eq("subDevId", subId);
		}
		where.and();
		where.eq("did", did);
		PreparedUpdate<BLModuleInfo> prepare = updateBuilder.prepare();
		this.update(prepare);
	}
	
	public List<BLModuleInfo> queryModuleInfoByDeviceId(String did) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("did", did);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	public List<BLModuleInfo> queryModuleInfoBySubDeviceId(String subId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("subDevId", subId);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	/**
	 * Unlike queryModuleListByFamilyId(familyId, type), this applies no flag or type-6 filter and
	 * no ordering.
	 */
	public List<BLModuleInfo> queryModuleInfoByDeviceId(String deviceId, int type) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("did", deviceId);
		where.and();
		where.eq("type", type);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	public List<BLModuleInfo> queryFamilyAllModuleList(String familyId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}
	
	public List<BLModuleInfo> queryFamilyAllModuleList(String familyId, int type) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		where.and();
		where.eq("type", type);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}
	
	/**
	 * Returns family rows of type 15, 16 or 17 whose flag is not 2. A row with a NULL flag also
	 * fails flag <> 2 under SQL comparison rules, so it is left out too.
	 */
	public List<BLModuleInfo> queryFamilyAllTcModuleList(String familyId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		// clauses combine left to right, so the type alternatives come first
		where.eq("type", 15);
		where.or();
		where.eq("type", 16);
		where.or();
		where.eq("type", 17);
		where.and();
		where.eq("familyId", familyId);
		where.and();
		where.ne("flag", 2);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	/**
	 * The eight type alternatives are ORed into one group before the family filter is ANDed on. No
	 * flag filter applies here, so flag-2 rows are returned.
	 */
	public List<BLModuleInfo> queryFamilySwitchModuleList(String familyId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("type", 10);
		where.or();
		where.eq("type", 18);
		where.or();
		where.eq("type", 22);
		where.or();
		where.eq("type", 19);
		where.or();
		where.eq("type", 21);
		where.or();
		where.eq("type", 15);
		where.or();
		where.eq("type", 16);
		where.or();
		where.eq("type", 17);
		where.and();
		where.eq("familyId", familyId);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}
	
	/**
	 * deleteModule calls this to find the modules hanging under a gateway device. They are rows
	 * with the same did and family, a set and non-empty subDevId, and a type other than 6.
	 */
	public List<BLModuleInfo> queryGetwaySubDevModuleList(String familyId, String deviceId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.isNotNull("subDevId");
		where.and();
		where.ne("subDevId", "");
		where.and();
		where.eq("did", deviceId);
		where.and();
		where.eq("familyId", familyId);
		where.and();
		where.ne("type", 6);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	public BLModuleInfo queryCtrCentreModuleInfo(String familyId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		where.and();
		where.eq("type", 4);
		where.and();
		where.isNull("roomId");
		// There is no orderBy, so when several rows match, the database decides which one comes
		// first. An empty result gives null.
		List<BLModuleInfo> list = this.query(queryBuilder.prepare());
		if (!list.isEmpty()) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public List<BLModuleInfo> queryHomeShowModuleList(String familyId, String roomId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		where.and();
		// An empty roomId means roomId IS NULL, i.e. modules not placed in any room. By contrast,
		// queryModuleListByFamilyId(familyId, roomId) drops the room filter entirely.
		if (TextUtils.isEmpty(roomId)) {
			where.isNull("roomId");
		} else {
			where.eq("roomId", roomId);
		}
		where.and();
		where.ne("flag", 2);
		where.and();
		where.ne("type", 6);
		where.and();
		where.ne("type", 5);
		where.and();
		where.ne("type", 104);
		where.and();
		where.ne("type", 104);
		where.and();
		where.ne("type", 103);
		where.and();
		where.ne("type", 102);
		where.and();
		where.ne("type", 101);
		where.and();
		where.ne("type", 14);
		where.and();
		where.ne("type", 4);
		// The flag-2 rows and every listed type are excluded first; the remaining rows are sorted
		// by ascending orderIndex.
		queryBuilder.orderBy("orderIndex", true);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	public List<BLModuleInfo> queryDevModuleListByFamilyId(String familyId , String roomId ) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.not();
		where.isNull("did");
		where.and();
		where.ne("did", "");
		where.and();
		where.eq("familyId", familyId);
		where.and();
		where.eq("roomId", roomId);
		where.and();
		where.ne("type", 6);
		where.and();
		where.ne("type", 5);
		where.and();
		where.ne("type", 104);
		where.and();
		where.ne("type", 104);
		where.and();
		where.ne("type", 103);
		where.and();
		where.ne("type", 102);
		where.and();
		where.ne("type", 101);
		where.and();
		where.ne("type", 14);
		queryBuilder.orderBy("orderIndex", true);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}
	
	/**
	 * Keeps only roomless family modules that are neither flag 2 nor type 6.
	 */
	public List<BLModuleInfo> queryModuleListByFamilyId(String familyId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		where.and();
		where.isNull("roomId");
		where.and();
		where.ne("flag", 2);
		where.and();
		where.ne("type", 6);
		queryBuilder.orderBy("orderIndex",true);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}
	
	public List<BLModuleInfo> queryModuleListByType(String familyId, String roomId, int type) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		where.and();
		// The same empty-room rule as queryHomeShowModuleList applies, but the only other filter
		// is an exact type.
		if (TextUtils.isEmpty(roomId)) {
			where.isNull("roomId");
		} else {
			where.eq("roomId", roomId);
		}
		where.and();
		where.eq("type", type);
		queryBuilder.orderBy("orderIndex", true);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}
	
	public List<BLModuleInfo> queryModuleListByFamilyId(String familyId, String roomId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		// An empty roomId adds no room clause, so the whole family is returned. For example,
		// deleteModuleByRoomId(f, "") deletes every module of family f whose flag is not 2 and
		// whose type is not 6, in every room.
		if (!TextUtils.isEmpty(roomId)) {
			where.and();
			where.eq("roomId", roomId);
		}
		where.and();
		where.ne("flag", 2);
		where.and();
		where.ne("type", 6);
		queryBuilder.orderBy("orderIndex",true);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	/**
	 * Unlike the previous overload, this keeps flag-2 rows but requires a non-empty, non-NULL did.
	 */
	public List<BLModuleInfo> queryAllDevModuleListByFamilyId(String familyId, String roomId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		if (!TextUtils.isEmpty(roomId)) {
			where.and();
			where.eq("roomId", roomId);
		}
		where.and();
		where.ne("did", "");
		where.and();
		where.isNotNull("did");
		where.and();
		where.ne("type", 6);
		queryBuilder.orderBy("orderIndex",true);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	public List<BLModuleInfo> queryModuleListByFamilyId(String familyId, String roomId, int type) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		where.and();
		where.eq("roomId", roomId);
		where.and();
		where.eq("type", type);
		where.and();
		where.ne("flag", 2);
		where.and();
		where.ne("type", 6);
		queryBuilder.orderBy("orderIndex",true);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	public List<BLModuleInfo> queryModuleListByFamilyId(String familyId, int type) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		where.and();
		where.eq("type", type);
		where.and();
		where.ne("flag", 2);
		where.and();
		where.ne("type", 6);
		queryBuilder.orderBy("orderIndex",true);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	/**
	 * Every module of the family goes through deleteModule, whatever its flag or type, so related
	 * rows in other tables are cleared as well.
	 */
	public void deleteModuleByFamilyId(String familyId) throws SQLException {
		List<BLModuleInfo> moduleList = queryAllModuleListByFamilyId(familyId);
		deleteModuleList(moduleList);
	}
	
	public List<BLModuleInfo> queryAllModuleListByFamilyId(String familyId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		where.eq("familyId", familyId);
		PreparedQuery<BLModuleInfo> prepare = queryBuilder.prepare();
		return this.query(prepare);
	}

	public void deleteModuleByRoomId(String familyId, String roomId) throws SQLException {
		List<BLModuleInfo> moduleList = queryModuleListByFamilyId(familyId, roomId);
		deleteModuleList(moduleList);
	}

	/**
	 * callInTransaction commits after the loop finishes. It rolls back if any deleteModule call
	 * throws, so no partial deletion of the list is committed.
	 */
	public void deleteModuleList(final List<BLModuleInfo> moduleList) throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				for (BLModuleInfo moduleInfo : moduleList) {
					deleteModule(moduleInfo);
				}
				return null;
			}
		});
	}

	/**
	 * When several rows match, the first one the database returns is used. No match gives null.
	 */
	public BLModuleInfo queryModuleInfoByDeviceId(String deviceId, String subId) throws SQLException {
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		if (TextUtils.isEmpty(subId)) {
			where.isNull("subDevId");
			where.or();
			where.eq("subDevId", "");
		} else {
			where.eq("subDevId", subId);
		}
		where.and();
		where.eq("did", deviceId);
		List<BLModuleInfo> list = this.query(queryBuilder.prepare());
		if (!list.isEmpty()) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public List<BLModuleInfo> queryModuleListByDeviceId(String familyId, String deviceId, String subId) throws SQLException {
		// An empty deviceId returns null, not an empty list. deleteModule checks did before
		// calling, so it never gets this null.
		if (TextUtils.isEmpty(deviceId)) {
			return null;
		}
		QueryBuilder<BLModuleInfo, String> queryBuilder = queryBuilder();
		Where<BLModuleInfo, String> where = queryBuilder.where();
		if (TextUtils.isEmpty(subId)) {
			where.isNull("subDevId");
			where.or();
			where.eq("subDevId", "");
		} else {
			where.eq("subDevId", subId);
		}
		where.and();
		where.eq("did", deviceId);
		where.and();
		where.eq("familyId", familyId);
		where.and();
		where.ne("type", 6);
		PreparedQuery<BLModuleInfo> prepareQuery = queryBuilder.prepare();
		return this.query(prepareQuery);
	}

	/**
	 * Returns the number of module rows removed. Nothing in the other tables is touched, unlike
	 * deleteModule.
	 */
	public int deleteModuleByDeviceId(String deviceId, String subId) throws SQLException {
		DeleteBuilder<BLModuleInfo, String> deleteBuilder = deleteBuilder();
		Where<BLModuleInfo, String> where = deleteBuilder.where();
		if (TextUtils.isEmpty(subId)) {
			where.isNull("subDevId");
			where.or();
			where.eq("subDevId", "");
		} else {
			where.eq("subDevId", subId);
		}
		where.and();
		where.eq("did", deviceId);
		return this.delete(deleteBuilder.prepare());
	}

	/**
	 * Removes one module and its dependent rows. When the module follows a device and no other
	 * module of that device remains, it also drops the device's room relation and its
	 * module-device links.
	 */
	public void deleteModule(BLModuleInfo moduleInfo) throws SQLException {
		// The row is deleted first, so the remaining-modules query below no longer counts this
		// module.
		deleteById(moduleInfo.getModuleId());
		
		BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(connectionSource, BLModuleDevInfo.class);
		moduleDevTableDao.deleteByModuleId(moduleInfo.getModuleId());
		
		if (moduleInfo.getFollowDev() == 1 
				&& !TextUtils.isEmpty(moduleInfo.getDid())) {
			List<BLModuleInfo> moduleList = queryModuleListByDeviceId(moduleInfo.getFamilyId(), moduleInfo.getDid(), moduleInfo.getSubDevId());
			// An empty list means this was the last non-type-6 module of that device or sub-device
			// in the family.
			if (moduleList.isEmpty()) {
				// The relation is keyed by the sub-device id when one is set. For example, did "A"
				// with subDevId "S" removes the relation for "S", and did "A" with an empty
				// subDevId removes it for "A".
				String deviceId = TextUtils.isEmpty(moduleInfo.getSubDevId()) ? moduleInfo.getDid() : moduleInfo.getSubDevId();
				FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(connectionSource, FamilyDeviceRelation.class);
				familyDeviceRelationDao.deleteRoomDeviceRelationByDeviceId(deviceId);
				// For a main device, every sub-device module under it is deleted recursively. Each
				// of those calls can in turn clear its own sub-device relation.
				if (TextUtils.isEmpty(moduleInfo.getSubDevId())) {
					List<BLModuleInfo> gatewaySubDevModuleList = queryGetwaySubDevModuleList(moduleInfo.getFamilyId(), moduleInfo.getDid());
					for (BLModuleInfo blModuleInfo : gatewaySubDevModuleList) {
						deleteModule(blModuleInfo);
					}
				}
				moduleDevTableDao.deleteByDevId(moduleInfo.getDid(), moduleInfo.getSubDevId());
			}
		}
		
		// These cleanups run for every module, whether or not it follows a device.
		BLActionsInfoDao actionsInfoDao = new BLActionsInfoDao(connectionSource, BLActionsInfo.class);
		actionsInfoDao.deleteModuleActionsInfo(moduleInfo.getModuleId());
		BLModuleStatusInfoDao statusInfoDao = new BLModuleStatusInfoDao(connectionSource, BLModuleStatusInfo.class);
		statusInfoDao.deleteMoudleStatusByMoudelId(moduleInfo.getModuleId());
		if (BLModuleType.isRmModule(moduleInfo.getType())) {
			BLRmButtonInfoDao buttonDao = new BLRmButtonInfoDao(connectionSource, BLRmButtonInfo.class);
			buttonDao.deleteBtnMyModuleId(moduleInfo.getModuleId());
		}
	}

	/**
	 * The module-device rows are read before they are deleted, because after the delete the list
	 * would be empty and no module could be checked.
	 */
	public void deleteDevRelationModule(String did, String subId) throws SQLException {
		BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(connectionSource, BLModuleDevInfo.class);
		List<BLModuleDevInfo> moduleDevList = moduleDevTableDao.queryModuleListByDeviceId(did, subId);
		moduleDevTableDao.deleteByDevId(did, subId);
		for (int i = 0; i < moduleDevList.size(); i++) {
			BLModuleDevInfo moduleDevInfo = moduleDevList.get(i);
			List<BLModuleDevInfo> queryModuleDevList = moduleDevTableDao.queryModuleDevList(moduleDevInfo.getModuleId());
			// A module row is removed only when no other device link is left for it. It is removed
			// with deleteById, without the cascade that deleteModule performs.
			if (queryModuleDevList.isEmpty()) {
				this.deleteById(moduleDevInfo.getModuleId());
			}
		}
	}
	
	public void createOrUpdate(final List<BLModuleInfo> modules) throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				for (BLModuleInfo moduleInfo : modules) {
					// The argument is a single BLModuleInfo, so this call resolves to
					// BaseDaoImpl's single-object createOrUpdate and is not a recursive call. The
					// whole list is saved in one transaction.
					createOrUpdate(moduleInfo);
				}
				return null;
			}
		});
	} 
	
	/**
	 * A lone module is returned unless BLModuleType.isRmModule reports its type. Otherwise the
	 * first type-3 row with an empty subDevId wins. For example, rows of type 3 (no sub-device)
	 * and type 5 return the type-3 row; an empty list returns null.
	 */
	public BLModuleInfo queryMasterModuleInfo(String deviceId) throws SQLException {
		List<BLModuleInfo> list = queryModuleInfoByDeviceId(deviceId);
		if (list.size() == 1 
				&& !BLModuleType.isRmModule(list.get(0).getType())) {
			return list.get(0);
		} 
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == 3 
					&& TextUtils.isEmpty(list.get(i).getSubDevId())) {
				return list.get(i);
			}
		}
		return null;
	}
	
}
