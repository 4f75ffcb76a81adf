/*
 * Holds the category list answer and carries its own errorno because it does not extend
 * BaseResult. data starts as an empty ArrayList, so a fresh instance has an empty list rather than
 * null unless setData is given null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The radio station categories of the QingTing FM service (errorno 0 on success).
 */
public class QtFmRadioCategroyResult {

    private int errorno;
    private List<QtFmRadioCategroyInfo> data = new ArrayList<QtFmRadioCategroyInfo>();

    public int getErrorno() {
        return errorno;
    }

    public void setErrorno(int errorno) {
        this.errorno = errorno;
    }

    public List<QtFmRadioCategroyInfo> getData() {
        return data;
    }

    public void setData(List<QtFmRadioCategroyInfo> data) {
        this.data = data;
    }

    /** A radio station category. */
    public static class QtFmRadioCategroyInfo implements Serializable {

        /**
         * A fixed serialization id, so instances written with Java serialization stay readable
         * after compatible changes to the class.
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
