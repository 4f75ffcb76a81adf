package cn.com.broadlink.econtrol.plus.http.data;

import android.content.Context;

/**
 * Headers asking the cloud for one security kit rule by its id (hex).
 */
public class S1GetIftttInfoParam extends S1BaseHeader {

    private String taskid;

    public S1GetIftttInfoParam(Context context) {
        super(context);
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }
}
