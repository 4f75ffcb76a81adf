/*
 * Bean with an int code and a nested LuaVersionInfo that holds a version string. It extends
 * neither BaseResult nor BLBaseResult, so the error handling in BLHttpPostAccessor's branches does
 * not apply to it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class BLGetResourceLuaResult {

    private int code;
    private LuaVersionInfo extrainfo;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public LuaVersionInfo getExtrainfo() {
        return extrainfo;
    }

    public void setExtrainfo(LuaVersionInfo extrainfo) {
        this.extrainfo = extrainfo;
    }

    public static class LuaVersionInfo {
        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
