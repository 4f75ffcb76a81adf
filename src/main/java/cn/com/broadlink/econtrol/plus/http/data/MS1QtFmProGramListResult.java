/*
 * Holds an error number, a total page count and a list of nested QtFmProgramInfo entries, each an
 * int id and a name. The nested static class is Serializable with a fixed version number. The
 * accessors add no checks and return fields as stored.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the programs of a QingTing FM channel.
 */
public class MS1QtFmProGramListResult {

    private int errorno;
    /**
     * Independent of how many entries data holds. Its value is not checked against the list, and
     * it reads 0 when absent.
     */
    private int totalpage;
    /**
     * Starts empty, not null. getData returns this same list, so edits through it change this
     * result.
     */
    private List<QtFmProgramInfo> data = new ArrayList<QtFmProgramInfo>();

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

    public List<QtFmProgramInfo> getData() {
        return data;
    }

    public void setData(List<QtFmProgramInfo> data) {
        this.data = data;
    }

    /** A program of a channel. */
    public static class QtFmProgramInfo implements Serializable {

        /**
         * Fixed version number for Java serialization of a program entry.
         */
        private static final long serialVersionUID = 1L;

        private int id;
        private String name;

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
    }
}
