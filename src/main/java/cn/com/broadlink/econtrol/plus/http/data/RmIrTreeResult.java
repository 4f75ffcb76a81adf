package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The cloud's match tree of a brand's remotes: the hot codes, the codes without bytes, and the
 * tree of buttons that narrows the remotes down.
 */
public class RmIrTreeResult extends BaseResult {

    private RespBody respbody;

    public RespBody getRespbody() {
        return respbody;
    }

    public void setRespbody(RespBody respbody) {
        this.respbody = respbody;
    }

    public static class RespBody implements Serializable {

        private HotIrCode hotircode;
        private HotIrCode nobyteircode;
        private MatchTree matchtree;

        public HotIrCode getHotircode() {
            return hotircode;
        }

        public void setHotircode(HotIrCode hotircode) {
            this.hotircode = hotircode;
        }

        public HotIrCode getNobyteircode() {
            return nobyteircode;
        }

        public void setNobyteircode(HotIrCode nobyteircode) {
            this.nobyteircode = nobyteircode;
        }

        public MatchTree getMatchtree() {
            return matchtree;
        }

        public void setMatchtree(MatchTree matchtree) {
            this.matchtree = matchtree;
        }
    }

    /**
     * Remote ids and, by id, their button codes.
     */
    public static class HotIrCode implements Serializable {

        private List<String> ircodeid;
        private Map<String, List<RmTvCodeInfo>> code;

        public List<String> getIrcodeid() {
            return ircodeid;
        }

        public void setIrcodeid(List<String> ircodeid) {
            this.ircodeid = ircodeid;
        }

        public Map<String, List<RmTvCodeInfo>> getCode() {
            return code;
        }

        public void setCode(Map<String, List<RmTvCodeInfo>> code) {
            this.code = code;
        }
    }

    /**
     * One level of the tree: the button (key) to try, and the codes it can have.
     */
    public static class MatchTree implements Serializable {

        private String key;
        private List<IrCode> codeList;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public List<IrCode> getCodeList() {
            return codeList;
        }

        public void setCodeList(List<IrCode> codeList) {
            this.codeList = codeList;
        }
    }

    /**
     * A code of the button; when it has none, the next level (chirdren) decides.
     */
    public static class IrCode implements Serializable {

        private byte[] code;
        private MatchTree chirdren;
        private String ircodeid;

        public byte[] getCode() {
            return code;
        }

        public void setCode(byte[] code) {
            this.code = code;
        }

        public MatchTree getChirdren() {
            return chirdren;
        }

        public void setChirdren(MatchTree chirdren) {
            this.chirdren = chirdren;
        }

        public String getIrcodeid() {
            return ircodeid;
        }

        public void setIrcodeid(String ircodeid) {
            this.ircodeid = ircodeid;
        }
    }
}
