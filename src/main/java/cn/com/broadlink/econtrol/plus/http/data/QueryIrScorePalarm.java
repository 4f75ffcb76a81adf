/*
 * Request body for the score check: name and namespace select the kind of record on the service,
 * and data, an IrScoreData, names the score id and the user to look up. The answer comes back as
 * QueryIrScoreResult.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Asks the IR code service whether the user has rated the code set.
 */
public class QueryIrScorePalarm {

    private String      name;

    private String      namespace;

    /**
     * No default, so data is null until setData is called; build an IrScoreData and set it before
     * sending.
     */
    private IrScoreData data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public IrScoreData getData() {
        return data;
    }

    public void setData(IrScoreData data) {
        this.data = data;
    }

    public static class IrScoreData {

        private String scoreid;

        private String userId;

        public String getScoreid() {
            return scoreid;
        }

        public void setScoreid(String scoreid) {
            this.scoreid = scoreid;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
