package cn.com.broadlink.econtrol.plus.common.app;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInftsValueInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Reads product profiles (the JSON the SDK keeps with each product's script): services,
 * interfaces and the values they take.
 */
public class BLProfileTools {

    /**
     * The profile text of the product; null when the SDK has none (its script is not downloaded).
     */
    public static String queryProfileStrByPid(String pid) {
        return BLLet.Controller.queryProfileByPid(pid);
    }

    public static BLDevProfileInfo queryProfileInfoByPid(String pid) {
        return parseObject(queryProfileStrByPid(pid));
    }

    /**
     * The profile of the device the SDK knows by this did.
     */
    public static BLDevProfileInfo queryProfileInfoByDid(String did) {
        return parseObject(BLLet.Controller.queryProfile(did));
    }

    /**
     * The profile from its text; null for no text or text that is not a profile.
     */
    public static BLDevProfileInfo parseObject(String profile) {
        if (TextUtils.isEmpty(profile)) {
            return null;
        }
        try {
            return JSON.parseObject(profile, BLDevProfileInfo.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The values ("in") of the interface in the first sub-unit; null when it has none.
     */
    public static List<Integer> checkOutIn(BLDevProfileInfo profile, String intfName) {
        if (profile == null || profile.getSuids().isEmpty()) {
            return null;
        }
        List<BLDevProfileInftsValueInfo> values = profile.getSuids().get(0).getIntfValue(intfName);
        return values.isEmpty() ? null : values.get(0).getIn();
    }

    /**
     * True when some interface of the product can be set by a scene.
     */
    public static boolean isSupportSceneDevice(BLDevProfileInfo profile) {
        if (profile == null) {
            return false;
        }
        for (BLDevSuidInfo suid : profile.getSuids()) {
            for (List<BLDevProfileInftsValueInfo> values : suid.getIntfs().values()) {
                for (BLDevProfileInftsValueInfo value : values) {
                    if (value.getAct() != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when some interface of the product can serve in a linkage.
     */
    public static boolean isSupportLinkDevice(BLDevProfileInfo profile) {
        if (profile == null) {
            return false;
        }
        for (BLDevSuidInfo suid : profile.getSuids()) {
            for (List<BLDevProfileInftsValueInfo> values : suid.getIntfs().values()) {
                for (BLDevProfileInftsValueInfo value : values) {
                    if (value.getIfttt() != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
