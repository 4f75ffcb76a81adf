/*
 * Declares one request taking an action code and a JSON body and returning the requested type.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import android.content.Context;

public interface BLCloudTimerModel {
    <T> T httpRequest(Context context, String actionCode, String jsonRequest, Class<T> returnType);
}
