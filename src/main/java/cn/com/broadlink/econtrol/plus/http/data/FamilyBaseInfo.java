package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Family info together with its creating user. Both may be null.
 */
public class FamilyBaseInfo {
    private FamilyInfo familyinfo;
    private String     createuser;

    /**
     * @return the familyinfo
     */
    public FamilyInfo getFamilyinfo() {
        return familyinfo;
    }

    /**
     * @param familyinfo the familyinfo to set
     */
    public void setFamilyinfo(FamilyInfo familyinfo) {
        this.familyinfo = familyinfo;
    }

    /**
     * @return the createuser
     */
    public String getCreateuser() {
        return createuser;
    }

    /**
     * @param createuser the createuser to set
     */
    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }
}
