package cn.com.broadlink.econtrol.plus.data;

/**
 * One app server the user can choose: its name and hint (string resource ids), the SDK license
 * and company id it needs, and the package name it knows the app by.
 */
public class BLAppServerInfo {

    private int    name;

    private int    hint;

    private String license;

    private String companyId;

    private String packageName;

    public BLAppServerInfo(int name, int hint, String license, String companyId, String packageName) {
        this.name = name;
        this.hint = hint;
        this.license = license;
        this.companyId = companyId;
        this.packageName = packageName;
    }

    public int getName() {
        return name;
    }

    public int getHint() {
        return hint;
    }

    public String getLicense() {
        return license;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getPackageName() {
        return packageName;
    }
}
