/*
 * Reads and maintains the links between families and rooms, and returns the linked room records.
 * queryFamilyAllRoomList is the base query: it joins one family's relation rows onto the room
 * table. queryShowRoomList and queryRoomInfoByModuleInfo both filter that result in memory. create
 * skips a link that already exists for the same room and family. Deleting a family's links also
 * removes that family's module rows through BLModuleInfoDao, which is built on this DAO's own
 * connection source.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyRoomRelationDao extends BaseDaoImpl<FamilyRoomRelation, Long> {

    public FamilyRoomRelationDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), FamilyRoomRelation.class);
    }

    public FamilyRoomRelationDao(ConnectionSource connectionSource, Class<FamilyRoomRelation> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Keeps only the rooms that hold at least one of the family's modules. It runs one module
     * query per room, so a family with three rooms costs four queries in all. The kept rooms stay
     * in the orderIndex order of the base query.
     */
    public List<BLRoomInfo> queryShowRoomList(String familyId) throws SQLException {
        List<BLRoomInfo> allList = queryFamilyAllRoomList(familyId);
        List<BLRoomInfo> resultList = new ArrayList<BLRoomInfo>();
        // The module DAO is built from this DAO's connectionSource, so both read the same
        // database.
        BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(connectionSource, BLModuleInfo.class);
        for(int i=0; i<allList.size(); i++){
            List<BLModuleInfo> list = blModuleInfoDao.queryModuleListByFamilyId(familyId, allList.get(i).getRoomId());
            if(!list.isEmpty()){
                resultList.add(allList.get(i));
            }
        }
        return resultList;
    }

    public List<BLRoomInfo> queryFamilyAllRoomList(String familyId) throws SQLException {
        QueryBuilder<FamilyRoomRelation, Long> statementBuilder1 = queryBuilder();
        // This builder supplies only the filter; it is never run on its own, only merged into the
        // room query below.
        statementBuilder1.where().eq("familyId", familyId);

        BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(connectionSource, BLRoomInfo.class);
        QueryBuilder<BLRoomInfo, String> builder = blRoomInfoDao.queryBuilder();
        builder.orderBy("orderIndex", true);
        // The ORMLite join links BLRoomInfo and FamilyRoomRelation through their foreign-field
        // relation. Rooms with no relation row for this family drop out, and the rest come back in
        // ascending orderIndex.
        PreparedQuery<BLRoomInfo> prepare = builder.join(statementBuilder1).prepare();

        return blRoomInfoDao.query(prepare);
    }

    /**
     * Finds the module's room by scanning the family's linked rooms and comparing room ids. It
     * returns null when the module's room is not linked to the module's family.
     */
    public BLRoomInfo queryRoomInfoByModuleInfo(BLModuleInfo blModuleInfo) throws SQLException {
        String familyId = blModuleInfo.getFamilyId();
        String roomIdMoudle = blModuleInfo.getRoomId();
        List<BLRoomInfo> roomInfoList = queryFamilyAllRoomList(familyId);
        for (BLRoomInfo roomInfo : roomInfoList) {
            String roomId = roomInfo.getRoomId();
            if (roomId.equals(roomIdMoudle)) {
                return roomInfo;
            }
        }
        return null;
    }

    @Override
    public int create(FamilyRoomRelation roomDeviceRelation) throws SQLException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("roomId", roomDeviceRelation.getRoomInfo().getRoomId());
        params.put("familyId", roomDeviceRelation.getFamilyId());

        List<FamilyRoomRelation> list = queryForFieldValues(params);
        if (list.size() == 0) {
            return super.create(roomDeviceRelation);
        } else {
            return 0;
        }
    }

    /**
     * Removes every relation row of the family and then the family's module rows. The room records
     * in the room table are left in place.
     */
    public void deleteRoomDeviceRelationByFamilyId(String familyId) throws SQLException {
        // 1、删除家庭和房间的关系
        DeleteBuilder<FamilyRoomRelation, Long> statementBuilder = deleteBuilder();
        statementBuilder.where().eq("familyId", familyId);
        delete(statementBuilder.prepare());
        // 2、 删除家庭和设备关系
        BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(connectionSource, BLModuleInfo.class);
        blModuleInfoDao.deleteModuleByFamilyId(familyId);

    }

    /**
     * Both conditions must match, so the same room stays linked to any other family.
     */
    public void deleteRoomDeviceRelation(String roomId, String familyId) throws SQLException {
        DeleteBuilder<FamilyRoomRelation, Long> statementBuilder = deleteBuilder();
        Where<FamilyRoomRelation, Long> where = statementBuilder.where();
        where.eq("roomId", roomId);
        where.and();
        where.eq("familyId", familyId);
        delete(statementBuilder.prepare());

    }
}
