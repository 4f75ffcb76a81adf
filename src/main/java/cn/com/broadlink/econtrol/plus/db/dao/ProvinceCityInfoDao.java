/*
 * Caches province and city lists in one table. Rows are told apart by type (0 province, 1 city)
 * and tagged with the language that BLCommonUtils.getLanguage() returns at write time. Every query
 * filters on both type and the current language, so rows saved under another language are never
 * returned, and city queries also filter on the parent pId. The writers convert each name to
 * uppercase pinyin with HanziToPinyin so lookups can prefix-match on the pinyin column, and each
 * writer stores a whole list in one transaction.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class ProvinceCityInfoDao extends BaseDaoImpl<ProvinceCityInfo, Long> {

    /**
     * Values of the type column; the whole file uses only these two.
     */
    private static final int PROVINCE = 0;
    private static final int CITY = 1;

    public ProvinceCityInfoDao(DatabaseHelper databaseHelper) throws SQLException {
        super(databaseHelper.getConnectionSource(), ProvinceCityInfo.class);
    }

    public ProvinceCityInfoDao(ConnectionSource connectionSource, Class<ProvinceCityInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Prefix match on pinyin: key "G" becomes "G%", which returns this language's provinces whose
     * pinyin starts with G. An empty key gives "%" and returns all of them.
     */
    public List<ProvinceCityInfo> queryProvinceList(String key) throws SQLException {
        QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
        Where<ProvinceCityInfo, Long> where = queryBuilder.where();
        where.eq("type", PROVINCE);
        where.and();
        where.eq("language", BLCommonUtils.getLanguage());
        where.and();
        where.like("pinyin", key + "%");
        return query(queryBuilder.prepare());
    }

    /**
     * Same filter as queryProvinceList, but the prefix is matched against the name column instead
     * of pinyin.
     */
    public List<ProvinceCityInfo> queryProvinceListByName(String key) throws SQLException {
        QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
        Where<ProvinceCityInfo, Long> where = queryBuilder.where();
        where.eq("type", PROVINCE);
        where.and();
        where.eq("language", BLCommonUtils.getLanguage());
        where.and();
        where.like("name", key + "%");
        return query(queryBuilder.prepare());
    }

    /**
     * Every province row for the current language, in no set order.
     */
    public List<ProvinceCityInfo> queryProvinceAllList() throws SQLException {
        QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
        Where<ProvinceCityInfo, Long> where = queryBuilder.where();
        where.eq("type", PROVINCE);
        where.and();
        where.eq("language", BLCommonUtils.getLanguage());
        return query(queryBuilder.prepare());
    }

    /**
     * All city rows of the current language stored under parent pId, with no name filter.
     */
    public List<ProvinceCityInfo> queryAllCityList(long pId) throws SQLException{
        QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
        Where<ProvinceCityInfo, Long> where = queryBuilder.where();
        where.eq("type", CITY);
        where.and();
        where.eq("language", BLCommonUtils.getLanguage());
        where.and();
        where.eq("pId", pId);

        return query(queryBuilder.prepare());
    }

    /**
     * City lookup combining the parent pId with a pinyin prefix, built the same way as the
     * province pinyin search.
     */
    public List<ProvinceCityInfo> queryCityList(String key, long pId) throws SQLException {
        QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
        Where<ProvinceCityInfo, Long> where = queryBuilder.where();
        where.eq("type", CITY);
        where.and();
        where.eq("language", BLCommonUtils.getLanguage());
        where.and();
        where.eq("pId", pId);
        where.and();
        where.like("pinyin", key + "%");

        return query(queryBuilder.prepare());
    }

    public void createProvinceList(final List<ProvinceInfo> list) throws SQLException{
        // A null or empty list returns before any transaction is opened.
        if(list == null || list.isEmpty()){
            return ;
        }

        //开启事务
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (ProvinceInfo provinceInfo : list) {
                    // When pinyin returns null, the stored pinyin falls back to the uppercased
                    // province name.
                    String pinYin = HanziToPinyin.getInstance().pinyin(provinceInfo.getProvince());
                    ProvinceCityInfo info = new ProvinceCityInfo();
                    info.setMyId(provinceInfo.getProvinceid());
                    info.setType(PROVINCE);
                    info.setName(provinceInfo.getProvince());
                    info.setPinyin(pinYin != null ? pinYin.toUpperCase() : provinceInfo.getProvince().toUpperCase());
                    info.setLanguage(BLCommonUtils.getLanguage());
                    createOrUpdate(info);
                }
                return null;
            }
        });
    }

    /**
     * Each city row is stamped with the given pId, which lets queryAllCityList and queryCityList
     * find the rows again by that parent.
     */
    public void createCityList(final List<CityInfo> list, final long pId) throws SQLException{
        if(list.isEmpty()){
            return;
        }

        //开启事务
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (CityInfo cityInfo : list) {
                    String pinYin = HanziToPinyin.getInstance().pinyin(cityInfo.getCity());
                    ProvinceCityInfo info = new ProvinceCityInfo();
                    info.setMyId(cityInfo.getCityid());
                    info.setType(CITY);
                    info.setName(cityInfo.getCity());
                    info.setpId(pId);
                    // Uses the same rule as provinces: uppercase pinyin, or the uppercased city
                    // name when conversion yields null.
                    info.setPinyin(pinYin != null ? pinYin.toUpperCase() : cityInfo.getCity().toUpperCase());
                    info.setLanguage(BLCommonUtils.getLanguage());
                    createOrUpdate(info);
                }
                return null;
            }
        });
    }
}
