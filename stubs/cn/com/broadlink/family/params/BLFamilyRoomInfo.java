/*
 * Stand-in for the maker's family SDK (not the real one): a room of a family.
 */
package cn.com.broadlink.family.params;

public class BLFamilyRoomInfo {
    private String roomid;
    private String name;
    private int type;
    private int order;

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
