/*
 * Stand-in for the maker's account SDK (not the real one): where a verification code goes.
 */
package cn.com.broadlink.account.params;

public class VCodeParam {
    private String account;
    private String countrycode;

    public VCodeParam(String account) {
        this.account = account;
    }

    public VCodeParam(String account, String countrycode) {
        this.account = account;
        this.countrycode = countrycode;
    }

    public String getAccount() {
        return account;
    }

    public String getCountrycode() {
        return countrycode;
    }
}
