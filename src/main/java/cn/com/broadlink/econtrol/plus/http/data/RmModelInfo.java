/*
 * Describes one remote model: its own id (versionid), the device type and brand ids it belongs to,
 * its label text (version) and a pinyin string. It is Serializable and has no logic.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A remote model of a brand in the IR service.
 */
public class RmModelInfo implements java.io.Serializable {

    /**
     * The three ids are primitives, so a model whose ids were never set reads 0 rather than null,
     * and 0 cannot be told apart from a missing id.
     */
    private long versionid;
    private int devtypeid;
    private long brandid;
    private String version;
    private String pinyin;

    public long getVersionid() {
        return versionid;
    }

    public void setVersionid(long versionid) {
        this.versionid = versionid;
    }

    public int getDevtypeid() {
        return devtypeid;
    }

    public void setDevtypeid(int devtypeid) {
        this.devtypeid = devtypeid;
    }

    public long getBrandid() {
        return brandid;
    }

    public void setBrandid(long brandid) {
        this.brandid = brandid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
