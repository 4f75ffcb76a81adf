/*
 * Carries one image library query as a plain bean. It holds a list of FiltersBean, each naming a
 * key, a comparison kind and its values, plus paging by start index and page size.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean;

import java.util.List;

/**
 * The query sent to the image library: the filters (key, comparison, values) and the page
 * (index of the first item, step items a page).
 */
public class FilterInfo {

    /**
     * This is a start position, not a page number: with step 10, the third page starts at index
     * 20.
     */
    private int index;

    private int step;

    private List<FiltersBean> filters;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public List<FiltersBean> getFilters() {
        return filters;
    }

    public void setFilters(List<FiltersBean> filters) {
        this.filters = filters;
    }

    /**
     * A single filter condition. v is a list, so one condition can carry several values.
     */
    public static class FiltersBean {

        private String k;

        private String filtertype;

        private List<String> v;

        public String getK() {
            return k;
        }

        public void setK(String k) {
            this.k = k;
        }

        public String getFiltertype() {
            return filtertype;
        }

        public void setFiltertype(String filtertype) {
            this.filtertype = filtertype;
        }

        public List<String> getV() {
            return v;
        }

        public void setV(List<String> v) {
            this.v = v;
        }
    }
}
