/*
 * Stand-in for the maker's account SDK (not the real one): the account and password of a login.
 */
package cn.com.broadlink.account.params;

public class LoginParam {
    private String account;
    private String password;

    public LoginParam(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }
}
