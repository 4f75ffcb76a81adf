/*
 * Wraps android.util.Log with one static switch for each level, so a call prints only when its
 * level's flag is true. As initialised, only the error level prints, because DEBUG, INFO and WARN
 * start false and nothing in this class changes them. Each level has a two-argument form and a
 * form that takes a Throwable, and both check the same flag.
 */
package cn.com.broadlink.econtrol.plus.common;

import android.util.Log;

/**
 * 日志打印类
 */
public final class BLLog {

    /**
     * Debug模式，只有为true的时候DEBUG才有效，逻辑层可以认为Debug总是有效的
     * 发布之前，请将其值设置为false
     */
    private static boolean DEBUG = false;
    
    /**
     * 是否显示Info
     */
    private static boolean INFO = false;
    
    /**
     * 是否显示Error
     */
    private static boolean ERROR = true;

    /**
     * 是否显示Warn
     */
    private static boolean WARN = false;

    /**
     * LogCat:debug级别
     * 
     * @param strModule LogCat输出打印标签
     * @param strLogInfo 需要输出打印信息
     */
    public static void d(String strModule, String strLogInfo) {

        if (DEBUG) {
            Log.d(strModule, strLogInfo);
        }
    }
    /**
     * LogCat:debug级别
     */
    public static void d(String tag, String msg, Throwable tr) {
        // Uses the same DEBUG gate as the two-argument form, and Log adds the stack trace of tr
        // after msg.
        if (DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * LogCat:info级别
     * 
     * @param strModule LogCat输出打印标签
     * @param strLogInfo 需要输出打印信息
     */
    public static void i(String strModule, String strLogInfo) {

        if (INFO) {
            Log.i(strModule, strLogInfo);
        }
    }

    /**
     * LogCat:info级别
     * 
     */
    public static void i(String strModule, String strLogInfo, Throwable tr) {
        // Uses the INFO gate as well, so it prints nothing while INFO stays false.
        if (INFO) {
        Log.i(strModule, strLogInfo, tr);
        }
    }
    
    /**
     * LogCat:error级别
     * 
     * @param strModule LogCat输出打印标签
     * @param strLogInfo 需要输出打印信息
     */
    public static void e(String strModule, String strLogInfo) {

        if (ERROR) {
            Log.e(strModule, strLogInfo);
        }
    }
    
    /**
     * ERROR is the only flag that starts true, so by default these two error methods are the only
     * ones that reach Logcat.
     */
    public static void e(String strModule, String strLogInfo, Throwable tr) {
        if (ERROR) {
            Log.e(strModule, strLogInfo, tr);
        }
    }
    
    /**
     * LogCat:warn级别
     * 
     * @param strModule LogCat输出打印标签
     * @param strLogInfo 需要输出打印信息
     */
    public static void w(String strModule, String strLogInfo) {

        if (WARN) {
            Log.w(strModule, strLogInfo);
        }
    }
    
    /**
     * Uses the WARN gate, the same as the two-argument warn method.
     */
    public static void w(String strModule, String strLogInfo, Throwable tr) {
        if (WARN) {
            Log.w(strModule, strLogInfo, tr);
        }
    }
}
