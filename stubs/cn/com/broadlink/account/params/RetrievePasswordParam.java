/*
 * Stand-in for the maker's account SDK (not the real one): a password reset by verification code.
 */
package cn.com.broadlink.account.params;

public class RetrievePasswordParam {
    private String account;
    private String newpassword;
    private String vcode;

    public RetrievePasswordParam(String account, String newpassword, String vcode) {
        this.account = account;
        this.newpassword = newpassword;
        this.vcode = vcode;
    }

    public String getAccount() {
        return account;
    }

    public String getNewpassword() {
        return newpassword;
    }

    public String getVcode() {
        return vcode;
    }
}
