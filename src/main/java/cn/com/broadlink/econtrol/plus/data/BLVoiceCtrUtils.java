/*
 * Interprets recognized voice text by testing whether it contains keywords loaded from Android
 * resources. The tests cover on/off actions, temperature up or down, air conditioner mode and
 * target temperature. getInstance creates one instance lazily and keeps its Context in a static
 * field. Each check reloads its resources on every call. Resource entries are lowercased but the
 * input is not, so text must already match that case.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;

public class BLVoiceCtrUtils {
    public static Context mContext;
    public static BLVoiceCtrUtils mBLVoiceCtrActions;

    public static final int ACT_ALL_SWITCH_OPEN = 0;   //打开整套设备电源
    public static final int ACT_ALL_SWITCH_CLOSE = 1;
    public static final int ACT_OPEN = 2;
    public static final int ACT_CLOSE = 3;

    private BLVoiceCtrUtils(Context context) {
        mContext = context;
    }

    /**
     * Once the instance exists, later calls ignore their context argument.
     */
    public static BLVoiceCtrUtils getInstance(Context context) {
        if (mBLVoiceCtrActions == null) {
            mBLVoiceCtrActions = new BLVoiceCtrUtils(context);
        }
        return mBLVoiceCtrActions;
    }

    /**
     * 查找语音文本对应的开关动作
     *
     * @param value
     * @return
     */
    public int checkOutAction(String value) {
        // -1 means no keyword matched. Groups are tried in the order all-on, all-off, open, close.
        // So text holding both an all-on keyword and a plain open keyword yields
        // ACT_ALL_SWITCH_OPEN. There is no emptiness test, so null text throws on contains if any
        // array has entries.
        int action = -1;

        String[] allPwOns = mContext.getResources().getStringArray(R.array.ary_cat_all_opens);
        for (int j = 0; j < allPwOns.length; j++) {
            if (value.contains(allPwOns[j].toLowerCase())) {
                action = ACT_ALL_SWITCH_OPEN;
                return action;
            }
        }

        String[] allPwOffs = mContext.getResources().getStringArray(R.array.ary_cat_all_closes);
        for (int j = 0; j < allPwOffs.length; j++) {
            if (value.contains(allPwOffs[j].toLowerCase())) {
                action = ACT_ALL_SWITCH_CLOSE;
                return action;
            }
        }

        String[] openArrays = mContext.getResources().getStringArray(R.array.ary_cat_opens);
        for (int i = 0; i < openArrays.length; i++) {
            if (value.contains(openArrays[i].toLowerCase())) {
                action = ACT_OPEN;
                return action;
            }
        }

        String[] closeArrays = mContext.getResources().getStringArray(R.array.ary_cat_closes);
        for (int j = 0; j < closeArrays.length; j++) {
            if (value.contains(closeArrays[j].toLowerCase())) {
                action = ACT_CLOSE;
                return action;
            }
        }
        return action;
    }

    /**
     * 返回所有的cmd命令
     *
     * @return
     */
    public String[] getDevKeys() {
        return mContext.getResources().getStringArray(R.array.ary_dev_keys);
    }

    /**
     * 返回对应语音的cmd命令
     *
     * @return
     */
    public String[] getDevKeyValues() {
        return mContext.getResources().getStringArray(R.array.ary_dev_key_vals);
    }

    /**
     * 查找出是否为+号
     *
     * @param cmdValue
     * @return
     */
    public boolean checkOutAcTempIsAdd(String cmdValue) {
        // The array is fetched before the emptiness test. Null or empty cmdValue returns false.
        String[] upArys = mContext.getResources().getStringArray(R.array.ary_up);
        if (TextUtils.isEmpty(cmdValue))
            return false;

        for (int i = 0; i < upArys.length; i++) {
            if (cmdValue.contains(upArys[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找出是否为减号
     *
     * @param cmdValue
     * @return
     */
    public boolean checkOutAcTempIsSub(String cmdValue) {
        // Same scan as checkOutAcTempIsAdd, over the down keywords. Text can pass both checks if
        // it holds keywords from each array.
        String[] downArys = mContext.getResources().getStringArray(R.array.ary_down);
        if (TextUtils.isEmpty(cmdValue))
            return false;
        for (int i = 0; i < downArys.length; i++) {
            if (cmdValue.contains(downArys[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找出对应的ac 模式
     *
     * @param cmdValue
     * @return
     */
    public int checkOutAcMode(String cmdValue) {
        // Auto is tested first, so text that also names another mode still yields 0. Codes: auto
        // 0, refrigeration 1, dehumidification 2, either ventilation string 3, heating 4, no match
        // -1.
        int mode = -1;

        if (TextUtils.isEmpty(cmdValue))
            return mode;

        if (cmdValue.contains(mContext.getString(R.string.str_devices_mode_auto).toLowerCase())) {
            mode = 0;
        } else if (cmdValue.contains(mContext.getString(R.string.str_devices_mode_ventilation).toLowerCase())) {
            mode = 3;
        } else if (cmdValue.contains(mContext.getString(R.string.str_audio_ventilate).toLowerCase())) {
            mode = 3;
        } else if (cmdValue.contains(mContext.getString(R.string.str_devices_mode_heating).toLowerCase())) {
            mode = 4;
        } else if (cmdValue.contains(mContext.getString(R.string.str_devices_mode_refrigeration).toLowerCase())) {
            mode = 1;
        } else if (cmdValue.contains(mContext.getString(R.string.str_devices_mode_dehumidification).toLowerCase())) {
            mode = 2;
        }
        return mode;
    }

    /**
     * 查找出空调设定的温度
     *
     * @param cmdValue
     * @return
     */
    public int checkOutAcTemp(String cmdValue) {
        // Returns a value from 1 to 32, or -1 for empty text or no match.
        int temp = -1;

        String[] stringArray = mContext.getResources().getStringArray(R.array.ary_1_9_number);

        if (TextUtils.isEmpty(cmdValue))
            return temp;

        // The loop never breaks, so the largest matching i wins. If the text matches the formatted
        // strings for both 6 and 26, the result is 26.
        for (int i = 1; i < 33; i++) {
            boolean contains = false;
            if (cmdValue.contains(mContext.getString(R.string.str_devices_celsius_zh, i))) {
                contains = true;
            } else if (i < 9 && cmdValue.contains(mContext.getString(R.string.str_devices_celsius_zh, stringArray[i-1]))) {
                contains = true;
            }

            if (contains) {
                temp = i;
            }
        }

        return temp;
    }

    /**
     * 查找是否为自动制热
     */
    public boolean checkOutAcIsAutoHeatMode(String cmdValue) {
        // The heat and cool checks are independent scans, so both can return true for the same
        // text.
        String[] autoHeightary = mContext.getResources().getStringArray(R.array.ary_temp_heigh);
        if (TextUtils.isEmpty(cmdValue))
            return false;
        for (int i = 0; i < autoHeightary.length; i++) {
            if (cmdValue.contains(autoHeightary[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找是否为自动制冷
     */
    public boolean checkOutAcIsAutoCoolMode(String cmdValue) {
        String[] autoLowary = mContext.getResources().getStringArray(R.array.ary_temp_low);
        if (TextUtils.isEmpty(cmdValue))
            return false;

        for (int i = 0; i < autoLowary.length; i++) {
            if (cmdValue.contains(autoLowary[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
