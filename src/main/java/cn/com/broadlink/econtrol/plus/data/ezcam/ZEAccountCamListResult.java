/*
 * Mirrors a reply that lists a sub-account's visible resources. It has top-level code and msg,
 * then account data whose policy holds statements, each pairing a permission string with a list of
 * resource strings.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

import java.util.List;

/**
 * 子帐号可见资源列表
 */
public class ZEAccountCamListResult {
    public String code;
    public String msg;
    /**
     * Stays null when the reply carries no data object.
     */
    public DataBean data;

    public static class DataBean {
        public String appKey;
        public String accountId;
        public String accountName;
        public int accountStatus;
        public PolicyBean policy;

        public static class PolicyBean {

            public List<StatementBean> Statement;

            public static class StatementBean {
                public String Permission;
                public List<String> Resource;
            }
        }
    }
}
