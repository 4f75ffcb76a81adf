/*
 * Declares queries for devices that can be linked within a family, with results delivered to a
 * DevLinkQueryListener, plus a room lookup by device id and navigation to a screen for choosing
 * link parameters.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;

import java.util.ArrayList;

public interface DevLinkModel {
    /**
     * 查询所有可以关联的设备列表
     */
    void queryFamilyLinkDevList(DevLinkQueryListener listener, DatabaseHelper mDatabaseHelper, String familyId, int linkageType);

    /**
     * 查询房间，设备列表的数据
     */
    void queryFamilyLinkDevList(DevLinkQueryListener listener, DatabaseHelper mDatabaseHelper, String familyId, String classificationId, ArrayList<String> deviceTypes, ArrayList<String> idList);

    /**
     * Returns the room directly, unlike the listener-based queries above.
     */
    BLRoomInfo queryDevRoom(String deviceId);

    void toLinkDevParamSelectActivity(Context context, BLModuleInfo module, String devId);

    /**
     * Overload that adds a pageType; the shorter form passes no page type.
     */
    void toLinkDevParamSelectActivity(Context context, BLModuleInfo module, String devId, int pageType);
}
