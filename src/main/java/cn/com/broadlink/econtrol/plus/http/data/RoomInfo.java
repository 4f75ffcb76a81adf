/*
 * One room: its id, its name, a sort position (order) and a type number. There is no logic here.
 * The ints read 0 until set, so two rooms never given an order both sit at position 0.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class RoomInfo {

    private String roomid;
    private String name;
    private int order;
    private int type;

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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
