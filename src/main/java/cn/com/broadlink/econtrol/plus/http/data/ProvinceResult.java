package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The provinces of a country from the IR service (locateid 1).
 */
public class ProvinceResult extends BaseResult {

    private List<ProvinceInfo> provinceinfo;

    public List<ProvinceInfo> getProvinceinfo() {
        return provinceinfo;
    }

    public void setProvinceinfo(List<ProvinceInfo> provinceinfo) {
        this.provinceinfo = provinceinfo;
    }
}
