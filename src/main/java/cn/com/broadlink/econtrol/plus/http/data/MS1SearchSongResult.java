/*
 * Nests the found songs four levels deep. user_get_response holds a SongResponse, its data holds a
 * SongData, that one's songs holds a Songs, and its data list holds the MS1SongInfo entries. The
 * full path is getUser_get_response().getData().getSongs().getData().
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Songs of the Xiami music service found by a search.
 */
public class MS1SearchSongResult {

    /**
     * Starts null, as do the data and songs links below it. Only the final list starts empty, so
     * test each step when chaining.
     */
    private SongResponse user_get_response;

    public SongResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(SongResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /** The service's answer. */
    public static class SongResponse implements Serializable {

        private static final long serialVersionUID = 1L;

        private SongData data;

        public SongData getData() {
            return data;
        }

        public void setData(SongData data) {
            this.data = data;
        }
    }

    /** What was found. */
    public static class SongData implements Serializable {

        private static final long serialVersionUID = 1L;

        private Songs songs;

        public Songs getSongs() {
            return songs;
        }

        public void setSongs(Songs songs) {
            this.songs = songs;
        }
    }

    /** The songs. */
    public static class Songs implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The name data appears at two levels. SongResponse.data is a SongData wrapper, while this
         * field is the actual song list.
         */
        private List<MS1SongInfo> data = new ArrayList<MS1SongInfo>();

        public List<MS1SongInfo> getData() {
            return data;
        }

        public void setData(List<MS1SongInfo> data) {
            this.data = data;
        }
    }
}
