/*
 * Holds an error number and a list of nested QtCategoryInfo entries, each an int id and a name.
 * Because the nested class is static, entries can be created and passed around on their own, apart
 * from the result that held them.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The program categories of the QingTing FM service (errorno 0 on success).
 */
public class MS1QtCategoryResult {

    /**
     * Defaults to 0, the success value given in the class note, when never set.
     */
    private int errorno;
    /**
     * Starts empty rather than null. getData returns this same list.
     */
    private List<QtCategoryInfo> data = new ArrayList<QtCategoryInfo>();

    public int getErrorno() {
        return errorno;
    }

    public void setErrorno(int errorno) {
        this.errorno = errorno;
    }

    public List<QtCategoryInfo> getData() {
        return data;
    }

    public void setData(List<QtCategoryInfo> data) {
        this.data = data;
    }

    /** A program category. */
    public static class QtCategoryInfo implements Serializable {

        /**
         * Fixed version number for Java serialization of a category entry.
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
