/*
 * Gives ORMLite access to cloud air-conditioner info rows keyed by a String id, with no queries
 * beyond the inherited ones.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * The first constructor takes the helper's connection source; the second lets other DAOs build
 * this one on a source they already hold.
 */
public class BLCloudAcInfoDao extends BaseDaoImpl<BLCloudAcInfo, String> {

    public BLCloudAcInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLCloudAcInfo.class);
    }

    public BLCloudAcInfoDao(ConnectionSource connectionSource, Class<BLCloudAcInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
