package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Query of the cloud's get_scene_detail: the scene type whose detail (name, icon, interfaces and
 * actions) is asked for.
 */
public class GetScenModuleInfoParam {

    private String scenetype;

    public String getScenetype() {
        return scenetype;
    }

    public void setScenetype(String scenetype) {
        this.scenetype = scenetype;
    }
}
