/*
 * Holds the family behind an invitation code: its id, name and icon plus the creating user, all
 * strings that read null when missing. It is Serializable, but Java serialization writes the
 * fields inherited from BaseResult only if BaseResult is Serializable too.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * The family an invitation code belongs to, and the user who created it.
 */
public class QueryQrFamilyResult extends BaseResult implements Serializable {
    private String familyid;
    private String familyname;
    private String icon;
    private String createuser;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getFamilyname() {
        return familyname;
    }

    public void setFamilyname(String familyname) {
        this.familyname = familyname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCreateuser() {
        return createuser;
    }

    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }
}
