/*
 * Stand-in for the maker's account SDK (not the real one): the public info of some users.
 */
package cn.com.broadlink.account.result;

import cn.com.broadlink.base.BLBaseResult;

import java.io.Serializable;
import java.util.List;

public class BLGetUserInfoResult extends BLBaseResult {
    private List<UserInfo> info;

    public List<UserInfo> getInfo() {
        return info;
    }

    public void setInfo(List<UserInfo> info) {
        this.info = info;
    }

    public static class UserInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String userid;
        private String nickname;
        private String icon;

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }
}
