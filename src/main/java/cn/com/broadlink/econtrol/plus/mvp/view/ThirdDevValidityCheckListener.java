/*
 * Callbacks before and after a validity check, the latter receiving the check result.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevCheckResult;

public interface ThirdDevValidityCheckListener {

    public void onPreExecute();

    public void onPostExecute(ThirdDevCheckResult result);
}
