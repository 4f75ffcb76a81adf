package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * addroom starts empty. version is null until set.
 */
public class EditRoomResult extends BaseResult {
    private List<EditRoomInfo> addroom = new ArrayList<EditRoomInfo>();
    private String version;

    /**
     * @return the addroom
     */
    public List<EditRoomInfo> getAddroom() {
        return addroom;
    }

    /**
     * @param addroom the addroom to set
     */
    public void setAddroom(List<EditRoomInfo> addroom) {
        this.addroom = addroom;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
