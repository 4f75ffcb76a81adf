/*
 * A remote's full code set: its ir id, its brand and model text, and functionList with one
 * RmTvCodeInfo per button. irId reads 0 and the other fields are null until set. Nothing here ties
 * the list to the ir id.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

public class RmTvCodeInfoResult extends BaseResult {

    private long irId;
    private String brand;
    private String model;
    /**
     * The getter hands back the list itself, so the button order stays as it was set, and changes
     * made through the getter change this result.
     */
    private List<RmTvCodeInfo> functionList;

    public long getIrId() {
        return irId;
    }

    public void setIrId(long irId) {
        this.irId = irId;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<RmTvCodeInfo> getFunctionList() {
        return functionList;
    }

    public void setFunctionList(List<RmTvCodeInfo> functionList) {
        this.functionList = functionList;
    }
}
