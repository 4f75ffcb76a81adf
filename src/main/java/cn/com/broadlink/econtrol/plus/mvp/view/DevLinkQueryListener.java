/*
 * Two callbacks bracketing a query, the second receiving the resulting list of module records.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import java.util.List;

public interface DevLinkQueryListener {
    public void onPreExecute();

    public void onPostExecute(List<BLModuleInfo> result);
}
