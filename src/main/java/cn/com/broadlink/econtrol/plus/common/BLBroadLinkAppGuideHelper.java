/*
 * Tracks whether a guide has already been shown today. The last guide date is kept in a private
 * SharedPreferences file as a yyyy-MM-dd string.
 */
package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class BLBroadLinkAppGuideHelper {

    private static final String FILE_BROADLINK_APP_GUIDE = "BROADLINK_APP_GUIDE";
    private static final String KEY_GUIDE_TIME           = "KEY_GUIDE_TIME";

    public boolean needGuide(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_BROADLINK_APP_GUIDE, Context.MODE_PRIVATE);
        String lastGuideTime = sp.getString(KEY_GUIDE_TIME, null);
        // Returns true when no date is stored or when the stored date differs from today. Because
        // this is a plain string comparison, any other day counts as new, earlier or later.
        return TextUtils.isEmpty(lastGuideTime) || nextDay(lastGuideTime);
    }

    public void guided(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_BROADLINK_APP_GUIDE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_GUIDE_TIME, BLDateUtils.getCurrentDate("yyyy-MM-dd"));
        // apply writes to disk in the background, but the in-memory value changes at once, so an
        // immediate needGuide already sees today's date.
        editor.apply();
    }

    private boolean nextDay(String dateString) {
        // 判断是否已不是同一天
        String currentDate = BLDateUtils.getCurrentDate("yyyy-MM-dd");
        return !currentDate.equals(dateString);

    }
}
