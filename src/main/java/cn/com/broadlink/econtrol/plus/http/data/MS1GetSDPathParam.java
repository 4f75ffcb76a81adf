package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Asks the music box for one page of a folder of its SD card.
 */
public class MS1GetSDPathParam {

    private String value;
    private int page;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
