/*
 * Caches set-top-box provider brands per city and finds them by the leading characters of their
 * pinyin. createBrandAcList turns provider records into brand rows and stores an upper-cased
 * pinyin for each name. The two queries filter on that stored pinyin, one by a prefix the caller
 * gives and the other by a leading digit, each limited to one city.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLStbBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLStbBrandInfoDao extends BaseDaoImpl<BLStbBrandInfo, Integer> {

    public BLStbBrandInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLStbBrandInfo.class);
    }

    public BLStbBrandInfoDao(ConnectionSource connectionSource, Class<BLStbBrandInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 查询品牌列表
     * 
     * @param pinyinFirst 拼音首字母
     * @param cityId
     * @return
     * @throws SQLException
     */
    public List<BLStbBrandInfo> queryBrandStbNorList(String pinyinFirst, long cityId) throws SQLException {
        QueryBuilder<BLStbBrandInfo, Integer> queryBuilder = queryBuilder();
        // Prefix match: pinyinFirst "B" becomes the pattern "B%". Stored pinyin is upper-cased by
        // createBrandAcList.
        queryBuilder.where().eq("cityId", cityId).and().like("pinyin", pinyinFirst + "%");
        return query(queryBuilder.prepare());
    }

    /**
     * 查询拼音以数字开头的品牌列表
     * 
     * @param cityId
     * @return
     * @throws SQLException
     */
    public List<BLStbBrandInfo> queryBrandStbOtherList(long cityId) throws SQLException {
        QueryBuilder<BLStbBrandInfo, Integer> queryBuilder = queryBuilder();
        // Ten LIKE patterns, one for each digit 0 to 9, are joined with OR, and the chain then
        // adds the city filter.
        queryBuilder.where().like("pinyin", "0%").or().like("pinyin", "1%").or()
                .like("pinyin", "2%").or().like("pinyin", "3%").or()
                .like("pinyin", "4%").or().like("pinyin", "5%").or()
                .like("pinyin", "6%").or().like("pinyin", "7%").or()
                .like("pinyin", "8%").or().like("pinyin", "9%").and()
                .eq("cityId", cityId);
        return query(queryBuilder.prepare());
    }

    public void createBrandAcList(final List<RmStbProviderInfo> list, final long cityId) throws SQLException {
        // An empty list returns without opening a transaction; a null list throws
        // NullPointerException here.
        if (list.isEmpty()) {
            return;
        }

        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (RmStbProviderInfo blStbProviderInfo : list) {
                    String name = blStbProviderInfo.getProvider();
                    String pinyin = HanziToPinyin.getInstance().pinyin(name);

                    BLStbBrandInfo stbBrandInfo = new BLStbBrandInfo();
                    stbBrandInfo.setName(blStbProviderInfo.getProvider());
                    stbBrandInfo.setBrandid(blStbProviderInfo.getProviderid());
                    stbBrandInfo.setCityId(cityId);
                    // Falls back to the provider name when no pinyin is produced, and either value
                    // is upper-cased; a name "abc" with no pinyin is stored as "ABC". On that
                    // fallback branch a null provider name throws.
                    stbBrandInfo.setPinyin(pinyin != null ? pinyin.toUpperCase() : blStbProviderInfo.getProvider()
                            .toUpperCase());

                    // Upserts by the brand's primary key; the whole list is written in one
                    // transaction.
                    createOrUpdate(stbBrandInfo);
                }

                return null;
            }
        });
    }
}
