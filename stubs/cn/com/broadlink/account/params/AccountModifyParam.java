/*
 * Stand-in for the maker's account SDK (not the real one): binding a new phone or email to the
 * account. The app passes the new account, the code sent to it, and the login password (as both
 * password arguments); the phone form carries the country code second.
 */
package cn.com.broadlink.account.params;

public class AccountModifyParam {
    private String account;
    private String countrycode;
    private String vcode;
    private String password;
    private String newpassword;

    public AccountModifyParam(String account, String vcode, String password, String newpassword) {
        this.account = account;
        this.vcode = vcode;
        this.password = password;
        this.newpassword = newpassword;
    }

    public AccountModifyParam(String account, String countrycode, String vcode, String password, String newpassword) {
        this(account, vcode, password, newpassword);
        this.countrycode = countrycode;
    }

    public String getAccount() {
        return account;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public String getVcode() {
        return vcode;
    }

    public String getPassword() {
        return password;
    }

    public String getNewpassword() {
        return newpassword;
    }
}
