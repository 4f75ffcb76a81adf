/*
 * Broadcast receiver that passes the action of each intent it receives to LogUtil.e under the tag
 * BLBootReceiver and does nothing else.
 */
package cn.com.broadlink.econtrol.plus.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ezviz.stream.LogUtil;

public class BLBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtil.e("BLBootReceiver", intent.getAction());

    }
}
