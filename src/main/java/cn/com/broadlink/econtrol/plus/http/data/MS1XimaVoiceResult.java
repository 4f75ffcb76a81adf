/*
 * Holds one page of tracks: the status ret, the page number, total_count, and the tracks of this
 * page, each an id, a title and a small cover URL. Only tracks starts non-null. The ints read 0
 * and the strings null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of Ximalaya tracks (ret 0 on success).
 */
public class MS1XimaVoiceResult {

    private int ret;
    /**
     * The page number of this list, 0 when absent.
     */
    private int page;
    /**
     * A single count held apart from the tracks list. Nothing here keeps it equal to
     * tracks.size().
     */
    private int total_count;
    /**
     * Starts empty. setTracks stores the caller's list itself.
     */
    private List<TrackInfo> tracks = new ArrayList<TrackInfo>();

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public List<TrackInfo> getTracks() {
        return tracks;
    }

    public void setTracks(List<TrackInfo> tracks) {
        this.tracks = tracks;
    }

    /** A track. */
    public static class TrackInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A long, while category ids in MS1XimaCategoriesResult are ints.
         */
        private long id;
        private String title;
        private String cover_url_small;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCover_url_small() {
            return cover_url_small;
        }

        public void setCover_url_small(String cover_url_small) {
            this.cover_url_small = cover_url_small;
        }
    }
}
