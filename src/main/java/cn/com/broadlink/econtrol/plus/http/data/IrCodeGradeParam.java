/*
 * Builds that three-level body from plain nested classes. The outer object holds name, namespace
 * and a DataBean. DataBean holds the user, a scoreid and a ContentBean. ContentBean holds the
 * numeric irId and score and the brand and model as text. No level is created automatically: data
 * and content start null, so a caller must set a ContentBean into a DataBean, and that DataBean
 * into the outer object, before the body is complete.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Body of a code score sent to the cloud: {name, namespace, data: {userId, scoreid,
 * content: {irId, score, brand, model}}}.
 */
public class IrCodeGradeParam {
    private String name;
    private String namespace;
    private DataBean data;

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

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String userId;
        private String scoreid;
        private ContentBean content;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getScoreid() {
            return scoreid;
        }

        public void setScoreid(String scoreid) {
            this.scoreid = scoreid;
        }

        public ContentBean getContent() {
            return content;
        }

        public void setContent(ContentBean content) {
            this.content = content;
        }

        public static class ContentBean {
            /**
             * irId and score read as 0 when unset, which cannot be told apart from a real zero.
             */
            private int irId;
            /**
             * score is a bare int with no range check, so any value set is kept as it is.
             */
            private int score;
            private String brand;
            private String model;

            public int getIrId() {
                return irId;
            }

            public void setIrId(int irId) {
                this.irId = irId;
            }

            public int getScore() {
                return score;
            }

            public void setScore(int score) {
                this.score = score;
            }

            public String getBrand() {
                return brand;
            }

            public void setBrand(String brand) {
                this.brand = brand;
            }

            public String getModel() {
                return model;
            }

            public void setModel(String model) {
                this.model = model;
            }
        }
    }
}
