/*
 * Caches a tree of cloud categories, with each row tied to its parent through the dirpid column.
 * The children of one parent can be read in rank order or deleted together. A batch write stamps
 * every row with a version string and then upserts it, all in one transaction.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.CloudCategoryInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class CloudCategoryInfoDao extends BaseDaoImpl<CloudCategoryInfo, Long> {

    public CloudCategoryInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), CloudCategoryInfo.class);
    }

    public CloudCategoryInfoDao(ConnectionSource connectionSource, Class<CloudCategoryInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<CloudCategoryInfo> queryListByParentId(String parentId) throws SQLException {
        QueryBuilder<CloudCategoryInfo, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("dirpid", parentId);
        // Ascending order, so the lowest rank comes first.
        queryBuilder.orderBy("rank", true);
        return query(queryBuilder.prepare());
    }

    public int deleteListByParentId(String parentId) throws SQLException {
        DeleteBuilder<CloudCategoryInfo, Long> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("dirpid", parentId);
        // Returns the number of rows removed, which is 0 when the parent has no children.
        return delete(deleteBuilder.prepare());
    }

    public void createOrUpdate(final List<CloudCategoryInfo> list, final String version) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (CloudCategoryInfo cloudCgegoryInfo : list) {
                    // The caller's objects are changed in place; each one gets this version before
                    // it is written.
                    cloudCgegoryInfo.setVersion(version);
                    // Calls the inherited single-object upsert, not this two-argument method.
                    createOrUpdate(cloudCgegoryInfo);
                }

                return null;
            }
        });
    }

}
