package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * The newest firmware of the music box offered by the cloud: version, what changed and where to fetch it.
 */
public class MS1RemoteVersionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String update;
    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
