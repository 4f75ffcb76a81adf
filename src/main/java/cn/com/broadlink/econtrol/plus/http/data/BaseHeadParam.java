package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Header fields of a cloud request; each non-null field goes out as a header of its own name.
 */
public class BaseHeadParam {

    private String timestamp;
    private String token;
    private String language;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
