/*
 * Holds the parsed answer to an air-conditioner recognition and lets callers read one code file at
 * a time by its position in respbody.downloadinfo. The three index getters each walk from respbody
 * to its list and then to the entry at that index. Passing the same index to each getter gives the
 * url, key and name of one file.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The cloud's answer to an air-conditioner recognition: the code files whose remotes can send
 * the learned code, each by download url, its fixed key and its name.
 */
public class RmBrandListACResp extends BaseResult {

    private RespbodyBean respbody;

    public RespbodyBean getRespbody() {
        return respbody;
    }

    public void setRespbody(RespbodyBean respbody) {
        this.respbody = respbody;
    }

    /**
     * Nothing is checked first: an unset respbody or list throws NullPointerException, and an
     * index outside 0 to size minus one throws IndexOutOfBoundsException.
     */
    public String getUrl(int index) {
        return respbody.getDownloadinfo().get(index).getDownloadurl();
    }

    /**
     * Uses the same lookup as getUrl and fails the same ways; it returns the file's fixed key.
     */
    public String getFixkey(int index) {
        return respbody.getDownloadinfo().get(index).getFixkey();
    }

    /**
     * Uses the same lookup and fails the same ways; it returns the name of the file at the index.
     */
    public String getName(int index) {
        return respbody.getDownloadinfo().get(index).getName();
    }

    public static class RespbodyBean {

        private List<DownloadInfo> downloadinfo;

        public List<DownloadInfo> getDownloadinfo() {
            return downloadinfo;
        }

        public void setDownloadinfo(List<DownloadInfo> downloadinfo) {
            this.downloadinfo = downloadinfo;
        }
    }

    public static class DownloadInfo {

        private String name;

        private String downloadurl;

        private String fixkey;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDownloadurl() {
            return downloadurl;
        }

        public void setDownloadurl(String downloadurl) {
            this.downloadurl = downloadurl;
        }

        public String getFixkey() {
            return fixkey;
        }

        public void setFixkey(String fixkey) {
            this.fixkey = fixkey;
        }
    }
}
