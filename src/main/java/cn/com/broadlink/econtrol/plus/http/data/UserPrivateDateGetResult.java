package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A value of the family's private data: data is its JSON text.
 */
public class UserPrivateDateGetResult extends BaseResult {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
