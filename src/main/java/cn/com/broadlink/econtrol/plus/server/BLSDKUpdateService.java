/*
 * Refreshes the resources of the devices in the family chosen on the home page. Each start with
 * the right action reads the family id on the calling thread. Then, on the shared executor, it
 * collects the family's distinct product ids from the local database and, if there are any, asks
 * BLSDKUtils to check their resource versions in one batch before the service stops itself.
 */
package cn.com.broadlink.econtrol.plus.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Started with SDKUPATEACTION when the home page switches family: brings the device scripts and
 * UIs of the family's devices up to the cloud's newest versions, then stops.
 */
public class BLSDKUpdateService extends Service {

    public static final String SDKUPATEACTION = "cn.com.broadlink.econtrol.plus.SDK_UPDATE";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !SDKUPATEACTION.equals(intent.getAction()) || HomePageActivity.mBlFamilyInfo == null) {
            stopSelf(startId);
            // START_NOT_STICKY: a service killed mid-run is not restarted with a null intent.
            return START_NOT_STICKY;
        }
        final String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        EControlApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<String> pids = queryFamilyPids(familyId);
                if (!pids.isEmpty()) {
                    BLSDKUtils.getInstance(BLSDKUpdateService.this).batchCheckDevListResVersion(pids);
                }
                // stopSelf with this start's id stops the service only if no later start has
                // arrived, so overlapping starts each finish their own work.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private List<String> queryFamilyPids(String familyId) {
        List<String> pids = new ArrayList<String>();
        DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            for (BLDeviceInfo deviceInfo : new FamilyDeviceRelationDao(helper).queryMainDeviceAllListByFamilyId(familyId)) {
                // Null product ids are skipped and duplicates kept once: three devices with ids A,
                // A and B give [A, B].
                if (deviceInfo.getPid() != null && !pids.contains(deviceInfo.getPid())) {
                    pids.add(deviceInfo.getPid());
                }
            }
        } catch (SQLException e) {
            // A query failure leaves the list as gathered so far, possibly empty, and the release
            // in finally still balances getHelper.
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return pids;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
