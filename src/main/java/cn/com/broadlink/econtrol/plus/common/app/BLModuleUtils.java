/*
 * Reads and rewrites the vGroups array stored inside a module's extend JSON string, and uses it to
 * check whether a name is already taken in the current family. The extend text is parsed with
 * org.json to pull out the array, which fastjson then maps to BLInstantiationDevGroupInfo objects.
 * Rewriting goes the other way: it replaces the group whose params match as a set, then writes the
 * list back under the same key and keeps the other keys of the extend object. nameExist reads the
 * family held statically by HomePageActivity, so that family must be set before the call.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLModuleUtils {

    /**
     * Key of the device-group array inside a module's extend JSON. Both the reader and the
     * rewriter use it, so extend strings already written under a different key would not be read.
     */
    private static final String EXTEND_KET_VGROUPS = "vGroups";

    /**
     * Returns true when scene equals the name of any module returned by the family query for
     * searchName, or the name of any virtual device in those modules' groups. Groups without a
     * virtual device are skipped. A SQLException is printed and treated as not found, so a
     * database failure reports the name as free.
     */
    public static boolean nameExist(DatabaseHelper databaseHelper, String searchName, String scene) {
        try {
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(databaseHelper);
            List<BLModuleInfo> moduleList = moduleInfoDao.queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), searchName);
            for (BLModuleInfo moduleInfo : moduleList) {
                if (moduleInfo.getName().equals(scene)) {
                    return true;
                }
                // A null list (empty extend, no vGroups array, or JSON that won't parse) just
                // moves on to the next module.
                List<BLInstantiationDevGroupInfo> deviceList = getInstantiationDevGroupInfo(moduleInfo.getExtend());
                if (deviceList != null) {
                    for (BLInstantiationDevGroupInfo instantiationDevGroupInfo : deviceList) {
                        if (instantiationDevGroupInfo.getVDevice() == null) {
                            continue;
                        }
                        if (scene.equals(instantiationDevGroupInfo.getVDevice().getName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取模块中设备组信息
     */
    public static List<BLInstantiationDevGroupInfo> getInstantiationDevGroupInfo(String extendStr) {
        // Returns null rather than an empty list when the string is empty, has no vGroups array,
        // or is not valid JSON, so callers must null-check. The array is turned back into text so
        // fastjson can bind it to the typed list.
        if (!TextUtils.isEmpty(extendStr)) {
            try {
                JSONObject extend = new JSONObject(extendStr);
                JSONArray jsonArray = extend.optJSONArray(EXTEND_KET_VGROUPS);
                if (jsonArray != null) {
                    return JSON.parseArray(jsonArray.toString(), BLInstantiationDevGroupInfo.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns extendStr with its vGroups array holding the given group. A stored group with the
     * same params, compared as sets, is replaced; otherwise the group is appended. For example,
     * stored groups [a,b] and [c] plus a new group [b,a] leave [c] followed by the new group. If
     * extendStr is not valid JSON, the exception is printed and the input comes back unchanged.
     */
    public static String rePackageModuleExtend(String extendStr, BLInstantiationDevGroupInfo instantiationDevGroupInfo) {
        List<BLInstantiationDevGroupInfo> devGroupInfos = getInstantiationDevGroupInfo(extendStr);
        if (devGroupInfos == null) {
            devGroupInfos = new ArrayList<>();
            devGroupInfos.add(instantiationDevGroupInfo);
        } else {
            BLInstantiationDevGroupInfo groupInfo = queryGroupInfo(devGroupInfos, instantiationDevGroupInfo.getParams());
            if (groupInfo != null) {
                devGroupInfos.remove(groupInfo);
            }
            // The replacement always goes to the end of the list, so a replaced group moves to the
            // last position.
            devGroupInfos.add(instantiationDevGroupInfo);
        }

        try {
            // Starting from the existing object keeps any other keys in the extend data; an empty
            // input starts a fresh object.
            JSONObject jsonObject = TextUtils.isEmpty(extendStr) ? new JSONObject() : new JSONObject(extendStr);
            jsonObject.put(EXTEND_KET_VGROUPS, new JSONArray(JSON.toJSONString(devGroupInfos)));
            extendStr = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extendStr;
    }

    /**
     * The two-way containsAll makes the match ignore order and repeats, so [a,a,b] matches [b,a].
     * Returns the first matching group, or null if none matches.
     */
    public static BLInstantiationDevGroupInfo queryGroupInfo(List<BLInstantiationDevGroupInfo> devGroups, List<String> params) {
        for (BLInstantiationDevGroupInfo devGroupInfo : devGroups) {
            if (devGroupInfo.getParams().containsAll(params) && params.containsAll(devGroupInfo.getParams())) {
                return devGroupInfo;
            }
        }
        return null;
    }
}
