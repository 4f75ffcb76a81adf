/*
 * Stand-in for the maker's account SDK (not the real one): the user ids whose info is read.
 */
package cn.com.broadlink.account.params;

import java.util.List;

public class UserInfoParam {
    private List<String> userids;

    public UserInfoParam(List<String> userids) {
        this.userids = userids;
    }

    public List<String> getUserids() {
        return userids;
    }
}
