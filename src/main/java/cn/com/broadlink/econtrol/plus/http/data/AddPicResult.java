package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The cloud's answer to a picture upload: the result code and the path the picture is kept under.
 */
public class AddPicResult extends BaseResult {

    private String picpath;

    public String getPicpath() {
        return picpath;
    }

    public void setPicpath(String picpath) {
        this.picpath = picpath;
    }
}
