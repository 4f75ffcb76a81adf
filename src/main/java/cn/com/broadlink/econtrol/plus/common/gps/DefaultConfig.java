/*
 * Holds the limits the location lookup uses: how old a cached fix may be, the accuracy bound, and
 * the provider wait time.
 */
package cn.com.broadlink.econtrol.plus.common.gps;

class DefaultConfig {
    private static final int SECOND       = 1000;

    private static final int MINUTE       = 60 * SECOND;

    /**
     * 5分钟间隔 上次定位信息的有效时间
     */
    static final int         TIME_PERIOD  = 5 * MINUTE;

    static final float       MIN_ACCURACY = 5;

    public static final int  WAIT_TIMEOUT = 10 * SECOND;
}
