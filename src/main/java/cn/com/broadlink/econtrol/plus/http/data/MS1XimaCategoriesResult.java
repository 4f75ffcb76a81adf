/*
 * Holds the status code ret and a flat list of categories, each an int id and a title. Unlike the
 * Xiami results, the list sits directly on the result with no wrapper object between them.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The categories of the Ximalaya service (ret 0 on success).
 */
public class MS1XimaCategoriesResult {

    /**
     * An int, so it reads 0 when no value was set.
     */
    private int ret;
    /**
     * Starts empty. setCategories replaces it with the caller's list, not a copy.
     */
    private List<Category> categories = new ArrayList<Category>();

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /** A category. */
    public static class Category implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * An int here, while track ids in MS1XimaVoiceResult are longs.
         */
        private int id;
        private String title;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
