/*
 * Gives ORMLite access to the radio classify table through the generic BaseDaoImpl operations
 * only; both constructors just bind the entity class to a connection source, taken from the helper
 * or passed in directly.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioClassify;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO for MS1NetRadioClassify rows keyed by classifyId.
 */
public class MS1NetRadioClassifyDao extends BaseDaoImpl<MS1NetRadioClassify, Long> {

    public MS1NetRadioClassifyDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), MS1NetRadioClassify.class);
    }

    public MS1NetRadioClassifyDao(ConnectionSource connectionSource, Class<MS1NetRadioClassify> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }
}
