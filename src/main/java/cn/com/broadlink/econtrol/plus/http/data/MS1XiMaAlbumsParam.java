package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Asks the Ximalaya service for one page of the hot albums of a category with a tag.
 */
public class MS1XiMaAlbumsParam extends MS1XimaBaseParam {

    private Integer page;
    private String tag;

    public MS1XiMaAlbumsParam(String deviceId) {
        super(deviceId);
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
