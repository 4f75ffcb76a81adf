/*
 * Holds one action of a scene as a serializable bean: its name, its icon and a related value typed
 * as Object.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class SceneActionInfo implements java.io.Serializable {

    private String actionname;
    private String actionicon;
    /**
     * Whatever the parser puts here is kept without a fixed type, so callers must check its
     * runtime type before casting. Serializing the bean works only if the stored object is itself
     * Serializable.
     */
    private Object blifrelated;

    public String getActionname() {
        return actionname;
    }

    public void setActionname(String actionname) {
        this.actionname = actionname;
    }

    public String getActionicon() {
        return actionicon;
    }

    public void setActionicon(String actionicon) {
        this.actionicon = actionicon;
    }

    public Object getBlifrelated() {
        return blifrelated;
    }

    public void setBlifrelated(Object blifrelated) {
        this.blifrelated = blifrelated;
    }
}
