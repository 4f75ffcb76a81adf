/*
 * Caches remote-panel brand names per category and language, along with an uppercase pinyin column
 * used for letter-based lookups. createBrandList replaces a category's brands inside one
 * transaction by calling deleteBrandList first. The two queries read the brands back, filtered by
 * category and the current language, either by a leading key or by a leading digit.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class RmPanelBrandInfoDao extends BaseDaoImpl<RmPanelBrandInfo, Long> {

    public RmPanelBrandInfoDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), RmPanelBrandInfo.class);
    }

    public RmPanelBrandInfoDao(ConnectionSource connectionSource, Class<RmPanelBrandInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 按品牌类别查询在数字开头的品牌
     */
    public List<RmPanelBrandInfo> queryBrandOtherList(String categoryId) throws SQLException {
        QueryBuilder<RmPanelBrandInfo, Long> queryBuilder = queryBuilder();
        Where<RmPanelBrandInfo, Long> where = queryBuilder.where();
        where.like("pinyin", "0%");
        where.or();
        where.like("pinyin", "1%");
        where.or();
        where.like("pinyin", "2%");
        where.or();
        where.like("pinyin", "3%");
        where.or();
        where.like("pinyin", "4%");
        where.or();
        where.like("pinyin", "5%");
        where.or();
        where.like("pinyin", "6%");
        where.or();
        where.like("pinyin", "7%");
        where.or();
        where.like("pinyin", "8%");
        where.or();
        where.like("pinyin", "9%");
        where.and();
        where.eq("categoryId", categoryId);
        where.and();
        where.eq("language", BLCommonUtils.getLanguage());
        return query(queryBuilder.prepare());
    }

    /**
     * Brands of one category and the current language whose pinyin starts with key; for example,
     * key "A" becomes the pattern "A%".
     */
    public List<RmPanelBrandInfo> queryBrandNorList(String key,String categoryId) throws SQLException {
        QueryBuilder<RmPanelBrandInfo, Long> queryBuilder = queryBuilder();
        Where<RmPanelBrandInfo, Long> where = queryBuilder.where();
        where.eq("categoryId", categoryId);
        where.and();
        where.like("pinyin", key + "%");
        where.and();
        where.eq("language", BLCommonUtils.getLanguage());
        return query(queryBuilder.prepare());
    }

    /**
     * Returns the number of rows removed. Only categoryId is filtered, so rows of every language
     * in that category go.
     */
    public int deleteBrandList(String categoryId) throws SQLException{
        DeleteBuilder<RmPanelBrandInfo, Long> deleteBuilder = deleteBuilder();
        Where<RmPanelBrandInfo, Long> where = deleteBuilder.where();
        where.eq("categoryId", categoryId);

        return delete(deleteBuilder.prepare());
    }

    /**
     * The delete runs first inside the transaction. A null or empty list therefore leaves the
     * category with no brands, and an exception during the inserts restores the old rows.
     */
    public void createBrandList(final List<String> list, final String categoryId) throws SQLException{
        //开启事务(先删除，再插入)
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                RmPanelBrandInfoDao.this.deleteBrandList(categoryId);
                if(list == null || list.isEmpty()){
                    return null;
                }
                for (String string : list) {
                    RmPanelBrandInfo info = new RmPanelBrandInfo();
                    // A null pinyin result falls back to the uppercased brand name, so the pinyin
                    // column is filled for each row written.
                    String pinYin = HanziToPinyin.getInstance().pinyin(string);
                    info.setCategoryId(categoryId);
                    info.setName(string);
                    info.setLanguage(BLCommonUtils.getLanguage());
                    info.setPinyin(pinYin != null ? pinYin.toUpperCase() : string.toUpperCase());
                    createOrUpdate(info);
                }
                return null;
            }
        });
    }
}
