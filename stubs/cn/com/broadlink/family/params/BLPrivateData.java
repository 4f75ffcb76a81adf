/*
 * Stand-in for the maker's family SDK (not the real one): a piece of private data a family keeps in the cloud.
 */
package cn.com.broadlink.family.params;

public class BLPrivateData {
    private String mtag;
    private String mkeyid;
    private String content;

    public String getMtag() {
        return mtag;
    }

    public void setMtag(String mtag) {
        this.mtag = mtag;
    }

    public String getMkeyid() {
        return mkeyid;
    }

    public void setMkeyid(String mkeyid) {
        this.mkeyid = mkeyid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
