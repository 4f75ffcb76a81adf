/*
 * Pairs a family id with its version string. Both are null until set, and nothing here compares or
 * parses the version.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class MyFamilyVersionInfo {

    private String familyid;
    private String version;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
