/*
 * Holds a list of remote backups as the cloud returns them, adding ircodeList to BaseResult. Each
 * UserBrandInfo entry describes one backup (its id, names, placement, sharing data, rating and
 * pictures) and carries its buttons as a list of UserBrandCodeData. Each button in turn holds a
 * list of CodeListBean with raw code bytes. The top list starts empty while the nested lists start
 * null, so callers walk backup, then data, then codeList, then code, and must check each inner
 * level.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote backups (brands and their codes) a user has shared or kept.
 */
public class UserBrandInfoResult extends BaseResult {

    /**
     * getIrcodeList returns this list itself, so callers can add or remove entries in place;
     * setIrcodeList(null) would make it null.
     */
    private List<UserBrandInfo> ircodeList = new ArrayList<UserBrandInfo>();

    public List<UserBrandInfo> getIrcodeList() {
        return ircodeList;
    }

    public void setIrcodeList(List<UserBrandInfo> ircodeList) {
        this.ircodeList = ircodeList;
    }

    /**
     * Serializable so that a backup can be passed whole; every nested type it holds must also be
     * Serializable, which UserBrandCodeData and CodeListBean are.
     */
    public static class UserBrandInfo implements Serializable {


        private String moduleid;

        /**
         * A long id that stays 0 when the answer omits it.
         */
        private long irid;
        private String type;
        private String name;
        private String pinyin;
        private String brand;
        private String model;
        private String nickName;
        private String familyName;
        private String roomName;
        private String moduleName;
        /**
         * Kept as the text sent; no date parsing happens here.
         */
        private String sharetime;
        /**
         * Text, not a flag: isShare returns this string as sent, so callers compare its value
         * rather than test it as true or false.
         */
        private String share;
        /**
         * A double average and an int count, both 0 when absent.
         */
        private double averscore;
        private int downloadnum;
        /**
         * Free text carried as sent; nothing here parses it.
         */
        private String extend;
        /**
         * Null until set, like data below; on the outer class only ircodeList starts empty.
         */
        private List<String> picfile;
        private List<UserBrandCodeData> data;
        /**
         * Local selection state that nothing here fills from the answer; it is false until
         * setChecked is called.
         */
        private boolean checked;

        public long getIrid() {
            return irid;
        }

        public void setIrid(long irid) {
            this.irid = irid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPinyin() {
            return pinyin;
        }

        public void setPinyin(String pinyin) {
            this.pinyin = pinyin;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public void setFamilyName(String familyName) {
            this.familyName = familyName;
        }

        public String getRoomName() {
            return roomName;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        public String getModuleName() {
            return moduleName;
        }

        public void setModuleName(String moduleName) {
            this.moduleName = moduleName;
        }

        public String getSharetime() {
            return sharetime;
        }

        public void setSharetime(String sharetime) {
            this.sharetime = sharetime;
        }

        public double getAverscore() {
            return averscore;
        }

        public void setAverscore(double averscore) {
            this.averscore = averscore;
        }

        public int getDownloadnum() {
            return downloadnum;
        }

        public void setDownloadnum(int downloadnum) {
            this.downloadnum = downloadnum;
        }

        public String getExtend() {
            return extend;
        }

        public void setExtend(String extend) {
            this.extend = extend;
        }

        public List<String> getPicfile() {
            return picfile;
        }

        public void setPicfile(List<String> picfile) {
            this.picfile = picfile;
        }

        public List<UserBrandCodeData> getData() {
            return data;
        }

        public void setData(List<UserBrandCodeData> data) {
            this.data = data;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /** Whether the backup is shared, as the cloud sends it. */
        public String isShare() {
            return share;
        }

        public void setShare(String share) {
            this.share = share;
        }


        public String getModuleid() {

            return moduleid;

        }


        public void setModuleid(String moduleid) {

            this.moduleid = moduleid;

        }
    }

    /**
     * One button of a backup, with its display name, an int type and channel id, a background,
     * extra text and the codes it sends.
     */
    public static class UserBrandCodeData implements Serializable {

        private String function;
        private String name;
        /**
         * Primitive ints default to 0 when absent, so a 0 here cannot be told apart from a missing
         * value.
         */
        private int type;
        private String background;
        private int channelId;
        private String extend;
        /**
         * Null until set; one button can hold several code entries.
         */
        private List<CodeListBean> codeList;

        public String getFunction() {
            return function;
        }

        public void setFunction(String function) {
            this.function = function;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getBackground() {
            return background;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public int getChannelId() {
            return channelId;
        }

        public void setChannelId(int channelId) {
            this.channelId = channelId;
        }

        public String getExtend() {
            return extend;
        }

        public void setExtend(String extend) {
            this.extend = extend;
        }

        public List<CodeListBean> getCodeList() {
            return codeList;
        }

        public void setCodeList(List<CodeListBean> codeList) {
            this.codeList = codeList;
        }

        /**
         * Wraps one code as raw bytes so that the list can hold several codes.
         */
        public static class CodeListBean implements Serializable {

            /**
             * getCode and setCode pass the array itself, so changing its bytes after setCode also
             * changes what the bean holds.
             */
            private byte[] code;

            public byte[] getCode() {
                return code;
            }

            public void setCode(byte[] code) {
                this.code = code;
            }
        }
    }
}
