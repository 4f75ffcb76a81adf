/*
 * Stores and reads remote-control brand rows and set-top-box channel rows in one ORMLite table,
 * where the "type" column holds 0 for channels or a brand category code. The "language" column
 * ties every read and every brand delete to BLCommonUtils.getLanguage(). Each create method
 * replaces a whole category in one transaction: it deletes the old rows, then stamps each new row
 * with its type, the current language and an upper-cased pinyin key that the queries match by
 * prefix. Rows written under another language stay stored but are not returned.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLRmBrandInfoDao extends BaseDaoImpl<BLRmBrandInfo, Long> {

    /**
     * Channel rows use type 0, and the brand codes below start at 1, so a brand query given one of
     * those codes never returns channels.
     */
    public static final int    STB_CHANNEL             = 0;

    /**
     * Category codes passed as the type argument and written to the "type" column; queries match
     * them exactly.
     */
    public static final int    BRAND_TV                = 1;
    public static final int    BRAND_STB               = 2;
    public static final int    BRAND_AC                = 3;
    public static final int    BRAND_LAMP              = 6;
    public static final int    BRAND_FAN               = 9;
    public static final int    BRAND_SMART_TV_BOX      = 10;
    public static final int    BRAND_PROJECTOR         = 11;
    public static final int    BRAND_AUDIO             = 12;
    public static final int    BRAND_AUTOMATIC_DOOR    = 13;
    public static final int    BRAND_AMPLIFIER         = 14;
    public static final int    BRAND_DVD               = 15;
    public static final int    BRAND_AIR_PURIFIER      = 16;

    /**
     * BLRmBrandInfoDao
     * @param dbHelper
     * @throws SQLException
     */
    public BLRmBrandInfoDao(DatabaseHelper dbHelper) throws SQLException {
        super(dbHelper.getConnectionSource(), BLRmBrandInfo.class);
    }

    /**
     * BLRmBrandInfoDao
     * @param connectionSource
     * @param dataClass
     * @throws SQLException
     */
    public BLRmBrandInfoDao(ConnectionSource connectionSource, Class<BLRmBrandInfo> dataClass)
                    throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * queryChannelNorList
     * @param pinyin
     * @return List<BLRmBrandInfo>
     * @throws SQLException
     */
    public List<BLRmBrandInfo> queryChannelNorList(String pinyin) throws SQLException {
        // All four tests are joined with AND. An empty prefix gives the pattern "%" and matches
        // every such channel; a null prefix gives "null%".
        QueryBuilder<BLRmBrandInfo, Long> qb = queryBuilder();
        Where<BLRmBrandInfo, Long> where = qb.where();
        where.eq("type", STB_CHANNEL).and();
        where.eq("famousstatus", 0).and();
        where.like("pinyin", pinyin + "%").and();
        where.eq("language", BLCommonUtils.getLanguage());
        return query(qb.prepare());
    }

    /**
     * queryChannelHotList
     * @return List<BLRmBrandInfo>
     * @throws SQLException
     */
    public List<BLRmBrandInfo> queryChannelHotList() throws SQLException {
        // No pinyin filter and no ordering, so rows come back in whatever order the database
        // returns them.
        QueryBuilder<BLRmBrandInfo, Long> qb = queryBuilder();
        Where<BLRmBrandInfo, Long> where = qb.where();
        where.eq("type", STB_CHANNEL).and();
        where.eq("famousstatus", 1).and();
        where.eq("language", BLCommonUtils.getLanguage());
        return query(qb.prepare());
    }

    /**
     * queryBrandNorList
     * @param pinyin
     * @param type
     * @return List<BLRmBrandInfo>
     * @throws SQLException
     */
    public List<BLRmBrandInfo> queryBrandNorList(String pinyin, int type) throws SQLException {
        // famousstatus is not tested here, so rows marked 1 appear both here and in
        // queryBrandHotList.
        QueryBuilder<BLRmBrandInfo, Long> qb = queryBuilder();
        Where<BLRmBrandInfo, Long> where = qb.where();
        where.eq("type", type).and();
        where.like("pinyin", pinyin + "%").and();
        where.eq("language", BLCommonUtils.getLanguage());
        return query(qb.prepare());
    }

    /**
     * queryBrandOtherList: brands whose pinyin starts with a digit
     * @param type
     * @return List<BLRmBrandInfo>
     * @throws SQLException
     */
    public List<BLRmBrandInfo> queryBrandOtherList(int type) throws SQLException {
        QueryBuilder<BLRmBrandInfo, Long> qb = queryBuilder();
        // Argument-less or()/and() each combine everything built so far with the next clause, so
        // this reads as ((pinyin LIKE '0%' OR … OR pinyin LIKE '9%') AND type = ?) AND language =
        // ?. A key "12ABC" matches through '1%'.
        Where<BLRmBrandInfo, Long> where = qb.where();
        where.like("pinyin", "0%").or();
        where.like("pinyin", "1%").or();
        where.like("pinyin", "2%").or();
        where.like("pinyin", "3%").or();
        where.like("pinyin", "4%").or();
        where.like("pinyin", "5%").or();
        where.like("pinyin", "6%").or();
        where.like("pinyin", "7%").or();
        where.like("pinyin", "8%").or();
        where.like("pinyin", "9%").and();
        where.eq("type", type).and();
        where.eq("language", BLCommonUtils.getLanguage());
        return query(qb.prepare());
    }

    /**
     * queryBrandHotList
     * @param type
     * @return List<BLRmBrandInfo>
     * @throws SQLException
     */
    public List<BLRmBrandInfo> queryBrandHotList(int type) throws SQLException {
        QueryBuilder<BLRmBrandInfo, Long> qb = queryBuilder();
        Where<BLRmBrandInfo, Long> where = qb.where();
        where.eq("type", type).and();
        where.eq("famousstatus", 1).and();
        where.eq("language", BLCommonUtils.getLanguage());
        return query(qb.prepare());
    }

    /**
     * deleteBrandList
     * @param type
     * @return int
     * @throws SQLException
     */
    public int deleteBrandList(int type) throws SQLException {
        // Returns the number of rows removed; rows stored under other languages are kept.
        DeleteBuilder<BLRmBrandInfo, Long> deleteBuilder = deleteBuilder();
        Where<BLRmBrandInfo, Long> where = deleteBuilder.where();
        where.eq("type", type).and();
        where.eq("language", BLCommonUtils.getLanguage());
        return delete(deleteBuilder.prepare());
    }

    /**
     * deleteChannelList
     * @return int
     * @throws SQLException
     */
    public int deleteChannelList() throws SQLException {
        // Filters on type alone, so channel rows of every language are removed, not only those of
        // the current one.
        DeleteBuilder<BLRmBrandInfo, Long> deleteBuilder = deleteBuilder();
        Where<BLRmBrandInfo, Long> where = deleteBuilder.where();
        where.eq("type", STB_CHANNEL);
        return delete(deleteBuilder.prepare());
    }

    /**
     * createChannelList
     * @param list
     * @throws SQLException
     */
    public void createChannelList(final List<BLRmBrandInfo> list) throws SQLException {

        // An empty list returns before any delete, so the stored channels stay. A null list throws
        // NullPointerException here.
        if (list.isEmpty()) {
            return;
        }
        // The delete and the inserts share one transaction, so if an insert throws, the delete is
        // rolled back and the exception reaches the caller as SQLException.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                deleteChannelList();
                for (BLRmBrandInfo brandInfo : list) {
                    String py = HanziToPinyin.getInstance().pinyin(brandInfo.getName());
                    brandInfo.setType(STB_CHANNEL);
                    brandInfo.setLanguage(BLCommonUtils.getLanguage());
                    // When the converter yields null, the raw name is used instead; a null result
                    // for "abc" stores "ABC".
                    brandInfo.setPinyin((py != null ? py : brandInfo.getName()).toUpperCase());
                    createOrUpdate(brandInfo);
                }
                return null;
            }

        });
    }

    /**
     * createBrandList
     * @param list
     * @param type
     * @throws SQLException
     */
    public void createBrandList(final List<BLRmBrandInfo> list, final int type)
                    throws SQLException {
        // Here the delete runs before the empty check, so a null or empty list clears the category
        // for the current language, unlike createChannelList.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                deleteBrandList(type);
                if (list == null || list.isEmpty()) {
                    return null;
                }
                for (BLRmBrandInfo brandInfo : list) {
                    String py = HanziToPinyin.getInstance().pinyin(brandInfo.getName());
                    brandInfo.setType(type);
                    brandInfo.setLanguage(BLCommonUtils.getLanguage());
                    brandInfo.setPinyin((py != null ? py : brandInfo.getName()).toUpperCase());
                    createOrUpdate(brandInfo);
                }
                return null;
            }

        });
    }

}
