/*
 * Stand-in for the maker's account SDK (not the real one): a password change.
 */
package cn.com.broadlink.account.params;

public class ModifyPasswordParam {
    private String oldpassword;
    private String newpassword;

    public ModifyPasswordParam(String oldpassword, String newpassword) {
        this.oldpassword = oldpassword;
        this.newpassword = newpassword;
    }

    public String getOldpassword() {
        return oldpassword;
    }

    public String getNewpassword() {
        return newpassword;
    }
}
