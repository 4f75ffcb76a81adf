/*
 * Deletes a family with its dependent rows and saves batches of families for a user.
 * deleteFamilyById removes the family row, then its device relations, then the rooms found through
 * the family-room relation, then its modules. It builds each of the other DAOs on this DAO's
 * connection source. createFamilyList writes each family and a user link inside one transaction.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;
import cn.com.broadlink.econtrol.plus.db.data.UserFamilyRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLFamilyInfoDao extends BaseDaoImpl<BLFamilyInfo, String> {

    public BLFamilyInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLFamilyInfo.class);
    }

    public BLFamilyInfoDao(ConnectionSource connectionSource, Class<BLFamilyInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * A null family is ignored; otherwise deletion goes through its family id.
     */
    public void deleteFamily(BLFamilyInfo familyInfo) throws SQLException {
        if (familyInfo != null) {
            deleteFamilyById(familyInfo.getFamilyId());
        }
    }

    public void deleteFamilyById(String familyId) throws SQLException {
        if (familyId != null) {
            // The steps run without a transaction, so if a later step throws, the family row and
            // any dependents already removed stay deleted.
            deleteById(familyId);

            FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(connectionSource,
                    FamilyDeviceRelation.class);
            // 删除家庭和设备的关系表
            familyDeviceRelationDao.deleteRoomDeviceRelationByFamilyId(familyId);
            // 查询家庭和房间的关系表
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(connectionSource,
                    FamilyRoomRelation.class);
            BLRoomInfoDao roomInfoDao = new BLRoomInfoDao(connectionSource, BLRoomInfo.class);
            // Rooms are read through the relation table before deleteRoomList runs, because this
            // list is the only input telling it which rooms to remove.
            List<BLRoomInfo> roomInfos = familyRoomRelationDao.queryFamilyAllRoomList(familyId);
            // 删除房间
            roomInfoDao.deleteRoomList(roomInfos, familyId);
            // 删除模块
            BLModuleInfoDao infoDao = new BLModuleInfoDao(connectionSource, BLModuleInfo.class);
            infoDao.deleteModuleByFamilyId(familyId);
        }
    }

    public void createFamilyList(final List<BLFamilyInfo> list, final String userId) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                UserFamilyRelationDao userFamilyRelationDao = new UserFamilyRelationDao(connectionSource,
                        UserFamilyRelation.class);
                for (BLFamilyInfo blFamilyInfo : list) {
                    // 未带版本号时沿用本地已保存的版本
                    if (TextUtils.isEmpty(blFamilyInfo.getFamilyVersion())) {
                        BLFamilyInfo familyInfo = queryForId(blFamilyInfo.getFamilyId());
                        if (familyInfo != null) {
                            blFamilyInfo.setVersion(familyInfo.getVersion());
                        }
                    }
                    createOrUpdate(blFamilyInfo);
                    UserFamilyRelation familyRelation = new UserFamilyRelation();
                    familyRelation.setFamilyInfo(blFamilyInfo);
                    familyRelation.setUserId(userId);
                    // A new relation row is inserted with create for every family, and any
                    // exception rolls back all families and relations written in this call.
                    userFamilyRelationDao.create(familyRelation);
                }
                return null;
            }
        });

    }
}
