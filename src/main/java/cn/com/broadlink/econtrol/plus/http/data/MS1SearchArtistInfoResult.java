/*
 * Nests the artist list three levels deep: user_get_response holds an ArtistResponse, whose data
 * holds an ArtistData, whose artists list holds MS1ArtistInfo entries. Reaching the artists takes
 * getUser_get_response().getData().getArtists().
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Artists of the Xiami music service found by a search.
 */
public class MS1SearchArtistInfoResult {

    /**
     * Null until set, so check it and its getData() result before chaining down to the artists.
     */
    private ArtistResponse user_get_response;

    public ArtistResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(ArtistResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /** The service's answer. */
    public static class ArtistResponse implements Serializable {

        /**
         * Fixed version number for Java serialization of the response wrapper.
         */
        private static final long serialVersionUID = 1L;

        private ArtistData data;

        public ArtistData getData() {
            return data;
        }

        public void setData(ArtistData data) {
            this.data = data;
        }
    }

    /** The artists. */
    public static class ArtistData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Only this innermost list starts non-null. The two wrapper fields above it start null.
         */
        private List<MS1ArtistInfo> artists = new ArrayList<MS1ArtistInfo>();

        public List<MS1ArtistInfo> getArtists() {
            return artists;
        }

        public void setArtists(List<MS1ArtistInfo> artists) {
            this.artists = artists;
        }
    }
}
