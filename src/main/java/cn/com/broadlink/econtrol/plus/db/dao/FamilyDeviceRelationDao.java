/*
 * Maintains the rows that link devices to families and rooms, and reads device lists through them.
 * A relation row carries a device id (did), an optional sdid, an optional room id and a family id,
 * and create will not add a second row with the same four values. Most list queries build a
 * relation filter and join it into a BLDeviceInfo query, so only devices with a matching relation
 * come back, de-duplicated, ordered by deviceType and without pids starting with "HM". Apart from
 * the two-argument delete, the deletes and the room update match on one column, so they reach that
 * id's rows in every family.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 家庭、房间和设备关系缓存表
 */
public class FamilyDeviceRelationDao extends BaseDaoImpl<FamilyDeviceRelation, Long> {

    public FamilyDeviceRelationDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), FamilyDeviceRelation.class);
    }

    public FamilyDeviceRelationDao(ConnectionSource connectionSource, Class<FamilyDeviceRelation> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 查询设备所在房间
     * 
     * @param deviceId
     */
    public BLRoomInfo queryDeviceRoom(String deviceId) throws SQLException {
        QueryBuilder<FamilyDeviceRelation, Long> queryBuilder = queryBuilder();
        Where<FamilyDeviceRelation, Long> where = queryBuilder.where();
        where.eq("did", deviceId);
        where.and();
        where.isNull("sdid");// 只查没有sdid的记录
        // Several relation rows can match one did; the first one returned decides the room.
        List<FamilyDeviceRelation> list = query(queryBuilder.prepare());
        BLRoomInfo roomInfo = null;
        if (!list.isEmpty()) {
            BLRoomInfoDao roomInfoDao = new BLRoomInfoDao(connectionSource, BLRoomInfo.class);
            // A null or empty roomId means the device has no room and null is returned. Null also
            // comes back when no row matches or when the room id is not found in the room table.
            if (!TextUtils.isEmpty(list.get(0).getRoomId())) {
                roomInfo = roomInfoDao.queryForId(list.get(0).getRoomId());
            }
        }
        return roomInfo;
    }

    /**
     * 根据家庭id 查询所有设备, 房间为空和不为空的都包含, 排除pid以HM开头的设备
     * 
     * @param familyId
     */
    public List<BLDeviceInfo> queryDeviceAllListByFamilyId(final String familyId) throws SQLException {

        QueryBuilder<FamilyDeviceRelation, Long> queryBuilder = queryBuilder();
        // This relation filter is applied to the device query through the join below.
        queryBuilder.where().eq("familyId", familyId);

        BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(connectionSource, BLDeviceInfo.class);

        QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceDao.queryBuilder();
        deviceQueryBuilder.orderBy("deviceType", true);
        // Without distinct, a device with several relation rows in the family, such as one per
        // room or per sdid, would appear more than once.
        deviceQueryBuilder.distinct();
        Where<BLDeviceInfo, String> where = deviceQueryBuilder.where();
        where.not().like("pid", "HM%");
        // The join keeps only devices that have at least one relation row with this familyId.
        deviceQueryBuilder.join(queryBuilder);

        List<BLDeviceInfo> list = deviceDao.query(deviceQueryBuilder.prepare());
        return list;
    }

    /**
     * 根据家庭id 查询所有pdid为空的设备, 房间为空和不为空的都包含, 排除pid以HM开头的设备
     * 
     * @param familyId
     */
    public List<BLDeviceInfo> queryMainDeviceAllListByFamilyId(final String familyId) throws SQLException {

        QueryBuilder<FamilyDeviceRelation, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("familyId", familyId);

        BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(connectionSource, BLDeviceInfo.class);

        QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceDao.queryBuilder();
        deviceQueryBuilder.orderBy("deviceType", true);
        deviceQueryBuilder.distinct();
        Where<BLDeviceInfo, String> where = deviceQueryBuilder.where();
        where.eq("pdid", "").or().isNull("pdid").and().not().like("pid", "HM%");
        deviceQueryBuilder.join(queryBuilder);

        List<BLDeviceInfo> list = deviceDao.query(deviceQueryBuilder.prepare());
        return list;
    }

    /**
     * 根据家庭id查询房间为空的设备信息, 排除pid以HM开头的设备
     * 
     * @throws SQLException
     */
    public List<BLDeviceInfo> queryDeviceListByFamilyId(final String familyId) throws SQLException {
        QueryBuilder<FamilyDeviceRelation, Long> queryBuilder = queryBuilder();
        Where<FamilyDeviceRelation, Long> where1 = queryBuilder.where();
        // A device with no room may be stored with a null or an empty roomId, so both forms are
        // matched before the family filter is added.
        where1.isNull("roomId");
        where1.or();
        where1.eq("roomId", "");
        where1.and();
        where1.eq("familyId", familyId);

        BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(connectionSource, BLDeviceInfo.class);

        QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceDao.queryBuilder();
        deviceQueryBuilder.orderBy("deviceType", true);
        deviceQueryBuilder.distinct();
        Where<BLDeviceInfo, String> where = deviceQueryBuilder.where();
        where.not().like("pid", "HM%");
        deviceQueryBuilder.join(queryBuilder);
        List<BLDeviceInfo> list = deviceDao.query(deviceQueryBuilder.prepare());
        return list;
    }

    /**
     * 根据 pid 和 roomId 查询房间内的设备信息, 排除pid以HM开头的设备
     * 
     * @param roomId
     * @param pid
     * @throws SQLException
     */
    public List<BLDeviceInfo> queryDeviceListByRoomId(final String roomId, String pid) throws SQLException {
        QueryBuilder<FamilyDeviceRelation, Long> queryBuilder = queryBuilder();
        Where<FamilyDeviceRelation, Long> where1 = queryBuilder.where();

        // Only the room is filtered on the relation side; the family is not part of this filter.
        where1.eq("roomId", roomId);
        BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(connectionSource, BLDeviceInfo.class);

        QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceDao.queryBuilder();
        deviceQueryBuilder.orderBy("deviceType", true);
        deviceQueryBuilder.distinct();
        Where<BLDeviceInfo, String> where = deviceQueryBuilder.where();

        where.eq("pid", pid).and().not().like("pid", "HM%");

        deviceQueryBuilder.join(queryBuilder);
        List<BLDeviceInfo> list = deviceDao.query(deviceQueryBuilder.prepare());
        return list;
    }

    /**
     * 根据 roomId 查询房间内的设备信息, 排除pid以HM开头的设备
     * 
     * @param roomId
     * @throws SQLException
     */
    public List<BLDeviceInfo> queryDeviceListByRoomId(final String roomId) throws SQLException {
        QueryBuilder<FamilyDeviceRelation, Long> queryBuilder = queryBuilder();
        Where<FamilyDeviceRelation, Long> where1 = queryBuilder.where();

        where1.eq("roomId", roomId);

        BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(connectionSource, BLDeviceInfo.class);

        QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceDao.queryBuilder();
        deviceQueryBuilder.orderBy("deviceType", true);
        deviceQueryBuilder.distinct();
        Where<BLDeviceInfo, String> where = deviceQueryBuilder.where();

        where.not().like("pid", "HM%");

        // Same join as the pid overload, but every non-HM device with a relation in the room is
        // returned.
        deviceQueryBuilder.join(queryBuilder);
        List<BLDeviceInfo> list = deviceDao.query(deviceQueryBuilder.prepare());
        return list;
    }

    /**
     * Inserts only when no row already has the same did, sdid, roomId and familyId.
     * getDeviceInfo() must not be null, or this throws before any query runs.
     */
    @Override
    public int create(FamilyDeviceRelation data) throws SQLException {
        QueryBuilder<FamilyDeviceRelation, Long> relationBuilder = queryBuilder();
        Where<FamilyDeviceRelation, Long> relationWhere = relationBuilder.where();
        relationWhere.eq("did", data.getDeviceInfo().getDid());
        relationWhere.and();
        // Null values are matched with IS NULL, so an empty string and null count as different; a
        // row with roomId "" does not block one with a null roomId.
        if (data.getSdid() != null) {
            relationWhere.eq("sdid", data.getSdid());
        } else {
            relationWhere.isNull("sdid");
        }
        relationWhere.and();
        if (data.getRoomId() != null) {
            relationWhere.eq("roomId", data.getRoomId());
        } else {
            relationWhere.isNull("roomId");
        }
        relationWhere.and().eq("familyId", data.getFamilyId());

        List<FamilyDeviceRelation> list = query(relationBuilder.prepare());
        // Returns the insert's row count, or 0 when a matching row exists and nothing is written.
        if (list.size() == 0) {
            // 不重复插入
            return super.create(data);
        }
        return 0;
    }

    /**
     * 删除家庭 对应的 设备
     * 
     * @param familyId
     * @throws SQLException
     */
    public void deleteRoomDeviceRelationByFamilyId(String familyId) throws SQLException {
        DeleteBuilder<FamilyDeviceRelation, Long> deleteBuilder = deleteBuilder();
        Where<FamilyDeviceRelation, Long> where = deleteBuilder.where();
        where.eq("familyId", familyId);
        // Removes every relation of the family, across all of its rooms and devices.
        delete(deleteBuilder.prepare());

    }

    /**
     * 删除房间 对应的 设备
     * 
     * @param roomId
     * @throws SQLException
     */
    public void deleteRoomDeviceRelationByRoomId(String roomId) throws SQLException {
        DeleteBuilder<FamilyDeviceRelation, Long> deleteBuilder = deleteBuilder();
        Where<FamilyDeviceRelation, Long> where = deleteBuilder.where();
        where.eq("roomId", roomId);
        // Removes rows with this roomId whatever their family; rows with a null roomId are not
        // touched.
        delete(deleteBuilder.prepare());

    }

    /**
     * 删除设备
     * 
     * @param deviceId
     * @throws SQLException
     */
    public void deleteRoomDeviceRelationByDeviceId(String deviceId) throws SQLException {
        DeleteBuilder<FamilyDeviceRelation, Long> deleteBuilder = deleteBuilder();
        Where<FamilyDeviceRelation, Long> where = deleteBuilder.where();

        where.eq("did", deviceId);
        // Removes every row for this did, including rows that carry an sdid and rows in any
        // family.
        delete(deleteBuilder.prepare());

    }

    /**
     * 删除房间中的设备
     * 
     * @param deviceId
     * @param roomId
     * @throws SQLException
     */
    public void deleteRoomDeviceRelationByDeviceId(String deviceId, String roomId) throws SQLException {
        DeleteBuilder<FamilyDeviceRelation, Long> deleteBuilder = deleteBuilder();
        Where<FamilyDeviceRelation, Long> where = deleteBuilder.where();

        where.eq("did", deviceId).and().eq("roomId", roomId);
        // Only rows matching both did and roomId are removed; the device's relations in other
        // rooms stay.
        delete(deleteBuilder.prepare());

    }

    public void updateDeviceRoom(String deviceId, String roomId) throws SQLException {
        UpdateBuilder<FamilyDeviceRelation, Long> updateBuilder = updateBuilder();
        // Sets roomId on every row for this did, whatever its family or sdid.
        updateBuilder.updateColumnValue("roomId", roomId);
        Where<FamilyDeviceRelation, Long> where = updateBuilder.where();
        where.eq("did", deviceId);
        update(updateBuilder.prepare());
    }

    /**
     * 清空表
     * 
     * @throws SQLException
     */
    public void cleanTable() throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Deletes one row at a time inside one transaction; on an empty table nothing
                // happens.
                List<FamilyDeviceRelation> list = queryForAll();
                for (FamilyDeviceRelation blRelation : list) {
                    FamilyDeviceRelationDao.this.delete(blRelation);
                }

                return null;
            }
        });
    }

    public void insertData(final List<FamilyDeviceRelation> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (int i = 0; i < list.size(); i++) {
                    // Goes through the inherited upsert by primary key, so rows with existing ids
                    // are updated; the whole list is written in one transaction.
                    createOrUpdate(list.get(i));
                }

                return null;
            }
        });
    }
}
