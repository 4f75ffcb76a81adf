/*
 * Holds the answer to a pushed-notice query: the status fields inherited from BaseResult, plus a
 * list of DataBean entries that each give a notice id, its text and its read flag.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The user's latest pushed notices, newest first; each says whether it was read.
 */
public class NotifyPushQueryResult extends BaseResult {

    /**
     * No initializer, so this stays null, not empty, when the answer carries no data; check it
     * before iterating.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        private String  msgid;

        private String  content;

        /**
         * Primitive, so a notice whose answer leaves the flag out reads as false.
         */
        private boolean queried;

        public String getMsgid() {
            return msgid;
        }

        public void setMsgid(String msgid) {
            this.msgid = msgid;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isQueried() {
            return queried;
        }

        public void setQueried(boolean queried) {
            this.queried = queried;
        }
    }
}
