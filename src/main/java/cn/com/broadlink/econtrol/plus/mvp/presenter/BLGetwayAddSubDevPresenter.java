/*
 * Wraps the SDK controller calls that let a gateway scan for, list and add sub-devices, and turns
 * paged and polled SDK calls into single results. A caller starts scanning with intoAddSubDev,
 * reads new devices with queryNewSubDevList, adds one with addSubDevToGetway, and ends with
 * exitAddSubDev. addSubDevToGetway also stops the scan once an add completes. Both list methods
 * fetch pages of five and merge every later page into the first result's list. addSubDevToGetway
 * sleeps on the calling thread between polls.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.SystemClock;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLGetwayAddSubDevModule;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevAddResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

public class BLGetwayAddSubDevPresenter implements BLGetwayAddSubDevModule {

    private Context mContext;

    public BLGetwayAddSubDevPresenter(Context context) {
        mContext = context;
    }

    @Override
    public BLBaseResult intoAddSubDev(String masterDevId, String subDevName) {
        return BLLet.Controller.subDevScanStart(masterDevId, subDevName);
    }

    @Override
    public BLBaseResult exitAddSubDev(String masterDevId) {
        return BLLet.Controller.subDevScanStop(masterDevId);
    }
    
    @Override
    public BLSubDevListResult queryNewSubDevList(String masterDevId) {
        return queryNewSubDevList(masterDevId, null);
    }
    
    @Override
    public BLSubDevListResult queryNewSubDevList(String masterDevId, String subDevName) {
        // The first page of five gives the total. Later pages are appended to this same result's
        // list, so the returned object carries every page that succeeded.
        BLSubDevListResult queryNewSubDevListQuery = BLLet.Controller.devSubDevNewListQuery(masterDevId, subDevName, 0, 5);
        if (queryNewSubDevListQuery != null && queryNewSubDevListQuery.succeed() && queryNewSubDevListQuery.getData() != null && queryNewSubDevListQuery.getData().getList() != null) {
            int total = queryNewSubDevListQuery.getData().getTotal();
            // forCount is the number of further pages. For a total of 12, 12/5 = 2 with remainder
            // 2, which reads offsets 5 and 10. For a total of 10, the zero remainder drops the
            // count to 1, which reads offset 5 only.
            if(total > 5) {
                int leak = total%5;
                int forCount = total/5;
                if(leak == 0) {
                    forCount-=1;
                }
                for(int i = 0; i < forCount; i++) {
                    BLSubDevListResult queryNewSubDevListQuery2 = BLLet.Controller.devSubDevNewListQuery(masterDevId,subDevName, 5 + i*5, 5);
                    // A failed later page is skipped silently, so the merged list can be shorter
                    // than total.
                    if(queryNewSubDevListQuery2 != null && queryNewSubDevListQuery2.succeed() && queryNewSubDevListQuery2.getData() != null && queryNewSubDevListQuery2.getData().getList() != null) {
                        queryNewSubDevListQuery.getData().getList().addAll(queryNewSubDevListQuery2.getData().getList());
                    }
                }
            }
        }
        return queryNewSubDevListQuery;
    }
    
    @Override
    public BLBaseResult addSubDevToGetway(String masterDevId, BLDNADevice subDevInfo) {
        // After the add request, the add status is polled up to 40 times at 800 ms intervals. This
        // blocks the calling thread for up to about 32 seconds.
        BLBaseResult result =  BLLet.Controller.subDevAdd(masterDevId, subDevInfo);
        if (result != null && result.succeed()) {
            for (int i = 0; i < 40; i++) {
                SystemClock.sleep(800);
                BLSubDevAddResult devSubDevAddResultQuery = BLLet.Controller.devSubDevAddResultQuery(masterDevId, subDevInfo.getDid());
                if (devSubDevAddResultQuery != null && devSubDevAddResultQuery.succeed() ) {
                    // Both statuses must be 0 to count as done. The scan is then stopped, and the
                    // status result is returned in place of the add result.
                    if(devSubDevAddResultQuery.getSubdevStatus() == 0 && devSubDevAddResultQuery.getDownload_status() == 0) {
                        BLLet.Controller.subDevScanStop(masterDevId);
                        return devSubDevAddResultQuery;
                    }
                } 
            }
            // null means the add was accepted but never reported both statuses as 0. A failed add
            // request instead returns the SDK's own result below.
            return null;
        }
        return result;
    }
    
    @Override
    public BLSubDevListResult querySubDevList(String masterDevId) {
        // Reads bound sub-devices in pages of five. Each next page uses the current list size as
        // its offset, until the list reaches the reported total.
        BLSubDevListResult querySubDevList = BLLet.Controller.devSubDevListQuery(masterDevId, 0, 5);
        if (querySubDevList != null && querySubDevList.succeed() && querySubDevList.getData() != null && querySubDevList.getData().getList() != null && !querySubDevList.getData().getList().isEmpty()) {
            int total = querySubDevList.getData().getTotal();
            if(querySubDevList.getData().getList().size() < total) {
                do {
                    int size = querySubDevList.getData().getList().size();
                    BLSubDevListResult querySubDevList2 = null;
                    // Each page is tried up to three times, stopping at the first success.
                    for(int i=0; i<3; i++) {
                        querySubDevList2 = BLLet.Controller.devSubDevListQuery(masterDevId, size, 5);
                        if(querySubDevList2 != null && querySubDevList2.succeed()) {
                            break;
                        }
                    }
                    
                    if(querySubDevList2 != null && querySubDevList2.succeed() && querySubDevList2.getData() != null && querySubDevList2.getData().getList() != null) {
                        // An empty page ends paging early, so a total larger than what the gateway
                        // serves cannot loop forever.
                        if(querySubDevList2.getData().getList().isEmpty()) {
                            break;
                        }
                        if(querySubDevList.getData() != null 
                                && querySubDevList.getData().getList() != null && !querySubDevList.getData().getList().isEmpty()) {
                            querySubDevList.getData().getList().addAll(querySubDevList2.getData().getList());
                            querySubDevList.getData().setIndex(querySubDevList2.getData().getIndex());
                        }
                    } else {
                        // If all three tries fail, the failing page's result is returned and the
                        // pages merged so far are dropped.
                        return querySubDevList2;
                    }
                }while(querySubDevList.getData().getList().size() < total);
                
                return querySubDevList;
            }
        }
        return querySubDevList;
    }

}
