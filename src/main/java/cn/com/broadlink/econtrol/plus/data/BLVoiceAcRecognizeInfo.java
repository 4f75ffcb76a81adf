package cn.com.broadlink.econtrol.plus.data;

/**
 * An air-conditioner command recognised from speech. A value of -1 means the command does not
 * set it; with add or sub, temp is the step to raise or lower the temperature by.
 */
public class BLVoiceAcRecognizeInfo {
    private int pwr = -1;
    private int mode = -1;
    private int temp = -1;
    private boolean add;
    private boolean sub;

    public int getPwr() {
        return pwr;
    }

    public void setPwr(int pwr) {
        this.pwr = pwr;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public boolean isSub() {
        return sub;
    }

    public void setSub(boolean sub) {
        this.sub = sub;
    }
}
