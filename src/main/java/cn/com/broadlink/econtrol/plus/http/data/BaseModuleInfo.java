/*
 * Serializable bean with a module's name, icon, numeric type and a free-form extend string; with
 * no serialVersionUID declared, Java derives one from the class shape.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class BaseModuleInfo implements java.io.Serializable {

    private String name;
    private String icon;
    private int moduletype;
    /**
     * Kept as an opaque string; this class never parses it.
     */
    private String extend;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getModuletype() {
        return moduletype;
    }

    public void setModuletype(int moduletype) {
        this.moduletype = moduletype;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
