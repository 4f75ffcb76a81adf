/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLDownloadUIResult: where a downloaded product resource was saved.
 */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLDownloadUIResult extends BLBaseResult {

    private String savePath;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
