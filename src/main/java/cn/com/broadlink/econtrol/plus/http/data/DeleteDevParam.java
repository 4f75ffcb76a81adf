package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Body of the cloud's delete_dev: the device (did) to take out of the family, with the family id,
 * the user and the family version the caller holds.
 */
public class DeleteDevParam {

    private String familyid;

    private String userid;

    private String version;

    private String did;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
