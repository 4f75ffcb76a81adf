package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One switch of a plug: when ("yyyy-MM-dd/HH:mm:ss", device time) and to what ("1" on, "0" off).
 */
public class SpMiniHistoryStatusInfo {
    private String time;
    private String task;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }
}
