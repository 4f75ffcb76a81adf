/*
 * Stand-in for the maker's key store cn.com.broadlink.appkey.store.BLAppKeyStore, which held the
 * app ids of outside services. Those are the maker's credentials: the stand-in hands out a
 * placeholder only, and no key is made.
 */
package cn.com.broadlink.appkey.store;

public class BLAppKeyStore {

    /** The speech service's app id: a placeholder. */
    public String XFAPPKey() {
        return "appid=YOUR_XF_APPID";
    }
}
