/*
 * Static helpers over a single private SharedPreferences file. Every write calls commit, which
 * blocks until the value is stored and whose result is ignored here. Only getBoolean takes a
 * default from the caller.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app in one preferences file. Unset strings read as null, unset
 * numbers as 0.
 */
public class BLPreferencesUtils {

    /**
     * Renaming this file leaves every setting already stored under the old name unread.
     */
    private static final String FILE_NAME = "BLPreferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // Each call opens its own editor, so several puts in a row mean several separate disk
        // writes.
        preferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }
}
