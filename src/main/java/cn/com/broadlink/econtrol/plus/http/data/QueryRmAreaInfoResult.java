package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * One area (province or city) of the IR service by its id: respbody holds its name.
 */
public class QueryRmAreaInfoResult extends BaseResult {

    private RespBody respbody;

    public RespBody getRespbody() {
        return respbody;
    }

    public void setRespbody(RespBody respbody) {
        this.respbody = respbody;
    }

    public static class RespBody implements Serializable {

        private long locateid;
        private String name;

        public long getLocateid() {
            return locateid;
        }

        public void setLocateid(long locateid) {
            this.locateid = locateid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
