package cn.com.broadlink.econtrol.plus.http.data;

/**
 * familyid is null unless set.
 */
public class FamilyQrJoinResult extends BaseResult {
    private String familyid;

    /**
     * @return the familyid
     */
    public String getFamilyid() {
        return familyid;
    }

    /**
     * @param familyid the familyid to set
     */
    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }
}
