package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * One music source bound to a slot of the music box (SOURCE0..SOURCE11): its shown name, play order, slot and URL.
 */
public class BindSoureInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int pbType;
    private String source;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPbType() {
        return pbType;
    }

    public void setPbType(int pbType) {
        this.pbType = pbType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
