/*
 * ORMLite data-access object for SpLoadInfo rows keyed by a String id; both constructors only bind
 * the entity class to a connection source, taken from DatabaseHelper or given directly.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.SpLoadInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SpLoadInfoDao extends BaseDaoImpl<SpLoadInfo, String> {

    public SpLoadInfoDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), SpLoadInfo.class);
    }

    public SpLoadInfoDao(ConnectionSource connectionSource, Class<SpLoadInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
