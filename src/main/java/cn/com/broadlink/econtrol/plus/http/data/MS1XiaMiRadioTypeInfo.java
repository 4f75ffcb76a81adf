/*
 * Pairs a radio type's id and name with its list of MS1XiaMiRadioInfo, and is one entry of
 * MS1XiaMiRadioResult's data.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio type of the Xiami music service and its radios.
 */
public class MS1XiaMiRadioTypeInfo {

    private int type_id;
    private String type_name;
    /**
     * Starts empty. setRadios keeps the caller's list rather than a copy, so later changes to that
     * list show here.
     */
    private List<MS1XiaMiRadioInfo> radios = new ArrayList<MS1XiaMiRadioInfo>();

    public int getType_id() {
        return type_id;
    }

    public void setType_id(int type_id) {
        this.type_id = type_id;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public List<MS1XiaMiRadioInfo> getRadios() {
        return radios;
    }

    public void setRadios(List<MS1XiaMiRadioInfo> radios) {
        this.radios = radios;
    }
}
