package cn.com.broadlink.econtrol.plus.http.data;

/**
 * data is null unless set.
 */
public class CreateModuleListResult extends BaseResult {

    private CreateModuleListResultInfo	data;

    /**
     * @return the data
     */
    public CreateModuleListResultInfo getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(CreateModuleListResultInfo data) {
        this.data = data;
    }
}
