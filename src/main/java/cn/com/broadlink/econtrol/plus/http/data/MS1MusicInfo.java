package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A song in a slot's list on the music box.
 */
public class MS1MusicInfo {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
