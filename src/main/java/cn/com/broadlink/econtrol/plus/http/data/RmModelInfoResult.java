/*
 * Wraps a brand's model list under respbody, one RmModelInfo per model. Both respbody and its list
 * stay null until set, so a caller must check each level before reading.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.List;

/**
 * The models of a brand: respbody.version.
 */
public class RmModelInfoResult extends BaseResult {

    private RespBody respbody;

    public RespBody getRespbody() {
        return respbody;
    }

    public void setRespbody(RespBody respbody) {
        this.respbody = respbody;
    }

    public static class RespBody implements Serializable {

        /**
         * The field is named version, but it holds whole model entries, each with its own
         * versionid and version text.
         */
        private List<RmModelInfo> version;

        public List<RmModelInfo> getVersion() {
            return version;
        }

        public void setVersion(List<RmModelInfo> version) {
            this.version = version;
        }
    }
}
