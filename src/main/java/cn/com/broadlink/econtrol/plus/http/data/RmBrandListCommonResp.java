/*
 * Holds a brand's list of code files and reads one file's url, random key or ir id by its position
 * in respbody.downloadinfo. Each getter looks up the same list, so values read at one index belong
 * to one file. Both nested types are Serializable, so a parsed body can be stored or passed on as
 * a whole.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.List;

/**
 * Code files of a brand's remotes to download, each by url and its key.
 */
public class RmBrandListCommonResp extends BaseResult {

    private RespBody respbody;

    public RespBody getRespbody() {
        return respbody;
    }

    public void setRespbody(RespBody respbody) {
        this.respbody = respbody;
    }

    /**
     * There is no null or range check here: an unset body or list throws NullPointerException, and
     * a bad index throws IndexOutOfBoundsException.
     */
    public String getUrl(int index) {
        return respbody.getDownloadinfo().get(index).getUrl();
    }

    public String getRandkey(int index) {
        return respbody.getDownloadinfo().get(index).getRandkey();
    }

    /** The remote's ir id, the file name up to its first '.'; -1 when that is no number. */
    public long getIridByName(int index) {
        // For the name "1234.gz" the dot is at 4, so "1234" is parsed and 1234 is returned. "1234"
        // with no dot is parsed whole. "abc.gz" fails to parse and gives -1. Because the catch
        // takes any Exception, a null name, an unset body or a bad index also return -1, where
        // getUrl would throw.
        String name = respbody.getDownloadinfo().get(index).getName();
        try {
            int dot = name.indexOf('.');
            return Long.parseLong(dot < 0 ? name : name.substring(0, dot));
        } catch (Exception e) {
            return -1;
        }
    }

    public static class RespBody implements Serializable {

        private List<DownloadInfo> downloadinfo;

        public List<DownloadInfo> getDownloadinfo() {
            return downloadinfo;
        }

        public void setDownloadinfo(List<DownloadInfo> downloadinfo) {
            this.downloadinfo = downloadinfo;
        }
    }

    public static class DownloadInfo implements Serializable {

        private String name;
        private String url;
        private String randkey;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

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
    }
}
