/*
 * Declares saving edits to one RM button or to a list of buttons.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

import java.util.List;

public interface RMBtnEditModel {
    void editRMModuleBtn(BLRmButtonInfo btn);

    void editRMModuleBtnList(List<BLRmButtonInfo> btnlist);
}
