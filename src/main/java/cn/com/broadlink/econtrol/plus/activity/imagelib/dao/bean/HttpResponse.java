package cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean;

import java.util.List;

/**
 * The image library's answer: status 0 on success; for a query, the total matching, the count in
 * this page and the records; for an uploaded file, its id.
 */
public class HttpResponse {

    private int status;

    private String id;

    private int total;

    private int count;

    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /** One image record; imgId is the key of its file. */
    public static class DataBean {

        private String id;

        private String imgId;

        private String url;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getImgId() {
            return imgId;
        }

        public void setImgId(String imgId) {
            this.imgId = imgId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
