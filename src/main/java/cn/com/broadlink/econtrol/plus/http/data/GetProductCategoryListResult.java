/*
 * Extends BaseResult with a list of CategoryInfo pairs, each a categoryid and a display name. The
 * list starts empty and keeps entries in the order they are given.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The product categories of the catalogue (plugs, remotes, sensors...), in the cloud's order.
 */
public class GetProductCategoryListResult extends BaseResult {

    private List<CategoryInfo> categorylist = new ArrayList<CategoryInfo>();

    public List<CategoryInfo> getCategorylist() {
        return categorylist;
    }

    public void setCategorylist(List<CategoryInfo> categorylist) {
        this.categorylist = categorylist;
    }

    /**
     * CategoryInfo is static and Serializable, so one category can be built or handed on without a
     * result instance.
     */
    public static class CategoryInfo implements java.io.Serializable {

        private String categoryid;
        private String name;

        public String getCategoryid() {
            return categoryid;
        }

        public void setCategoryid(String categoryid) {
            this.categoryid = categoryid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
