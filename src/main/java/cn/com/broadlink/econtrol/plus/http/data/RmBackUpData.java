/*
 * Builds the backup record in three levels. RmBackUpData names the target by namespace and name
 * and holds one BackUpData. The BackUpData describes the remote and holds its buttons as
 * BackUpCodeData entries, and each button holds its code steps as CodeListBean entries. Nothing
 * here checks or orders the data, so callers fill each level and set it on its parent before the
 * record is sent.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A remote backed up to the cloud: its brand, model, picture, where it stands and its buttons with
 * their codes, posted under a namespace and a name.
 */
public class RmBackUpData {

    private String namespace;
    private String name;
    /**
     * Null until setData is called, so a record built without it carries no remote at all.
     */
    private BackUpData data;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BackUpData getData() {
        return data;
    }

    public void setData(BackUpData data) {
        this.data = data;
    }

    public static class BackUpData {

        private String userId;
        private String moduleid;
        /**
         * Primitive long, so it reads 0 when never set.
         */
        private long irId;
        private String type;
        private String brand;
        private String model;
        private String familyName;
        private String roomName;
        private String moduleName;
        private String nickName;
        /**
         * Kept as a string, so the flag's values are text, not a boolean; compare with "1" rather
         * than testing truth.
         */
        private String share;
        /**
         * Free-form extra text; no code here parses or checks it.
         */
        private String extend;
        /**
         * Both lists start as empty ArrayLists, so a fresh remote has an empty picture list and no
         * buttons rather than nulls. setPicfile and setData replace them with the caller's list
         * itself.
         */
        private List<String> picfile = new ArrayList<String>();
        private List<BackUpCodeData> data = new ArrayList<BackUpCodeData>();

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getModuleid() {
            return moduleid;
        }

        public void setModuleid(String moduleid) {
            this.moduleid = moduleid;
        }

        public long getIrId() {
            return irId;
        }

        public void setIrId(long irId) {
            this.irId = irId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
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

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        /** "1" when shared, "0" when not. */
        public String isShare() {
            return share;
        }

        public void setShare(String share) {
            this.share = share;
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

        public List<BackUpCodeData> getData() {
            return data;
        }

        public void setData(List<BackUpCodeData> data) {
            this.data = data;
        }
    }

    /**
     * One button of the remote, holding its descriptive fields and, in codeList, the code steps it
     * sends.
     */
    public static class BackUpCodeData {

        private String name;
        private String function;
        /**
         * type, index and channelId are ints that read 0 when unset, so a button never given them
         * cannot be told from one set to 0.
         */
        private int type;
        private int index;
        private int channelId;
        private String backgroud;
        /**
         * Only stored; neither this class nor BackUpData sorts the buttons by it, so list order
         * stays as the caller built it.
         */
        private int orderIndex;
        private String extend;
        /**
         * No initializer, unlike the lists in BackUpData, so this stays null until setCodeList is
         * called; set a list before appending codes.
         */
        private List<CodeListBean> codeList;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFunction() {
            return function;
        }

        public void setFunction(String function) {
            this.function = function;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getChannelId() {
            return channelId;
        }

        public void setChannelId(int channelId) {
            this.channelId = channelId;
        }

        public String getBackgroud() {
            return backgroud;
        }

        public void setBackgroud(String backgroud) {
            this.backgroud = backgroud;
        }

        public int getOrderIndex() {
            return orderIndex;
        }

        public void setOrderIndex(int orderIndex) {
            this.orderIndex = orderIndex;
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
         * One code step of a button; its two ids are longs that read 0 when unset.
         */
        public static class CodeListBean {

            private long codeId;
            private long buttonId;
            private byte[] code;
            private int delay;
            /**
             * Only stored; nothing here sorts the steps by it.
             */
            private int orderIndex;

            public long getCodeId() {
                return codeId;
            }

            public void setCodeId(long codeId) {
                this.codeId = codeId;
            }

            public long getButtonId() {
                return buttonId;
            }

            public void setButtonId(long buttonId) {
                this.buttonId = buttonId;
            }

            public byte[] getCode() {
                return code;
            }

            /**
             * Stores the given array without copying, so later changes to the caller's array show
             * up here; pass a copy if the caller keeps reusing its buffer.
             */
            public void setCode(byte[] code) {
                this.code = code;
            }

            public int getDelay() {
                return delay;
            }

            public void setDelay(int delay) {
                this.delay = delay;
            }

            public int getOrderIndex() {
                return orderIndex;
            }

            public void setOrderIndex(int orderIndex) {
                this.orderIndex = orderIndex;
            }
        }
    }
}
