/*
 * Records, per family and optional room, which device id is shown on the home screen, kept
 * separately for three kinds: A1, music and camera. The kind-specific public methods only pass
 * their type constant to queryHomeShowInfo or putHomeShow. Both of those build the same filter on
 * familyId, type and roomId. A put removes the rows matching that filter before writing the new
 * row, so a later query with the same non-empty room reads the new did.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.HomeSettingInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class HomeSettingInfoDao extends BaseDaoImpl<HomeSettingInfo, Long> {
    /**
     * Values stored in the type column; each query/put pair uses exactly one of them.
     */
    private static final int TYPE_A1 = 1;
    private static final int TYPE_MUSIC = 2;
    private static final int TYPE_CAMERA = 3;

    public HomeSettingInfoDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), HomeSettingInfo.class);
    }

    public HomeSettingInfoDao(ConnectionSource connectionSource, Class<HomeSettingInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public HomeSettingInfo queryCameraHomeShowInfo(String familyId, String roomId) throws SQLException{
        return queryHomeShowInfo(familyId, roomId, TYPE_CAMERA);
    }

    public void putCameraHomeShow(String familyId, String roomId, String did) throws SQLException{
        putHomeShow(familyId, roomId, did, TYPE_CAMERA);
    }

    public HomeSettingInfo queryA1HomeShowInfo(String familyId, String roomId) throws SQLException{
        return queryHomeShowInfo(familyId, roomId, TYPE_A1);
    }

    public void putA1HomeShow(String familyId, String roomId, String did) throws SQLException{
        putHomeShow(familyId, roomId, did, TYPE_A1);
    }

    public HomeSettingInfo queryMusicHomeShowInfo(String familyId, String roomId) throws SQLException{
        return queryHomeShowInfo(familyId, roomId, TYPE_MUSIC);
    }

    public void putMusicHomeShow(String familyId, String roomId, String did) throws SQLException{
        putHomeShow(familyId, roomId, did, TYPE_MUSIC);
    }

    /**
     * Returns the first row matching family, type and room, or null when there is none.
     */
    public HomeSettingInfo queryHomeShowInfo(String familyId, String roomId, int type) throws SQLException{
        QueryBuilder<HomeSettingInfo, Long> queryBuilder = queryBuilder();
        Where<HomeSettingInfo, Long> where = queryBuilder.where();
        where.eq("familyId", familyId);
        where.and();
        where.eq("type", type);
        where.and();
        // A null or empty roomId selects the family-level setting, whose roomId column is null.
        // Any other value must match exactly.
        if(TextUtils.isEmpty(roomId)){
            where.isNull("roomId");
        }else{
            where.eq("roomId", roomId);
        }
        queryForAll();
        List<HomeSettingInfo> list = query(queryBuilder.prepare());
        if(!list.isEmpty()){
            return list.get(0);
        }else{
            return null;
        }
    }

    /**
     * Replaces a setting. For example, putCameraHomeShow("f1", "r1", "d2") deletes the type-3 rows
     * for f1/r1 and then writes one row holding did d2.
     */
    private void putHomeShow(String familyId, String roomId, String did, int type) throws SQLException{
        DeleteBuilder<HomeSettingInfo, Long> deleteBuilder = deleteBuilder();
        Where<HomeSettingInfo, Long> where = deleteBuilder.where();
        where.eq("familyId", familyId);
        where.and();
        where.eq("type", type);
        where.and();
        if(TextUtils.isEmpty(roomId)){
            where.isNull("roomId");
        }else{
            where.eq("roomId", roomId);
        }

        //删除已存在的数据
        delete(deleteBuilder.prepare());

        // The new object gets no id before createOrUpdate.
        HomeSettingInfo info = new HomeSettingInfo();
        info.setDid(did);
        info.setRoomId(roomId);
        info.setFamilyId(familyId);
        info.setType(type);
        //新增数据
        createOrUpdate(info);

    }

}
