package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * allpicnum is stored separately from picarray. Nothing keeps it equal to the list size.
 */
public class GetFamilyIconListResult extends BaseResult {

    private int allpicnum;
    private List<String> picarray = new ArrayList<String>();

    /**
     * @return the allpicnum
     */
    public int getAllpicnum() {
        return allpicnum;
    }

    /**
     * @param allpicnum the allpicnum to set
     */
    public void setAllpicnum(int allpicnum) {
        this.allpicnum = allpicnum;
    }

    /**
     * @return the picarray
     */
    public List<String> getPicarray() {
        return picarray;
    }

    /**
     * @param picarray the picarray to set
     */
    public void setPicarray(List<String> picarray) {
        this.picarray = picarray;
    }

}
