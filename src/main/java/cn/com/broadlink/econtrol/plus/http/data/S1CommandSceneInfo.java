/*
 * Holds one scene of a security kit rule as a plain serializable bean. Its device commands sit in
 * content, a list that starts empty and that getContent hands out directly, so callers can add
 * commands to it in place.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One scene of a security kit rule: its name and module, its place and its device commands.
 */
public class S1CommandSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String moduleId;

    private int order;

    /**
     * setContent swaps in the caller's list without copying it; passing null makes getContent
     * return null.
     */
    private List<S1CommandDevicelInfo> content = new ArrayList<S1CommandDevicelInfo>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<S1CommandDevicelInfo> getContent() {
        return content;
    }

    public void setContent(List<S1CommandDevicelInfo> content) {
        this.content = content;
    }
}
