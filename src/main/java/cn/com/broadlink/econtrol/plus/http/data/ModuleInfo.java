/*
 * Mirrors a module in the cloud's field names and builds one from the database form BLModuleInfo.
 * The converting constructor copies each display field, renaming where the two forms differ
 * (getIconPath to icon, getType to moduletype, getOrderIndex to order, getSubDevId to sdid).
 * BLModuleInfo offers one did, so moduledev ends with one ModuleContent when that did is set and
 * none otherwise.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A module as the cloud keeps it: what it shows (name, icon, room, order) and the devices it
 * drives (moduledev), each with its own content.
 */
public class ModuleInfo {

    private String moduleid;
    private String familyid;
    private String roomid;
    private String name;
    private String icon;
    /**
     * int codes are copied as they are from BLModuleInfo, and this class gives them no meaning.
     * They read 0 after the empty constructor.
     */
    private int moduletype;
    private int followdev;
    private int flag;
    /**
     * The display order of the module itself, separate from the order of each ModuleContent.
     */
    private int order;
    private String scenetype;
    private String extend;
    /**
     * Starts empty. The converting constructor adds at most one entry, and setModuledev swaps in
     * the caller's list itself rather than a copy.
     */
    private List<ModuleContent> moduledev = new ArrayList<ModuleContent>();

    /**
     * Leaves Strings null, ints 0 and moduledev empty, for setters to fill.
     */
    public ModuleInfo() {
    }

    /** The cloud form of a module kept in the database, with its device (if any) as the one entry. */
    public ModuleInfo(BLModuleInfo info) {
        // Reads info with no null check, so passing null throws NullPointerException here.
        this.moduleid = info.getModuleId();
        this.familyid = info.getFamilyId();
        this.roomid = info.getRoomId();
        this.name = info.getName();
        this.icon = info.getIconPath();
        this.moduletype = info.getType();
        this.followdev = info.getFollowDev();
        this.flag = info.getFlag();
        this.order = info.getOrderIndex();
        this.scenetype = info.getSceneType();
        this.extend = info.getExtend();
        // TextUtils.isEmpty treats null and zero-length alike, so either leaves moduledev empty.
        // For example, a record with did "a1" and a null sub-device id yields one entry with did
        // "a1" and sdid null.
        if (!TextUtils.isEmpty(info.getDid())) {
            ModuleContent content = new ModuleContent();
            content.setDid(info.getDid());
            content.setSdid(info.getSubDevId());
            moduledev.add(content);
        }
    }

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getModuletype() {
        return moduletype;
    }

    public void setModuletype(int moduletype) {
        this.moduletype = moduletype;
    }

    public int getFollowdev() {
        return followdev;
    }

    public void setFollowdev(int followdev) {
        this.followdev = followdev;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getScenetype() {
        return scenetype;
    }

    public void setScenetype(String scenetype) {
        this.scenetype = scenetype;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public List<ModuleContent> getModuledev() {
        return moduledev;
    }

    public void setModuledev(List<ModuleContent> moduledev) {
        this.moduledev = moduledev;
    }

    /** One device of a module and what the module keeps for it (buttons, actions ... as JSON). */
    public static class ModuleContent {

        private String did;
        private String sdid;
        /**
         * Kept as one opaque String. Nothing in this class parses it.
         */
        private String content;
        /**
         * Left at 0 by the converting constructor.
         */
        private int order;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public String getSdid() {
            return sdid;
        }

        public void setSdid(String sdid) {
            this.sdid = sdid;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }
}
