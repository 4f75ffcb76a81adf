/*
 * Makes sure a device's control script and H5 UI package are downloaded through the SDK controller
 * and match the newest version the server reports. For each resource, the server's latest version
 * is queried and compared with the version recorded in the local SDK-info table: type 0 for the
 * script, type 1 for the UI. A download happens only when the local file is missing or the
 * versions differ, and the table is updated afterwards. One shared instance holds a cached thread
 * pool for async downloads and an in-memory list of pids already verified, which lets later sync
 * calls return early. Results come either directly from the synchronized sync method or through
 * the listener of the AsyncTask wrapper.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLPidConstants;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLSdkInfoTableDao;
import cn.com.broadlink.econtrol.plus.db.data.BLSDKInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLDownloadScriptResult;
import cn.com.broadlink.sdk.result.controller.BLDownloadUIResult;
import cn.com.broadlink.sdk.result.controller.BLQueryResoureVersionResult;
import cn.com.broadlink.sdk.result.controller.BLResourceVersion;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLSDKUtils {
    /**
     * Process-wide instance; the context passed on the first getInstance call is kept for all
     * later database access.
     */
    private static BLSDKUtils mBLSDKUtils;
    private Context mContext;
    /**
     * Pids whose resources were verified or downloaded during this run. Entries are only ever
     * appended here, and a listed pid skips the server check while its files still exist.
     */
    private List<String> mPidResoureDownMap = new ArrayList<>();
    /**
     * Cached pool, so async downloads run in parallel instead of on AsyncTask's default serial
     * executor.
     */
    private ExecutorService FULL_TASK_EXECUTOR;


    private BLSDKUtils(Context context) {
        mContext = context;
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    }

    /**
     * Once the instance exists, later calls ignore their context argument.
     */
    public static BLSDKUtils getInstance(Context context) {
        if (mBLSDKUtils == null) {
            mBLSDKUtils = new BLSDKUtils(context);
        }
        return mBLSDKUtils;
    }

    public void downLoadDevUiScriptAsync(String pid) {
        downLoadDevUiScriptAsync(pid, null);
    }

    public void downLoadDevUiScriptAsync(String pid, OnDeviceResourceDownloadListener listener) {
        new DownLoadDevUiScriptTak(listener).executeOnExecutor(FULL_TASK_EXECUTOR, pid);
    }

    /**
     * Returns true when the script, and the UI package for pids that need one, are present and
     * current. The fast path needs the pid in mPidResoureDownMap and both files on disk. Otherwise
     * the script is checked first, and a script failure returns false without touching the UI. The
     * method is synchronized on the shared instance, so pool threads pass through it one at a
     * time.
     */
    public synchronized boolean downLoadDevUiScriptSync(String pid) {
        String luaPath = BLStorageUtils.getScriptAbsolutePath(pid);
        String h5Path = BLStorageUtils.getH5IndexPath(pid);

        // h5Path is null-checked before building a File, since File rejects a null path.
        if (mPidResoureDownMap.contains(pid) && new File(luaPath).exists() && h5Path != null && new File(h5Path).exists()) {
            BLLog.d("BLResuore Check", pid + " is new version");
            return true;
        }
        BLLog.d("BLResuore Check", pid + " downloading");

        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        BLLog.i("downLoadDevUiScript pid", "" + pid);

        // down lua
        String lastLuaVersion = queryDevLuaNewVerison(pid);
        boolean isDownLuaSuccess = false;
        // A failed version query counts as a failed script download.
        if (lastLuaVersion != null) {
            isDownLuaSuccess = chekVerionAndDownloadScript(pid, lastLuaVersion);
        }
        if (!isDownLuaSuccess) {
            return false;
        }

        // down ui
        BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(pid);
        if (profile == null) {
            return false;
        }
        // This fixed pid and camera, sensor, RM and SP-category devices skip the UI download. The
        // pid is still recorded, and the script result alone decides the return value.
        if (pid.equals("0000000000000000000000001f270000") || BLPidConstants.isCamera(pid) || BLPidConstants.isSensorDev(pid) || BLPidConstants.isRM(pid) || BLDevSrvConstans.isSPCategory(profile.getSrvs())) {
            mPidResoureDownMap.add(pid);
            return isDownLuaSuccess;
        }
        boolean success = false;
        String lastVersion = queryDevUiNewVerison(pid);
        if (lastVersion != null) {
            success = chekVerionAndDownloadUI(pid, lastVersion);
        }
        // Only a successful UI download records the pid, so a failure is checked again on the next
        // call.
        if (success) {
            BLLog.d("BLResuore Check", pid + " download success");
            mPidResoureDownMap.add(pid);
        }
        return success;
    }

    /**
     * Returns true when the recorded UI version equals lastVerison, or when a fresh download
     * yields a save path. After a download, the table row is created or updated with type 1 and
     * the new version. The record is read only when the H5 index file exists, so a deleted file
     * forces a download even if the table still holds the version. Any exception is logged and
     * gives false.
     */
    public boolean chekVerionAndDownloadUI(String pid, String lastVerison) {
        try {
            if (TextUtils.isEmpty(lastVerison)) {
                return false;
            }

            BLSDKInfo localScrtipInfo = null;
            String h5IndexPath = BLStorageUtils.getH5IndexPath(pid);
            if (h5IndexPath != null && new File(h5IndexPath).exists()) {
                // Each helper acquire is paired with a release in finally, so ORMLite's helper
                // reference count stays balanced even if the query throws.
                DatabaseHelper helper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
                try {
                    BLSdkInfoTableDao sdkInfoDao = new BLSdkInfoTableDao(helper);
                    localScrtipInfo = sdkInfoDao.querySDKInfo(1, pid);
                } finally {
                    OpenHelperManager.releaseHelper();
                }
            }

            if (localScrtipInfo != null && localScrtipInfo.getVeriosn().equals(lastVerison)) {
                return true;
            }

            String localPath = downLoadUIHttp(pid);

            if (!TextUtils.isEmpty(localPath)) {
                if (localScrtipInfo == null) {
                    localScrtipInfo = new BLSDKInfo();
                }
                localScrtipInfo.setPid(pid);
                localScrtipInfo.setType(1);
                localScrtipInfo.setVeriosn(lastVerison);
                DatabaseHelper helper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
                try {
                    BLSdkInfoTableDao sdkInfoDao = new BLSdkInfoTableDao(helper);
                    sdkInfoDao.createOrUpdate(localScrtipInfo);
                } finally {
                    OpenHelperManager.releaseHelper();
                }
                return true;
            }
        } catch (Exception e) {
            BLLog.e("download ui err", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Same flow as chekVerionAndDownloadUI, but for the script file, recorded with type 0.
     */
    public boolean chekVerionAndDownloadScript(String pid, String lastVerison) {
        try {
            if (TextUtils.isEmpty(lastVerison)) {
                return false;
            }
            BLSDKInfo localScrtipInfo = null;
            String scriptPath = BLStorageUtils.getScriptAbsolutePath(pid);
            if (new File(scriptPath).exists()) {
                DatabaseHelper helper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
                try {
                    BLSdkInfoTableDao sdkInfoDao = new BLSdkInfoTableDao(helper);
                    localScrtipInfo = sdkInfoDao.querySDKInfo(0, pid);
                } finally {
                    OpenHelperManager.releaseHelper();
                }
            }

            if (localScrtipInfo != null && localScrtipInfo.getVeriosn().equals(lastVerison)) {
                return true;
            }

            String localPath = downLoadScriptHttp(pid);
            if (!TextUtils.isEmpty(localPath)) {
                if (localScrtipInfo == null) {
                    localScrtipInfo = new BLSDKInfo();
                }
                localScrtipInfo.setPid(pid);
                localScrtipInfo.setType(0);
                localScrtipInfo.setVeriosn(lastVerison);
                DatabaseHelper helper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
                try {
                    BLSdkInfoTableDao sdkInfoDao = new BLSdkInfoTableDao(helper);
                    sdkInfoDao.createOrUpdate(localScrtipInfo);
                } finally {
                    OpenHelperManager.releaseHelper();
                }
                return true;
            }
        } catch (Exception e) {
            BLLog.e("download sdk err", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns the SDK's save path, or null when the result is missing or unsuccessful; callers
     * treat an empty or null path as a failed download.
     */
    private String downLoadScriptHttp(String pid) {
        BLLog.i("sdk unit info", "down [" + pid + "] device script");
        BLDownloadScriptResult result = BLLet.Controller.downloadScript(pid);
        if (result != null && result.succeed()) {
            return result.getSavePath();
        } else {
            BLLog.e("sdk unit info", "down [" + pid + "] device script fail");
        }
        return null;
    }

    /**
     * UI counterpart of downLoadScriptHttp.
     */
    private String downLoadUIHttp(String pid) {
        BLLog.i("sdk unit info", "down [" + pid + "] device ui");
        BLDownloadUIResult result = BLLet.Controller.downloadUI(pid);
        if (result != null && result.succeed()) {
            return result.getSavePath();
        } else {
            BLLog.e("sdk unit info", "down [" + pid + "] device ui fail");
        }
        return null;
    }

    /**
     * Takes the version of the first entry the server returns; null means the query failed or
     * listed no versions.
     */
    public String queryDevUiNewVerison(String pid) {
        BLQueryResoureVersionResult result = BLLet.Controller.queryUIVersion(pid);
        if (result != null && result.succeed() && result.getVersions() != null
                && !result.getVersions().isEmpty()) {
            return result.getVersions().get(0).getVersion();
        }
        return null;
    }

    public String queryDevLuaNewVerison(String pid) {
        BLQueryResoureVersionResult result = BLLet.Controller.queryScriptVersion(pid);
        if (result != null && result.succeed() && result.getVersions() != null
                && !result.getVersions().isEmpty()) {
            return result.getVersions().get(0).getVersion();
        }
        return null;
    }

    /**
     * Applies the version check to a whole pid list using one batch script query and one batch UI
     * query. Each returned pid is checked and downloaded on its own, and the results are
     * discarded. UI downloads are skipped for pids matched by unDownloadUI. Unlike
     * downLoadDevUiScriptSync, this method neither reads nor updates mPidResoureDownMap.
     */
    public void batchCheckDevListResVersion(List<String> pids) {
        List<BLResourceVersion> scriptVersionList = queryDevListLuaNewVerison(pids);
        List<BLResourceVersion> uiVersionList = queryDevListUiNewVerison(pids);

        if (scriptVersionList != null) {
            for (BLResourceVersion verison : scriptVersionList) {
                chekVerionAndDownloadScript(verison.getPid(), verison.getVersion());
            }
        }
        if (uiVersionList != null) {
            for (BLResourceVersion verison : uiVersionList) {
                if (!unDownloadUI(verison.getPid())) {
                    chekVerionAndDownloadUI(verison.getPid(), verison.getVersion());
                }
            }
        }
    }

    /**
     * Returns the whole version list, or null when the batch query fails or returns nothing.
     */
    public List<BLResourceVersion> queryDevListUiNewVerison(List<String> pids) {
        BLQueryResoureVersionResult result = BLLet.Controller.queryUIVersion(pids);
        if (result != null && result.succeed() && result.getVersions() != null
                && !result.getVersions().isEmpty()) {
            return result.getVersions();
        }
        return null;
    }

    public List<BLResourceVersion> queryDevListLuaNewVerison(List<String> pids) {
        BLQueryResoureVersionResult result = BLLet.Controller.queryScriptVersion(pids);
        if (result != null && result.succeed() && result.getVersions() != null
                && !result.getVersions().isEmpty()) {
            return result.getVersions();
        }
        return null;
    }


    /**
     * Fixed pids plus RM devices whose UI package the batch check skips. The set overlaps with the
     * exclusion list in downLoadDevUiScriptSync but is not the same.
     */
    private boolean unDownloadUI(String pid) {
        return pid.equals("0000000000000000000000001f270000") || BLPidConstants.isRM(pid) || pid.equals("00000000000000000000000021270000")
                || pid.equals("00000000000000000000000014270000") || pid.equals("00000000000000000000000022270000")
                || pid.equals("000000000000000000000000a3270000");
    }


    /**
     * Runs downLoadDevUiScriptSync off the main thread. onStart fires before the background work
     * and onComplete receives its result afterwards, both on the main thread.
     */
    public class DownLoadDevUiScriptTak extends AsyncTask<String, Void, Boolean> {

        private OnDeviceResourceDownloadListener listener;
        private String pid;

        public DownLoadDevUiScriptTak(OnDeviceResourceDownloadListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the first pid is used; downLoadDevUiScriptAsync passes exactly one.
            pid = params[0];
            return downLoadDevUiScriptSync(pid);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (listener != null) {
                listener.onComplete(success);
            }
        }
    }

    /**
     * Callbacks for async downloads; a null listener just runs the task without callbacks.
     */
    public interface OnDeviceResourceDownloadListener {
        void onStart();

        void onComplete(boolean success);
    }
}
