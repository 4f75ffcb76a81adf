package cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean;

import java.io.Serializable;

/**
 * What the picture library is opened for (the extra ImageLibCmd.UPDATE_CMD): the command
 * (ImageLibCmd.UPDATE_CMD_*), the kind and id of the thing whose picture changes, and other
 * (e.g. ImageLibCmd.UPDATE_CMD_NO_URL).
 */
public class UpdateTypeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private int               updateCmd        = -1;

    private String            idType;

    private String            id;

    private String            orther;

    public int getUpdateCmd() {
        return updateCmd;
    }

    public void setUpdateCmd(int updateCmd) {
        this.updateCmd = updateCmd;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrther() {
        return orther;
    }

    public void setOrther(String orther) {
        this.orther = orther;
    }
}
