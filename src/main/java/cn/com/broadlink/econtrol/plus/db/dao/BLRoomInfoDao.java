/*
 * Keeps the cached room table in step with the relation tables around it. Writes upsert each room
 * row, and the list writes that take a family also add one family–room relation row per room.
 * Deleting a room removes its row, its device relations, its relation to the given family and its
 * modules. Each batch method runs its loop in one ORMLite transaction on the shared connection
 * source, so an exception part-way rolls back the whole batch. DAOs for the other tables are built
 * on demand from that same connection source instead of being kept as fields.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BLRoomInfoDao extends BaseDaoImpl<BLRoomInfo, String> {

    public BLRoomInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLRoomInfo.class);
    }

    public BLRoomInfoDao(ConnectionSource connectionSource, Class<BLRoomInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 删除房间
     * 
     * @throws SQLException
     */
    public void deleteRoom(final String familyId, final String roomId) throws SQLException {
        // Returns silently when either id is null or empty, so nothing is deleted and no exception
        // is raised.
        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(roomId)) {
            return;
        }
        // The room id is passed as the primary key; the related rows below are still removed even
        // when no room row existed.
        deleteById(roomId);
        // 设备和房间的关系数据库
        FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(connectionSource,
                FamilyDeviceRelation.class);
        // Device relations are matched by room id alone, so they go whatever family they belong
        // to.
        familyDeviceRelationDao.deleteRoomDeviceRelationByRoomId(roomId);

        // 房间和家庭的关系数据库
        FamilyRoomRelationDao deviceRoomRelationDao = new FamilyRoomRelationDao(connectionSource,
                FamilyRoomRelation.class);
        // Only the relation tying this room to the given family is removed.
        deviceRoomRelationDao.deleteRoomDeviceRelation(roomId, familyId);
        // 从数据库中删除房间下的模块

        BLModuleInfoDao moduleDao = new BLModuleInfoDao(connectionSource,
                BLModuleInfo.class);
        // Module rows are matched on both the family and the room.
        moduleDao.deleteModuleByRoomId(familyId, roomId);

    }

    /**
     * 删除多个房间
     * 
     * @param list
     * @param familyId
     * @throws SQLException
     */
    public void deleteRoomList(final List<BLRoomInfo> list, final String familyId) throws SQLException {
        // All deletes for the list share one transaction, including those made through the helper
        // DAOs built on the same connection source, so an exception for any room undoes the
        // earlier ones.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (BLRoomInfo blRoomInfo : list) {
                    // An entry with an empty room id is skipped by deleteRoom's guard instead of
                    // failing the batch.
                    deleteRoom(familyId, blRoomInfo.getRoomId());
                }
                return null;
            }
        });
    }

    /**
     * 增加多个房间信息
     * 
     * @param list List<BLRoomInfo>
     * @param familyId
     * @throws SQLException
     */
    public void createRoomList(final List<BLRoomInfo> list, final String familyId) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                // 房间和家庭的关系数据库
                FamilyRoomRelationDao deviceRoomRelationDao = new FamilyRoomRelationDao(
                        connectionSource, FamilyRoomRelation.class);
                for (BLRoomInfo roomInfo : list) {
                    // Upserts by primary key, so a room already cached is updated rather than
                    // causing a failure.
                    createOrUpdate(roomInfo);
                    FamilyRoomRelation familyRoomRelation = new FamilyRoomRelation();
                    familyRoomRelation.setRoomInfo(roomInfo);
                    familyRoomRelation.setFamilyId(familyId);
                    // The relation holds the room object itself plus the family id given to this
                    // call.
                    deviceRoomRelationDao.create(familyRoomRelation);
                }
                return null;
            }
        });

    }

    /**
     * 按家庭增加多个房间信息
     * 
     * @param list 家庭id 对应 房间列表
     * @throws SQLException
     */
    public void createRoomList(final HashMap<String, List<BLRoomInfo>> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                FamilyRoomRelationDao deviceRoomRelationDao = new FamilyRoomRelationDao(
                        connectionSource, FamilyRoomRelation.class);
                // Each key is a family id and its value the rooms to link to it; for example
                // {"f1": [r1, r2]} upserts r1 and r2 and creates two relations with familyId "f1".
                for (Map.Entry<String, List<BLRoomInfo>> familyEntry : list.entrySet()) {
                    final String familyId = familyEntry.getKey();
                    final List<BLRoomInfo> roomList = familyEntry.getValue();
                    for (BLRoomInfo roomInfo : roomList) {
                        createOrUpdate(roomInfo);
                        FamilyRoomRelation familyRoomRelation = new FamilyRoomRelation();
                        familyRoomRelation.setRoomInfo(roomInfo);
                        familyRoomRelation.setFamilyId(familyId);
                        deviceRoomRelationDao.create(familyRoomRelation);
                    }
                }

                return null;
            }
        });
    }

    /**
     * 根据房间id更新缓存
     * 
     * @throws SQLException
     */
    public void updateRoomList(final List<BLRoomInfo> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (BLRoomInfo blRoomInfo : list) {
                    // Only room rows are upserted; no family relation is written or changed here.
                    createOrUpdate(blRoomInfo);
                }
                return null;
            }
        });
    }
}
