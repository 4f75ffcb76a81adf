package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One page of an icon list: the offset of its first icon (index) and how many icons (step).
 */
public class GetFamilyIconListParam {

    private int index;
    private int step;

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
}
