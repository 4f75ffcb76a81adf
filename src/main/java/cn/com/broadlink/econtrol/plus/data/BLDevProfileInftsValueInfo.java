package cn.com.broadlink.econtrol.plus.data;

import java.io.Serializable;
import java.util.List;

/**
 * One value description of a profile interface: its index, the values it takes ("in"), whether
 * it can serve in a linkage (ifttt) and how it acts there (act).
 */
public class BLDevProfileInftsValueInfo implements Serializable {
    private static final long serialVersionUID = 2215738095148331770L;

    private int idx;
    private int ifttt;
    private int act;
    private List<Integer> in;

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getIfttt() {
        return ifttt;
    }

    public void setIfttt(int ifttt) {
        this.ifttt = ifttt;
    }

    public int getAct() {
        return act;
    }

    public void setAct(int act) {
        this.act = act;
    }

    public List<Integer> getIn() {
        return in;
    }

    public void setIn(List<Integer> in) {
        this.in = in;
    }
}
