package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One interface a scene action sets on each device of the scene: the interface name (blif, e.g.
 * "pwr") and the value it is set to (defaultstatus).
 */
public class SceneActionItfInfo {

    private String blif;

    private int defaultstatus;

    public String getBlif() {
        return blif;
    }

    public void setBlif(String blif) {
        this.blif = blif;
    }

    public int getDefaultstatus() {
        return defaultstatus;
    }

    public void setDefaultstatus(int defaultstatus) {
        this.defaultstatus = defaultstatus;
    }
}
