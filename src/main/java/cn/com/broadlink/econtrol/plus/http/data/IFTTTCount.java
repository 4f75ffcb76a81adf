package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * A camera's answer to getifttt_count: how many linkage rules it keeps and the slot index of each.
 */
public class IFTTTCount implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private int count;
    private int[] index = new int[0];

    public int getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public int[] getIndex() {
        return index;
    }
}
