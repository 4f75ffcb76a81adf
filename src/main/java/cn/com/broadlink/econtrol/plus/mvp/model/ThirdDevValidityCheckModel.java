/*
 * Declares an asynchronous device check that reports to a listener, and a lookup that picks the
 * ThirdDevMapInfo for a serial id from a cached list passed in.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevMapInfo;
import cn.com.broadlink.econtrol.plus.mvp.view.ThirdDevValidityCheckListener;

import java.util.List;

public interface ThirdDevValidityCheckModel {
    void checkDev(final String mac, final String productserialid, final String nickname, final ThirdDevValidityCheckListener listener);

    ThirdDevMapInfo getSerialidMapInfo(String productserialid, List<ThirdDevMapInfo> CheckNoSucListCache);
}
