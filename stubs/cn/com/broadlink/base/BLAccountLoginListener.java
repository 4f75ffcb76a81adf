/*
 * Stand-in for the maker's SDK (not the real one): told of each login, so that other SDK services
 * (the family service) carry the same user and session.
 */
package cn.com.broadlink.base;

public interface BLAccountLoginListener {
    void onLogin(BLLoginResult loginResult);
}
