package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene as the cloud describes it: its type and name, its default icon, the device interfaces a
 * device must have to take part (bliflist) and the actions the scene module offers.
 */
public class SceneDetailInfo implements Serializable {

    private String scenetype;

    private String name;

    private String defaulticon;

    private List<String> bliflist = new ArrayList<String>();

    private List<SceneActionInfo> sceneactions = new ArrayList<SceneActionInfo>();

    public String getScenetype() {
        return scenetype;
    }

    public void setScenetype(String scenetype) {
        this.scenetype = scenetype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaulticon() {
        return defaulticon;
    }

    public void setDefaulticon(String defaulticon) {
        this.defaulticon = defaulticon;
    }

    public List<String> getBliflist() {
        return bliflist;
    }

    public void setBliflist(List<String> bliflist) {
        this.bliflist = bliflist;
    }

    public List<SceneActionInfo> getSceneactions() {
        return sceneactions;
    }

    public void setSceneactions(List<SceneActionInfo> sceneactions) {
        this.sceneactions = sceneactions;
    }
}
