/*
 * Holds a status code, the page number, a total count and the page's albums as nested
 * XiMaAlbumInfo entries. Each album has a long id, a title, a tags string and a small cover
 * string. The nested static class is Serializable with a fixed version number, so albums can be
 * passed around apart from the result. The accessors add no checks.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of Ximalaya albums (ret 0 on success).
 */
public class MS1XiMaAlbumsResult {

    /**
     * Defaults to 0, the success value given in the class note, when never set.
     */
    private int ret;
    private int page;
    /**
     * Stored as given and never compared with the size of albums.
     */
    private int total_count;
    /**
     * Starts as an empty list. getAlbums returns this same list, not a copy.
     */
    private List<XiMaAlbumInfo> albums = new ArrayList<XiMaAlbumInfo>();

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

    public List<XiMaAlbumInfo> getAlbums() {
        return albums;
    }

    public void setAlbums(List<XiMaAlbumInfo> albums) {
        this.albums = albums;
    }

    /** An album. */
    public static class XiMaAlbumInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A long, so ids past 2,147,483,647 fit without overflow.
         */
        private long id;
        private String title;
        /**
         * All tags are held in one string. Nothing here splits it into separate tags.
         */
        private String tags;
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

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getCover_url_small() {
            return cover_url_small;
        }

        public void setCover_url_small(String cover_url_small) {
            this.cover_url_small = cover_url_small;
        }
    }
}
