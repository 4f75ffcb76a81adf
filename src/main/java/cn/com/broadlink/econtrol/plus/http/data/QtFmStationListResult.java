/*
 * Holds one page of a category's stations: its own errorno, since it does not extend BaseResult,
 * the page count, and this page's stations as QtFmStationInfo entries.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the radio stations of a QingTing FM category.
 */
public class QtFmStationListResult {

    private int errorno;
    /**
     * Number of pages the category spans, which tells a caller how many page requests cover the
     * whole category; it reads 0 if the answer lacks it.
     */
    private int totalpage;
    /**
     * Starts empty, so a new instance holds an empty list rather than null.
     */
    private List<QtFmStationInfo> data = new ArrayList<QtFmStationInfo>();

    public int getErrorno() {
        return errorno;
    }

    public void setErrorno(int errorno) {
        this.errorno = errorno;
    }

    public int getTotalpage() {
        return totalpage;
    }

    public void setTotalpage(int totalpage) {
        this.totalpage = totalpage;
    }

    public List<QtFmStationInfo> getData() {
        return data;
    }

    public void setData(List<QtFmStationInfo> data) {
        this.data = data;
    }

    /** A radio station. */
    public static class QtFmStationInfo implements Serializable {

        /**
         * A fixed serialization id keeps stored or passed station objects readable across
         * compatible class changes.
         */
        private static final long serialVersionUID = 1L;

        private int id;
        private String name;
        private String pic;
        private String desc;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
