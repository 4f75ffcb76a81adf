/*
 * Holds two file paths, a save path and a temporary path, as a mutable bean with no checks; both
 * stay null until set.
 */
package cn.com.broadlink.econtrol.plus.http;

public class DownloadParameter {
    private String saveFilePath;
    private String tempFilePath;

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }
}
