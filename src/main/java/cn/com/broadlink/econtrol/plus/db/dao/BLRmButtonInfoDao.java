/*
 * Persists remote buttons per module and joins each one to its ordered code entries through a
 * BLRmButtonCodeInfoDao built on this DAO's own connection source. Reads filter on "moduleId" and
 * often on the button "type" column, where type 1 marks the custom buttons. The methods that
 * attach codes run one extra query per button and append its codes to getCodeList(). The delete
 * methods remove a button row and then its codes. The saves that write codes store the button
 * first, read its id with extractId, then insert the codes under that id, each batch inside a
 * TransactionManager transaction.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BLRmButtonInfoDao extends BaseDaoImpl<BLRmButtonInfo, Long> {

    /**
     * BLRmButtonInfoDao
     * @param dbHelper
     * @throws SQLException
     */
    public BLRmButtonInfoDao(DatabaseHelper dbHelper) throws SQLException {
        super(dbHelper.getConnectionSource(), BLRmButtonInfo.class);
    }

    /**
     * BLRmButtonInfoDao
     * @param connectionSource
     * @param dataClass
     * @throws SQLException
     */
    public BLRmButtonInfoDao(ConnectionSource connectionSource, Class<BLRmButtonInfo> dataClass)
                    throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * queryBtnIrCodeListByFuncation
     * @param myModuleid
     * @param function
     * @return List<BLRmButtonCodeInfo>
     * @throws SQLException
     */
    public List<BLRmButtonCodeInfo> queryBtnIrCodeListByFuncation(String myModuleid, String function)
                    throws SQLException {
        // Only the first matching button is used, and with no ordering set, which row that is
        // among several matches depends on the database. Returns null rather than an empty list
        // when nothing matches.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.eq("function", function);
        List<BLRmButtonInfo> list = qb.query();
        if (!list.isEmpty()) {
            return new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class)
                            .queryCodeListbyBtnId(list.get(0).getButtonId());
        }
        return null;
    }

    /**
     * queryBtnIrCodeListByName
     * @param myModuleid
     * @param name
     * @return List<BLRmButtonCodeInfo>
     * @throws SQLException
     */
    public List<BLRmButtonCodeInfo> queryBtnIrCodeListByName(String myModuleid, String name)
                    throws SQLException {
        // Same lookup keyed on "name": null when no button has that name, otherwise the first
        // match's codes sorted by orderIndex.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.eq("name", name);
        List<BLRmButtonInfo> list = qb.query();
        if (!list.isEmpty()) {
            return new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class)
                            .queryCodeListbyBtnId(list.get(0).getButtonId());
        }
        return null;
    }

    /**
     * queryBtnInfoByFuncation
     * @param myModuleid
     * @param functionValue
     * @return BLRmButtonInfo
     * @throws SQLException
     */
    public BLRmButtonInfo queryBtnInfoByFuncation(String myModuleid, String functionValue)
                    throws SQLException {
        // Returns the first matching button row without its codes, or null when none matches.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.eq("function", functionValue);
        List<BLRmButtonInfo> list = qb.query();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * queryBtnlistExBtn
     * @param myModuleid
     * @param exBtnId
     * @return List<BLRmButtonInfo>
     * @throws SQLException
     */
    public List<BLRmButtonInfo> queryBtnlistExBtn(String myModuleid, long exBtnId)
                    throws SQLException {
        // If exBtnId matches no button, every button of the module is returned.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.ne("buttonId", exBtnId);
        qb.orderBy("orderIndex", true);
        List<BLRmButtonInfo> list = qb.query();
        // One code DAO serves the whole loop, which issues one code query per button; ten buttons
        // mean eleven queries.
        BLRmButtonCodeInfoDao buttonCodeInfidao = new BLRmButtonCodeInfoDao(connectionSource,
                        BLRmButtonCodeInfo.class);
        for (BLRmButtonInfo btninfo : list) {
            // addAll appends, so the codes land after any entries the object's list already held.
            btninfo.getCodeList().addAll(
                            buttonCodeInfidao.queryCodeListbyBtnId(btninfo.getButtonId()));
        }
        return list;
    }

    /**
     * queryBtnExistByName
     * @param myModuleid
     * @param name
     * @param buttonInfo
     * @return boolean
     * @throws SQLException
     */
    public boolean queryBtnExistByName(String myModuleid, String name, BLRmButtonInfo buttonInfo)
                    throws SQLException {
        // True when a button of the module already has this name. Passing the button being edited
        // adds buttonId != its id, so it does not clash with itself. With null, every button of
        // the module counts.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.eq("name", name);
        if (buttonInfo != null) {
            where.and();
            where.ne("buttonId", buttonInfo.getButtonId());
        }
        List<BLRmButtonInfo> list = qb.query();
        return !list.isEmpty();
    }

    /**
     * queryBtnChannelExist
     * @param myModuleid
     * @param code
     * @param exitsBtn
     * @return boolean
     * @throws SQLException
     */
    public boolean queryBtnChannelExist(String myModuleid, String code, BLRmButtonInfo exitsBtn)
                    throws SQLException {
        // Same check on the "extend" column: true when a different button of the module already
        // stores this code there.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.eq("extend", code);
        if (exitsBtn != null) {
            where.and();
            where.ne("buttonId", exitsBtn.getButtonId());
        }
        List<BLRmButtonInfo> list = qb.query();
        return !list.isEmpty();
    }

    /**
     * queryBtnlistExceptChannel
     * @param myModuleid
     * @return List<BLRmButtonInfo> except channel buttons (type 3)
     * @throws SQLException
     */
    public List<BLRmButtonInfo> queryBtnlistExceptChannel(String myModuleid) throws SQLException {
        // Every button whose type is not 3, in orderIndex order, each with its codes attached.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.ne("type", 3);
        qb.orderBy("orderIndex", true);
        List<BLRmButtonInfo> list = qb.query();
        BLRmButtonCodeInfoDao buttonCodeInfidao = new BLRmButtonCodeInfoDao(connectionSource,
                        BLRmButtonCodeInfo.class);
        for (BLRmButtonInfo btninfo : list) {
            btninfo.getCodeList().addAll(
                            buttonCodeInfidao.queryCodeListbyBtnId(btninfo.getButtonId()));
        }
        return list;
    }

    /**
     * queryChannelBtnlist
     * @param moduleInfo
     * @return List<BLRmButtonInfo>
     * @throws SQLException
     */
    public List<BLRmButtonInfo> queryChannelBtnlist(BLModuleInfo moduleInfo) throws SQLException {
        // Type 2 is excluded for every module. For module types 24 and 25 the extra AND keeps only
        // type 3. A module of type 25 with buttons of types 1, 2 and 3 returns the type 3 ones; a
        // module of type 7 returns types 1 and 3. Codes are not attached.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", moduleInfo.getModuleId()).and();
        where.ne("type", 2);
        if (moduleInfo.getType() == 25 || moduleInfo.getType() == 24) {
            where.and();
            where.eq("type", 3);
        }
        qb.orderBy("orderIndex", true);
        List<BLRmButtonInfo> list = qb.query();
        return list;
    }

    /**
     * queryBtnlist
     * @param myModuleid
     * @return List<BLRmButtonInfo>
     * @throws SQLException
     */
    public List<BLRmButtonInfo> queryBtnlist(String myModuleid) throws SQLException {
        // All buttons of the module in orderIndex order, without codes; deleteBtnMyModuleId uses
        // it to find what to delete.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid);
        qb.orderBy("orderIndex", true);
        List<BLRmButtonInfo> list = qb.query();
        return list;
    }

    /**
     * queryUnCustomBtnlistWithCode
     * @param myModuleid
     * @return List<BLRmButtonInfo>
     * @throws SQLException
     */
    public List<BLRmButtonInfo> queryUnCustomBtnlistWithCode(String myModuleid)
                    throws SQLException {

        // Every button whose type is not 1, with codes attached.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.ne("type", 1);
        qb.orderBy("orderIndex", true);
        List<BLRmButtonInfo> list = qb.query();
        BLRmButtonCodeInfoDao buttonCodeInfidao = new BLRmButtonCodeInfoDao(connectionSource,
                        BLRmButtonCodeInfo.class);
        for (BLRmButtonInfo btninfo : list) {
            btninfo.getCodeList().addAll(
                            buttonCodeInfidao.queryCodeListbyBtnId(btninfo.getButtonId()));
        }
        return list;
    }

    /**
     * queryBtnlistWithCode
     * @param myModuleid
     * @return List<BLRmButtonInfo>
     * @throws SQLException
     */
    public List<BLRmButtonInfo> queryBtnlistWithCode(String myModuleid) throws SQLException {

        // Every button of the module with its codes; this costs one query plus one per button.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid);
        qb.orderBy("orderIndex", true);
        List<BLRmButtonInfo> list = qb.query();
        BLRmButtonCodeInfoDao buttonCodeInfidao = new BLRmButtonCodeInfoDao(connectionSource,
                        BLRmButtonCodeInfo.class);
        for (BLRmButtonInfo btninfo : list) {
            btninfo.getCodeList().addAll(
                            buttonCodeInfidao.queryCodeListbyBtnId(btninfo.getButtonId()));
        }
        return list;
    }

    /**
     * queryCustomBtnlist
     * @param myModuleid
     * @return List<BLRmButtonInfo>
     * @throws SQLException
     */
    public List<BLRmButtonInfo> queryCustomBtnlist(String myModuleid) throws SQLException {
        // Type 1 buttons only, without codes; queryCustomBtnlistWithCode returns the same rows
        // with codes.
        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.eq("type", 1);
        qb.orderBy("orderIndex", true);
        List<BLRmButtonInfo> list = qb.query();
        return list;
    }

    /**
     * queryCustomBtnlistWithCode
     * @param myModuleid
     * @return List<BLRmButtonInfo>
     * @throws SQLException
     */
    public List<BLRmButtonInfo> queryCustomBtnlistWithCode(String myModuleid) throws SQLException {

        QueryBuilder<BLRmButtonInfo, Long> qb = queryBuilder();
        Where<BLRmButtonInfo, Long> where = qb.where();
        where.eq("moduleId", myModuleid).and();
        where.eq("type", 1);
        qb.orderBy("orderIndex", true);
        List<BLRmButtonInfo> list = qb.query();
        BLRmButtonCodeInfoDao buttonCodeInfidao = new BLRmButtonCodeInfoDao(connectionSource,
                        BLRmButtonCodeInfo.class);
        for (BLRmButtonInfo btninfo : list) {
            btninfo.getCodeList().addAll(
                            buttonCodeInfidao.queryCodeListbyBtnId(btninfo.getButtonId()));
        }
        return list;
    }

    /**
     * deleteBtnMyModuleId
     * @param myModuleid
     * @throws SQLException
     */
    public void deleteBtnMyModuleId(String myModuleid) throws SQLException {
        // The list is read before and outside the transaction, so a button added between this read
        // and the deletes is not removed.
        final List<BLRmButtonInfo> btnList = queryBtnlist(myModuleid);
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(
                                connectionSource, BLRmButtonCodeInfo.class);
                for (BLRmButtonInfo buttonInfo : btnList) {
                    // Each button row is deleted and then its code rows; both run inside the
                    // transaction, so a failure restores both.
                    delete(buttonInfo);
                    rmButtonCodeInfoDao.deleteByBtnId(buttonInfo.getButtonId());
                }
                return null;
            }
        });
    }

    /**
     * deleteBtnList
     * @param btnList
     * @throws SQLException
     */
    public void deleteBtnList(final List<BLRmButtonInfo> btnList) throws SQLException {
        // Deletes exactly the given objects and their codes, whatever module they belong to; an
        // empty list does nothing.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(
                                connectionSource, BLRmButtonCodeInfo.class);
                for (BLRmButtonInfo buttonInfo : btnList) {
                    delete(buttonInfo);
                    rmButtonCodeInfoDao.deleteByBtnId(buttonInfo.getButtonId());
                }
                return null;
            }
        });
    }

    /**
     * create
     * @param btnMap
     * @throws SQLException
     */
    public void create(final HashMap<String, List<BLRmButtonInfo>> btnMap) throws SQLException {
        // One transaction covers every module in the map. For each key, the module's old buttons
        // and codes are removed, then the new list is inserted under that moduleId. The
        // deleteBtnMyModuleId call opens its own callInTransaction nested inside this one.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(
                                connectionSource, BLRmButtonCodeInfo.class);
                for (Map.Entry<String, List<BLRmButtonInfo>> entry : btnMap.entrySet()) {
                    String myModuleid = entry.getKey();
                    List<BLRmButtonInfo> buttonList = entry.getValue();
                    deleteBtnMyModuleId(myModuleid);
                    for (BLRmButtonInfo buttonInfo : buttonList) {
                        buttonInfo.setModuleId(myModuleid);
                        create(buttonInfo);
                        // extractId reads the id off the just-saved object, which ORMLite's create
                        // fills in when the database generates it. That id becomes each code
                        // entry's buttonId.
                        long buttonId = extractId(buttonInfo);
                        // orderIndex is not set here, so buttons and codes keep whatever order
                        // values the caller gave them.
                        for (BLRmButtonCodeInfo codeInfo : buttonInfo.getCodeList()) {
                            codeInfo.setButtonId(buttonId);
                            codeInfo.setCode(codeInfo.getCode());
                            rmButtonCodeInfoDao.create(codeInfo);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * create
     * @param btnList
     * @param myModuleid
     * @throws SQLException
     */
    public void create(final List<BLRmButtonInfo> btnList, final String myModuleid)
                    throws SQLException {
        // The old buttons are deleted in a separate transaction that commits before the inserts
        // start. If an insert then fails, only the inserts roll back, and the module is left
        // without its old buttons.
        deleteBtnMyModuleId(myModuleid);
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(
                                connectionSource, BLRmButtonCodeInfo.class);
                for (BLRmButtonInfo buttonInfo : btnList) {
                    buttonInfo.setModuleId(myModuleid);
                    create(buttonInfo);
                    long buttonId = extractId(buttonInfo);
                    for (BLRmButtonCodeInfo codeInfo : buttonInfo.getCodeList()) {
                        codeInfo.setButtonId(buttonId);
                        codeInfo.setCode(codeInfo.getCode());
                        rmButtonCodeInfoDao.create(codeInfo);
                    }
                }
                return null;
            }
        });
    }

    /**
     * @param list
     * @throws SQLException
     */
    public void createOrUpdate(final List<BLRmButtonInfo> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Only button rows are written, and each gets its list position as orderIndex, so
                // saving a reordered list changes the order the queries return. Code rows are not
                // touched.
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setOrderIndex(i);
                    createOrUpdate(list.get(i));
                }
                return null;
            }
        });
    }

    /**
     * createOrUpdateBtnListWithCode
     * @param btnList
     * @throws SQLException
     */
    public void createOrUpdateBtnListWithCode(final List<BLRmButtonInfo> btnList)
                    throws SQLException {
        // For each button in list order, the method sets orderIndex, saves the button and then
        // replaces its codes. The old codes are deleted by the id read back from the saved object.
        // The new ones go through BLRmButtonCodeInfoDao.create, which renumbers them 0, 1, 2… in
        // getCodeList() order inside its own nested transaction.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(
                                connectionSource, BLRmButtonCodeInfo.class);
                for (int i = 0; i < btnList.size(); i++) {
                    BLRmButtonInfo btnInfo = btnList.get(i);
                    btnInfo.setOrderIndex(i);
                    createOrUpdate(btnInfo);
                    long buttonId = extractId(btnInfo);
                    rmButtonCodeInfoDao.deleteByBtnId(buttonId);
                    rmButtonCodeInfoDao.create(btnInfo.getCodeList(), buttonId);
                }
                return null;
            }
        });
    }

    /**
     * createOrUpdateBtn
     * @param btnInfo
     * @param myModuleid
     * @throws SQLException
     */
    public void createOrUpdateBtn(final BLRmButtonInfo btnInfo, final String myModuleid)
                    throws SQLException {
        // Saves one button under the module and replaces its codes. Unlike
        // createOrUpdateBtnListWithCode, it leaves the button's orderIndex and the codes'
        // orderIndex values as the caller set them.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(
                                connectionSource, BLRmButtonCodeInfo.class);
                btnInfo.setModuleId(myModuleid);
                createOrUpdate(btnInfo);
                long buttonId = extractId(btnInfo);
                // The old codes are deleted before the inserts, so the new entries are not caught
                // by this delete.
                rmButtonCodeInfoDao.deleteByBtnId(btnInfo.getButtonId());
                for (BLRmButtonCodeInfo codeInfo : btnInfo.getCodeList()) {
                    codeInfo.setButtonId(buttonId);
                    codeInfo.setCode(codeInfo.getCode());
                    rmButtonCodeInfoDao.create(codeInfo);
                }
                return null;
            }
        });
    }
}
