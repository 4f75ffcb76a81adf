package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the cloud's delete_module_list: the family version the caller holds and the ids of the
 * modules to delete in one request.
 */
public class ModuleListDeleteParam {

    private String version;

    private List<String> moduleidlist = new ArrayList<String>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<String> getModuleidlist() {
        return moduleidlist;
    }

    public void setModuleidlist(List<String> moduleidlist) {
        this.moduleidlist = moduleidlist;
    }
}
