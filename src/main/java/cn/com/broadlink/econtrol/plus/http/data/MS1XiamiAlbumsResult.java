/*
 * Nests the album search answer three deep: user_get_response, then AlbumsResponse.data, then
 * AlbumsData.albums. Callers walk getUser_get_response().getData().getAlbums().
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Albums of the Xiami music service found by a search.
 */
public class MS1XiamiAlbumsResult {

    /**
     * Null until set.
     */
    private AlbumsResponse user_get_response;

    public AlbumsResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(AlbumsResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /** The service's answer. */
    public static class AlbumsResponse implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Has no default, so getData can return null even when user_get_response is present.
         */
        private AlbumsData data;

        public AlbumsData getData() {
            return data;
        }

        public void setData(AlbumsData data) {
            this.data = data;
        }
    }

    /** The albums. */
    public static class AlbumsData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts empty. setAlbums keeps the given list itself.
         */
        private List<MS1XiamiAlbumsInfo> albums = new ArrayList<MS1XiamiAlbumsInfo>();

        public List<MS1XiamiAlbumsInfo> getAlbums() {
            return albums;
        }

        public void setAlbums(List<MS1XiamiAlbumsInfo> albums) {
            this.albums = albums;
        }
    }
}
