package cn.com.broadlink.econtrol.plus.http.data;

/**
 * An entry of the music box's SD card: a folder or a file, by its path.
 */
public class MS1SDInfo {

    private String path;
    private boolean file;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }
}
