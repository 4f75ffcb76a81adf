/*
 * Holds one catalogue product as five plain string fields, each with a getter and setter: pid,
 * name, brand, model and a pinyin form of the model. Instances can be written with Java
 * serialization.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class DNAKitProductInfo implements java.io.Serializable {

    private String pid;
    private String name;
    private String brandname;
    private String model;
    /**
     * Nothing links this field to model, so setting model leaves it unchanged.
     */
    private String modelPinyin;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrandname() {
        return brandname;
    }

    public void setBrandname(String brandname) {
        this.brandname = brandname;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelPinyin() {
        return modelPinyin;
    }

    public void setModelPinyin(String modelPinyin) {
        this.modelPinyin = modelPinyin;
    }
}
