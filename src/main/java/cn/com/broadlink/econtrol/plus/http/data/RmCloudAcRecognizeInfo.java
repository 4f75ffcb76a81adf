package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One air-conditioner code file that a recognition found: its url, the random key of the file,
 * its name, and the remote's ir id.
 */
public class RmCloudAcRecognizeInfo {

    private String url;

    private String randkey;

    private String name;

    private String irid;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRandkey() {
        return randkey;
    }

    public void setRandkey(String randkey) {
        this.randkey = randkey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIrid() {
        return irid;
    }
}
