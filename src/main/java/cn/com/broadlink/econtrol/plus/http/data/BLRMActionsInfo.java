package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

/**
 * One shortcut action of a remote module's quick-control ring: its name and icon, and what it
 * sends: an air-conditioner key (type), a button function, or a stored button.
 */
public class BLRMActionsInfo {

    private String name;

    private int type;

    private int iconResId;

    private String iconPath;

    private String funcation;

    private BLRmButtonInfo rmBtnInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getFuncation() {
        return funcation;
    }

    public void setFuncation(String funcation) {
        this.funcation = funcation;
    }

    public BLRmButtonInfo getRmBtnInfo() {
        return rmBtnInfo;
    }

    public void setRmBtnInfo(BLRmButtonInfo rmBtnInfo) {
        this.rmBtnInfo = rmBtnInfo;
    }
}
