/*
 * Brackets a button edit: start runs before it, and end receives the button list together with the
 * edit result.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;

import java.util.List;

public interface RMBtnEditListener {

    public void start();

    public void end(List<BLRmButtonInfo> btns, FamilyEditResult result);
}
