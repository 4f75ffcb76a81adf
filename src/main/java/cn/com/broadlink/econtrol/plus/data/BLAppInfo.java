/*
 * A plain holder of one installed app's details, filled through its setters; it carries no logic
 * of its own.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.graphics.drawable.Drawable;

/**
 * An app installed on the phone: name, package, version and icon.
 */
public class BLAppInfo {

    private String   appName;

    private String   packageName;

    private String   versionName;

    private int      versionCode;

    /**
     * A Drawable is a live resource object, so this class is neither Parcelable nor Serializable
     * and stays in memory only.
     */
    private Drawable appIcon;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
