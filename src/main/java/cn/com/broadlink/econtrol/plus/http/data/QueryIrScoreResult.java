/*
 * Wraps the score check answer, where result, a ResultBean, carries one scored flag. result has no
 * default, so an answer without it leaves getResult returning null, and callers must check before
 * calling isScored.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Whether the user has rated the IR code set.
 */
public class QueryIrScoreResult extends BaseResult {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {

        private boolean scored;

        public boolean isScored() {
            return scored;
        }

        public void setScored(boolean scored) {
            this.scored = scored;
        }
    }
}
