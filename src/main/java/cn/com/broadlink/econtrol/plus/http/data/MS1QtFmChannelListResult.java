/*
 * Holds an error number, a total page count and a list of nested QtFmChannelInfo entries. Each
 * entry has an int id, a name, a cover string and a display name. The nested static class is
 * Serializable with a fixed version number, so channels can live on apart from the page that held
 * them. The accessors store and return values unchanged.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the channels of a QingTing FM category.
 */
public class MS1QtFmChannelListResult {

    private int errorno;
    /**
     * Stored as given and never compared with the size of data. It reads 0 when absent, so a loop
     * that runs while curpage is below totalpage would not run at all.
     */
    private int totalpage;
    /**
     * Starts as an empty list. getData returns this same list rather than a copy.
     */
    private List<QtFmChannelInfo> data = new ArrayList<QtFmChannelInfo>();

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

    public List<QtFmChannelInfo> getData() {
        return data;
    }

    public void setData(List<QtFmChannelInfo> data) {
        this.data = data;
    }

    /** A program channel. */
    public static class QtFmChannelInfo implements Serializable {

        /**
         * Fixed version number for Java serialization of a channel entry.
         */
        private static final long serialVersionUID = 1L;

        private int id;
        private String name;
        /**
         * The cover is kept as a plain string, and no loading or format check happens here.
         */
        private String cover;
        /**
         * Name and displayname are kept side by side. The class does not derive one from the
         * other.
         */
        private String displayname;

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

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getDisplayname() {
            return displayname;
        }

        public void setDisplayname(String displayname) {
            this.displayname = displayname;
        }
    }
}
