package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A recognition answer reshaped for the screens: its result code and the code files found.
 */
public class RmCloudAcRecognizeResponse extends BaseResult {

    private RespbodyBean respbody;

    public RespbodyBean getRespbody() {
        return respbody;
    }

    public void setRespbody(RespbodyBean respbody) {
        this.respbody = respbody;
    }

    /** The code files found; null when the answer had none. */
    public List<RmCloudAcRecognizeInfo> getData() {
        return respbody == null ? null : respbody.getDownloadinfo();
    }

    public static class RespbodyBean {

        private List<RmCloudAcRecognizeInfo> downloadinfo = new ArrayList<RmCloudAcRecognizeInfo>();

        public List<RmCloudAcRecognizeInfo> getDownloadinfo() {
            return downloadinfo;
        }
    }
}
