/*
 * Looks up a module's current status value and the stored status record matching that value.
 * queryStatus starts one AsyncTask per module id, skipping ids whose task is still running; the
 * task reads the value in the background from the device profile and the smart-plug helper, then
 * on the main thread removes its entry and hands the value and matching record to the listener.
 * Records are loaded from the database once per module id and kept in a map until the
 * deleteCaCheModuleStatus methods clear it.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleStatusInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 模块的状态获取
 * 
 */
public class BLModuleStatusUtils {
    
    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static BLModuleStatusUtils blModuleStatusUtils;

    /**
     * Module id to a map from status value to stored record, filled lazily by queryStatusInfo.
     */
    private HashMap<String, HashMap<Integer, BLModuleStatusInfo>> mModeStateMap = 
            new HashMap<String, HashMap<Integer,BLModuleStatusInfo>>();

    /**
     * Module id to its running task; an entry lives from queryStatus until that task's
     * onPostExecute.
     */
    private HashMap<String, QueryStatusTask> mTaskManager =
            new HashMap<String, QueryStatusTask>();

    
    public static BLModuleStatusUtils getInstance() {
        if (blModuleStatusUtils == null) {
            blModuleStatusUtils = new BLModuleStatusUtils();
        }
        return blModuleStatusUtils;
    }
    
    /**
     * 查询状态
     * @param blModuleInfo
     * @param onQueryListener
     */
    public void queryStatus(DatabaseHelper databaseHelper,
            BLModuleInfo blModuleInfo, OnQueryListener onQueryListener) {
        
        // A null module is ignored, and a second request for a module whose task is still running
        // is dropped without ever calling its listener.
        if (blModuleInfo != null && !mTaskManager.containsKey(blModuleInfo.getModuleId())) {
            QueryStatusTask queryStatusTask = new QueryStatusTask(databaseHelper, onQueryListener);
            mTaskManager.put(blModuleInfo.getModuleId(), queryStatusTask);
            // Runs on EControlApplication.FULL_TASK_EXECUTOR instead of AsyncTask's default
            // executor.
            queryStatusTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, blModuleInfo);
        }
    }
    
    /**
     * 查询状态对象
     * @param blModuleInfo
     * @param val
     * @return
     */
    public BLModuleStatusInfo queryStatusInfo(DatabaseHelper databaseHelper,
            BLModuleInfo blModuleInfo, Integer val) {
        
        // A null value gives null before any database access.
        if (val == null) {
            return null;
        }
        
        try {
            HashMap<Integer, BLModuleStatusInfo> infoMap = 
                    mModeStateMap.get(blModuleInfo.getModuleId());

            // The first lookup for a module loads all its rows once; later lookups use the cached
            // map even if the database changes, until deleteCaCheModuleStatus removes the entry.
            if (infoMap == null) {
                
                infoMap = new HashMap<Integer, BLModuleStatusInfo>();
                BLModuleStatusInfoDao statusDao = new BLModuleStatusInfoDao(databaseHelper);
                List<BLModuleStatusInfo> infoList =
                        statusDao.queryByMoudelId(blModuleInfo.getModuleId());
                
                for (BLModuleStatusInfo blModuleStatusInfo : infoList) {
                    // Rows sharing a value overwrite each other, so the last one the query returns
                    // wins.
                    infoMap.put(blModuleStatusInfo.getValue(), blModuleStatusInfo);
                }
                
                mModeStateMap.put(blModuleInfo.getModuleId(), infoMap);

            } 
            
            return infoMap.get(val);
            
        } catch (Exception e) {
            // Any exception, such as one from a null module, ends in null.
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * 同步查询状态
     * @param blModuleInfo
     * @return
     */
    public Integer queryModuleStatuValueSync(BLModuleInfo blModuleInfo) {

        // The profile is found by the sub-device id when one is set, otherwise by the device did.
        BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByDid(
                TextUtils.isEmpty(blModuleInfo.getSubDevId()) ? blModuleInfo.getDid()
                        : blModuleInfo.getSubDevId());

        // Only profiles whose first suid lists "pwr" get a value; every other case yields null,
        // which onPostExecute treats as no result.
        if (profile != null && profile.getSuids().get(0).getIntfsList().contains("pwr")) {
            return querySPModuleStateSync(blModuleInfo);
        }
        
        return null;
    }
    
    private Integer querySPModuleStateSync(BLModuleInfo blModuleInfo) {

        // Queries by the module's did even when a sub-device id is set.
        return BLSmartPlugUtils.getPwrInfo(blModuleInfo.getDid());
    }
    
    /**
     * 删除状态缓存
     * @param moduleId
     */
    public void deleteCaCheModuleStatus(String moduleId) {
        this.mModeStateMap.remove(moduleId);
    }
    
    /***
     * 删除所有缓存
     */
    public void deleteCaCheModuleStatus() {
        this.mModeStateMap.clear();
    }
    
    /**
     * 查询状态
     *
     */
    private class QueryStatusTask extends AsyncTask<BLModuleInfo, Void, Integer> {
        
        private BLModuleInfo blModuleInfo;
        private OnQueryListener onQueryListener;
        private DatabaseHelper databaseHelper;

        public QueryStatusTask(DatabaseHelper databaseHelper, OnQueryListener onQueryListener) {
            this.databaseHelper = databaseHelper;
            this.onQueryListener = onQueryListener;
        }
        
        @Override
        protected Integer doInBackground(BLModuleInfo... params) {
            // Stored in a field because onPostExecute receives only the result and must know which
            // module finished.
            blModuleInfo = params[0];
            return queryModuleStatuValueSync(blModuleInfo);
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Removed before notifying, even when the result is null, so the listener can start a
            // new query for the same module.
            mTaskManager.remove(blModuleInfo.getModuleId());
            if (result != null && onQueryListener != null) {
                // The record lookup runs here on the main thread and may read the database the
                // first time a module is seen.
                onQueryListener.success(blModuleInfo, result, 
                        queryStatusInfo(databaseHelper, blModuleInfo, result));
            }
        }
    }
    
    /***
     * OnQueryListener
     *
     */
    public interface OnQueryListener {
        /**
         * result is the raw status value; blModuleStatusInfo is null when no stored record matches
         * it.
         */
        void success(BLModuleInfo blModuleInfo, int result, BLModuleStatusInfo blModuleStatusInfo);
    }
    
}
