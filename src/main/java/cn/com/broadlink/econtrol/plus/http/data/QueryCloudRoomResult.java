package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.CloudRoomInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The room types the cloud offers for new rooms, in the language asked for.
 */
public class QueryCloudRoomResult extends BaseResult {
    private List<CloudRoomInfo> defineroom = new ArrayList<CloudRoomInfo>();

    public List<CloudRoomInfo> getDefineroom() {
        return defineroom;
    }

    public void setDefineroom(List<CloudRoomInfo> defineroom) {
        this.defineroom = defineroom;
    }
}
