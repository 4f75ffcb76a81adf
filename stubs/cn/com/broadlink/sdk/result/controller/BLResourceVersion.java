/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLResourceVersion: the version of one product's resource (script or UI).
 */
package cn.com.broadlink.sdk.result.controller;

public class BLResourceVersion {

    private String pid;

    private String version;

    public BLResourceVersion() {
    }

    public BLResourceVersion(String pid, String version) {
        this.pid = pid;
        this.version = version;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
