/*
 * ORMLite data-access object for TTSCmdInfo rows. It adds no queries of its own, so every read and
 * write goes through the inherited BaseDaoImpl methods.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.TTSCmdInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTSCmdInfoDao extends BaseDaoImpl<TTSCmdInfo, Long> {

    /**
     * Uses the helper's connection source, so this DAO works on the same database as the helper.
     */
    public TTSCmdInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), TTSCmdInfo.class);
    }

    /**
     * Matches the (ConnectionSource, Class) constructor form that ORMLite calls when it builds a
     * DAO named by daoClass.
     */
    public TTSCmdInfoDao(ConnectionSource connectionSource, Class<TTSCmdInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
