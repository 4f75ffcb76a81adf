/*
 * Looks up a single module relation row by its relationId column.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * 遥控模块Stb相关数据操作库
 * 
 */
public class ModuleRelationInfoDao extends BaseDaoImpl<ModuleRelationInfo, String> {

    public ModuleRelationInfoDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), ModuleRelationInfo.class);
    }

    public ModuleRelationInfoDao(ConnectionSource connectionSource, Class<ModuleRelationInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * STB频道器查询
     * 
     * @param relationId
     *            遥控模块的唯一id
     */
    public ModuleRelationInfo queryStbChannelModule(String relationId) throws SQLException {
        QueryBuilder<ModuleRelationInfo, String> queryBuilder = queryBuilder();
        Where<ModuleRelationInfo, String> where = queryBuilder.where();
        where.eq("relationId", relationId);
        // Runs the built select directly; this gives the same rows as query(prepare()).
        List<ModuleRelationInfo> list = queryBuilder.query();
        // Only the first row is used when several share the id, and null is returned when none
        // match.
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

}
