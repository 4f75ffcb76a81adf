/*
 * Mirrors the search answer as four nested levels: the top result holds a SongResponse, which
 * holds SongData, which holds Songs, which holds the list of SongInfo. Reaching the songs means
 * walking getUser_get_response().getData().getSongs().getData(). Each of the first three levels
 * can be null when the answer lacks it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Songs of the Xiami music service found by a search (to name the artist of a playing song).
 */
public class SearchSongResult {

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
         * Only this innermost list starts non-null (empty); none of the levels above it has a
         * default.
         */
        private List<SongInfo> data = new ArrayList<SongInfo>();

        public List<SongInfo> getData() {
            return data;
        }

        public void setData(List<SongInfo> data) {
            this.data = data;
        }
    }
}
