package cn.com.broadlink.econtrol.plus.http.data;

import java.io.File;

/**
 * A multipart post: the text part and the picture file.
 */
public class FilePostParam {

    private byte[] text;
    private File picdata;

    public byte[] getText() {
        return text;
    }

    public void setText(byte[] text) {
        this.text = text;
    }

    public File getPicdata() {
        return picdata;
    }

    public void setPicdata(File picdata) {
        this.picdata = picdata;
    }
}
