package cn.com.broadlink.econtrol.plus.http.data;

/**
 * URL and version of the lua and UI resources for one pid. Every field starts as null.
 */
public class DevUiVersionInfo {
    private String luaurl;
    private String luaversion;
    private String uiurl;
    private String uiversion;
    private String pid;

    /**
     * @return the luaurl
     */
    public String getLuaurl() {
        return luaurl;
    }

    /**
     * @param luaurl the luaurl to set
     */
    public void setLuaurl(String luaurl) {
        this.luaurl = luaurl;
    }

    /**
     * @return the luaversion
     */
    public String getLuaversion() {
        return luaversion;
    }

    /**
     * @param luaversion the luaversion to set
     */
    public void setLuaversion(String luaversion) {
        this.luaversion = luaversion;
    }

    /**
     * @return the uiurl
     */
    public String getUiurl() {
        return uiurl;
    }

    /**
     * @param uiurl the uiurl to set
     */
    public void setUiurl(String uiurl) {
        this.uiurl = uiurl;
    }

    /**
     * @return the uiversion
     */
    public String getUiversion() {
        return uiversion;
    }

    /**
     * @param uiversion the uiversion to set
     */
    public void setUiversion(String uiversion) {
        this.uiversion = uiversion;
    }

    /**
     * @return the pid
     */
    public String getPid() {
        return pid;
    }

    /**
     * @param pid the pid to set
     */
    public void setPid(String pid) {
        this.pid = pid;
    }


}
