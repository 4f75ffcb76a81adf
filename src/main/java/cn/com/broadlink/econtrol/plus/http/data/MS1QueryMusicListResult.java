/*
 * Holds a page number, a total and the MS1MusicInfo songs of that page, with plain accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the songs of a slot of the music box.
 */
public class MS1QueryMusicListResult {

    private int page;
    /**
     * Stored as given. Its value is never compared with the size of map.
     */
    private int total;
    /**
     * Starts as an empty list. getMap returns this same list.
     */
    private List<MS1MusicInfo> map = new ArrayList<MS1MusicInfo>();

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<MS1MusicInfo> getMap() {
        return map;
    }

    public void setMap(List<MS1MusicInfo> map) {
        this.map = map;
    }
}
