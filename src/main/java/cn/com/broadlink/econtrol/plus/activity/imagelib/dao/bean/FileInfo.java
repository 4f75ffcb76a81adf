package cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean;

/**
 * An image's record in the library: its kind (type, subtype), its owner and the url of its file.
 */
public class FileInfo {

    private String type;

    private String subtype;

    private String userid;

    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
