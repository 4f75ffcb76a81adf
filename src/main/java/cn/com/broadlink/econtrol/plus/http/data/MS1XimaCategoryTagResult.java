/*
 * Carries the status ret and the list of tags for one category, each tag a name and a small cover
 * URL. The tags list hangs directly off the result.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tags of a Ximalaya category (ret 0 on success).
 */
public class MS1XimaCategoryTagResult {

    /**
     * An int, so it reads 0 when nothing sets it.
     */
    private int ret;
    /**
     * Starts empty, so iteration needs no null check unless setTags is given null. The setter
     * stores the caller's list.
     */
    private List<CategoryTagInfo> tags = new ArrayList<CategoryTagInfo>();

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<CategoryTagInfo> getTags() {
        return tags;
    }

    public void setTags(List<CategoryTagInfo> tags) {
        this.tags = tags;
    }

    /** A tag of a category. */
    public static class CategoryTagInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        /**
         * A plain String. Nothing here checks that it is a well-formed URL.
         */
        private String cover_url_small;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCover_url_small() {
            return cover_url_small;
        }

        public void setCover_url_small(String cover_url_small) {
            this.cover_url_small = cover_url_small;
        }
    }
}
