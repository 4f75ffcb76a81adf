package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Answer of the cloud's get_scene_detail: the detail of the scene type asked for.
 */
public class SceneDetailInfoResult extends BaseResult {

    private SceneDetailInfo scenedetail;

    public SceneDetailInfo getScenedetail() {
        return scenedetail;
    }

    public void setScenedetail(SceneDetailInfo scenedetail) {
        this.scenedetail = scenedetail;
    }
}
