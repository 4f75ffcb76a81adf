/*
 * Stateless static helpers; the only shared value is the QR size constant. Many read from a
 * Context passed in each call, such as system services, resources or settings. Where a service, a
 * match or a parse is missing they often answer null or false. The hex, pid and number parsers
 * throw on malformed text instead. Several come in pairs that undo each other: bytesToHexString
 * and hexStringToByte, rmModuleType2Pid and rmPid2ModuleType, getNoSplitMac and formatMac.
 */
package cn.com.broadlink.econtrol.plus.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import cn.com.broadlink.econtrol.plus.BuildConfig;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLToast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Small helpers shared by every screen: toasts, sizes, locale, network state, hex and mac
 * strings, times of day, RM module pids, the app server list.
 */
public class BLCommonUtils {

    /**
     * Width and height, in pixels, of the bitmaps built by qrCodeBitmap.
     */
    private static final int QR_SIZE = 400;

    public static void toastShow(Context context, int msgId) {
        BLToast.show(context, msgId);
    }

    public static void toastShow(Context context, String msg) {
        BLToast.show(context, msg);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3dp at density
        // 1.5 is 4.5 + 0.5, giving 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Same rounding with the font scale, so the user's text size setting changes the result.
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * The phone's language and country, e.g. "zh-cn" or "en-us".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Lower-cased with Locale.US so the result does not depend on locale case rules; a locale
        // with no country gives for example "en-".
        return (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.US);
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isZh(Context context) {
        // Reads the locale of the context's resources, which can differ from the
        // Locale.getDefault() used by getLanguage.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage().startsWith("zh");
    }

    /**
     * The app servers the user can choose from; entry 0 serves Chinese locales, entry 1 the others.
     * The license fields hold placeholders until a real license is configured.
     */
    public static List<BLAppServerInfo> getAppServerInfo(Context context) {
        List<BLAppServerInfo> list = new ArrayList<BLAppServerInfo>();
        list.add(new BLAppServerInfo(R.string.str_server_china, R.string.str_server_china_hint,
                "YOUR_BROADLINK_SDK_LICENSE_CHINA", "YOUR_COMPANY_ID_CHINA", BuildConfig.APPLICATION_ID));
        list.add(new BLAppServerInfo(R.string.str_server_global, R.string.str_server_global_hint,
                "YOUR_BROADLINK_SDK_LICENSE_GLOBAL", "YOUR_COMPANY_ID_GLOBAL", BuildConfig.APPLICATION_ID));
        return list;
    }

    /* ---------------- network ---------------- */

    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean is3GConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Any connected mobile network type passes, whatever its generation.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The SSID of the Wi-Fi the phone is on, without the quotes Android puts around it.
     */
    public static String getWIFISSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        // length > 1 keeps a lone quote character from counting as both the opening and the
        // closing quote: "\"Home\"" becomes Home.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isLocationEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network location being enabled is enough.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static String urlHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the host name; null when it cannot be resolved. Blocks, so callers run it off the
     * UI thread.
     */
    public static String hostInetAddress(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /* ---------------- text checks ---------------- */

    public static boolean isEmail(String email) {
        // Local part: letters, digits, underscore, dot, plus and minus; the domain needs at least
        // one dot followed by another label.
        return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
    }

    public static boolean isPhone(String phone) {
        // An optional leading plus, then 5 to 15 digits; spaces or dashes fail.
        return phone != null && Pattern.matches("^\\+?\\d{5,15}$", phone);
    }

    public static boolean isUrl(String url) {
        // Surrounding whitespace is trimmed first; after the scheme no whitespace may appear.
        return url != null && Pattern.matches("^(https?|ftp)://\\S+$", url.trim());
    }

    /**
     * True when the text holds only digits and letters and at least one of each.
     */
    public static boolean isDigitOrLetter(String str) {
        // The lookaheads require a digit and a letter somewhere, and the body allows only ASCII
        // letters and digits: "a1" passes, "abc" and "a_1" fail.
        return str != null && Pattern.matches("^(?=.*\\d)(?=.*[a-zA-Z])[0-9a-zA-Z]+$", str);
    }

    public static boolean strContainCNChar(String str) {
        // find() matches anywhere in the text; the range is the basic CJK unified ideographs
        // block.
        return str != null && Pattern.compile("[\\u4e00-\\u9fa5]").matcher(str).find();
    }

    /**
     * The first occurrence of match in str drawn in color.
     */
    public static SpannableString setTextColor(String str, String match, int color) {
        SpannableString span = new SpannableString(str);
        // A null match leaves the text uncoloured; only the first hit is coloured.
        int start = match == null ? -1 : str.indexOf(match);
        if (start >= 0) {
            // EXCLUSIVE_EXCLUSIVE: text inserted later at either edge does not take the colour.
            span.setSpan(new ForegroundColorSpan(color), start, start + match.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * The text with its first occurrence of the fixed string (not a pattern) replaced.
     */
    public static String fixedStringReplaceFirst(String str, String target, String replacement) {
        if (str == null || target == null || target.isEmpty()) {
            return str;
        }
        int index = str.indexOf(target);
        if (index < 0) {
            return str;
        }
        // Neither argument is a regex: "a.b.c" with "." and "-" gives "a-b.c", where
        // String.replaceFirst would read "." as any character and give "-.b.c".
        return str.substring(0, index) + replacement + str.substring(index + target.length());
    }

    public static String[] listToStrings(List<String> list) {
        // A correctly sized array lets toArray fill it in place.
        return list.toArray(new String[list.size()]);
    }

    public static List<String> stringsToList(String[] strings) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and backed by the array;
        // the result can grow and does not write through to the array.
        return new ArrayList<String>(Arrays.asList(strings));
    }

    /**
     * True for colours light enough that dark text or icons must go on them.
     */
    public static boolean isLightColor(int color) {
        // Weighted luminance, inverted: white gives 0, pure red 0.701 (dark), yellow 0.114
        // (light).
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    /* ---------------- hex, mac ---------------- */

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff prints negative bytes as two digits: -1 becomes "ff", not
            // "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByte(String hex) {
        if (hex == null) {
            return null;
        }
        // The length is halved, so an odd last character is ignored: "abc" gives one byte 0xab. A
        // non-hex pair throws NumberFormatException.
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * A key as the cloud sends it, in hex, to its bytes.
     */
    public static byte[] parseStringToByte(String key) {
        return hexStringToByte(key);
    }

    public static long hexto10(String hex) {
        // Throws NumberFormatException on non-hex text or on values beyond a signed long.
        return Long.parseLong(hex, 16);
    }

    public static String tenTo16_2(long value) {
        // Lower-case with no leading zeros; negative values come out as 16 digits in two's
        // complement.
        return Long.toHexString(value);
    }

    /**
     * "aa:bb:cc:dd:ee:ff" to "aabbccddeeff".
     */
    public static String getNoSplitMac(String mac) {
        // Removes both colon and dash separators.
        return mac == null ? null : mac.replace(":", "").replace("-", "");
    }

    /**
     * "aabbccddeeff" to "aa:bb:cc:dd:ee:ff".
     */
    public static String formatMac(String mac) {
        if (mac == null) {
            return null;
        }
        // Separators go first, so "AA-BB" and "aa:bb" both give "aa:bb"; an odd last character
        // forms a group of one.
        String plain = getNoSplitMac(mac).toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plain.length(); i += 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(plain, i, Math.min(i + 2, plain.length()));
        }
        return sb.toString();
    }

    /* ---------------- RM modules ---------------- */

    /**
     * The pid of a virtual RM appliance: 24 zeros, the type as two little-endian bytes, 4 zeros,
     * as device pids are written (type 0x5141 gives "...41510000").
     */
    public static String rmModuleType2Pid(long moduleType) {
        // The low byte comes first, then the high byte; bits above 16 are dropped. Type 10002
        // (0x2712) gives a pid ending "12270000".
        return String.format("000000000000000000000000%02x%02x0000", moduleType & 0xff, (moduleType >> 8) & 0xff);
    }

    /**
     * The module type held in a pid written by rmModuleType2Pid.
     */
    public static int rmPid2ModuleType(String pid) {
        String type = pid.substring(24, 28);
        // Characters 24 to 27 hold the two bytes low first, and swapping them back rebuilds the
        // type: "1227" becomes 0x2712, which is 10002. A pid shorter than 28 characters throws.
        return Integer.parseInt(type.substring(2, 4) + type.substring(0, 2), 16);
    }

    /* ---------------- cloud pages ---------------- */

    /**
     * A product picture path of the cloud as a full URL; full URLs stay as they are.
     */
    public static String dnaKitIconUrl(String path) {
        // Anything starting with "http", https included, is taken as already complete.
        if (path == null || path.startsWith("http")) {
            return path;
        }
        // A slash is added only when the path lacks one: "a.png" and "/a.png" both give the base
        // plus "/a.png".
        return BLApiUrls.cloudBase() + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String dnaKitIconToWebViewUrl(String path) {
        return dnaKitIconUrl(path);
    }

    public static void gotoCordovaActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, BaseCordovaActivity.class);
        // The receiving screen has to read the URL under this same key.
        intent.putExtra("INTENT_URL", url);
        activity.startActivity(intent);
    }

    /* ---------------- time ---------------- */

    public static Date stringToDate(String str) {
        try {
            // A new formatter each call, since SimpleDateFormat is not thread-safe; text that does
            // not match the pattern gives null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String toTime(int hour, int min) {
        // Zero-padded to two digits: 9 and 5 give "09:05".
        return String.format(Locale.US, "%02d:%02d", hour, min);
    }

    public static int getPhoneHour() {
        // 24-hour clock, 0 to 23.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getPhoneMin() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getPhoneSeconds() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    /**
     * Today's weekday, 1 for Monday to 7 for Sunday.
     */
    public static int getWeekByDate() {
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar counts Sunday as 1 and Saturday as 7; subtracting one makes Monday 1 and Sunday
        // 0, which becomes 7.
        return week == 0 ? 7 : week;
    }

    /**
     * Today at the given hour and minute, in milliseconds.
     */
    public static long changeDataToMill(int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        // Seconds and milliseconds are zeroed so the result falls exactly on the minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int getYearByMill(long mill) {
        return fieldOf(mill, Calendar.YEAR);
    }

    /** Month 1 to 12. */
    public static int getMonthByMill(long mill) {
        // Calendar months start at 0, hence the plus one.
        return fieldOf(mill, Calendar.MONTH) + 1;
    }

    public static int getDayByMill(long mill) {
        return fieldOf(mill, Calendar.DAY_OF_MONTH);
    }

    public static int getHourByMill(long mill) {
        return fieldOf(mill, Calendar.HOUR_OF_DAY);
    }

    public static int getMinByMill(long mill) {
        return fieldOf(mill, Calendar.MINUTE);
    }

    private static int fieldOf(long mill, int field) {
        Calendar calendar = Calendar.getInstance();
        // Uses the phone's current time zone, so one instant can give different fields on a phone
        // set to another zone.
        calendar.setTimeInMillis(mill);
        return calendar.get(field);
    }

    /* ---------------- views, images ---------------- */

    /**
     * Every view below the given one, depth first.
     */
    public static List<View> getAllChildViews(View view) {
        List<View> list = new ArrayList<View>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Each child is added before its own descendants; the given view is not in the
                // list, and a plain view gives an empty list.
                list.add(child);
                list.addAll(getAllChildViews(child));
            }
        }
        return list;
    }

    /**
     * Hides the divider lines of the date picker's wheels.
     */
    public static void setDatePickerDividerColor(DatePicker datePicker) {
        for (View view : getAllChildViews(datePicker)) {
            if (view instanceof NumberPicker) {
                try {
                    // The divider is a private field of NumberPicker, reached by reflection and
                    // replaced with a transparent drawable.
                    Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
                    field.setAccessible(true);
                    field.set(view, new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    // the field is not there on this platform: the dividers stay
                }
            }
        }
    }

    /**
     * The file path of a picked picture.
     */
    public static String getPhotoPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File URIs already carry the path; other URIs are looked up in the media store's data
        // column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no such column; an empty
                // cursor gives null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            return null;
        } finally {
            // Closing in finally releases the cursor on every return and on exceptions.
            cursor.close();
        }
    }

    public static Bitmap qrCodeBitmap(String content) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // UTF-8 lets non-ASCII text encode correctly.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        int[] pixels = new int[QR_SIZE * QR_SIZE];
        for (int y = 0; y < QR_SIZE; y++) {
            for (int x = 0; x < QR_SIZE; x++) {
                // Row-major order: module (x, y) lands at y * QR_SIZE + x, matching the stride
                // passed to setPixels below.
                pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
        return bitmap;
    }
}
