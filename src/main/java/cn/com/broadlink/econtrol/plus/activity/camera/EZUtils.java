package cn.com.broadlink.econtrol.plus.activity.camera;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Helpers for the cameras of the video service.
 */
public class EZUtils {

    private static final Pattern SERIAL      = Pattern.compile("^[A-Za-z0-9]{9}$");

    private static final Pattern VERIFY_CODE = Pattern.compile("^[A-Z]{6}$");

    /**
     * The serial number and verify code printed in a camera's QR code, whose lines hold a URL,
     * the 9-character serial, the 6-letter verify code and the model; null when the code holds
     * no such pair.
     */
    public static String[] cameraQrToSn(String qrcode) {
        if (qrcode == null) {
            return null;
        }
        String[] lines = qrcode.trim().split("\\s+");
        for (int i = 0; i < lines.length - 1; i++) {
            if (SERIAL.matcher(lines[i]).matches() && VERIFY_CODE.matcher(lines[i + 1]).matches()) {
                return new String[] {lines[i], lines[i + 1]};
            }
        }
        return null;
    }

    /**
     * The device's camera at the index; null when it has none there.
     */
    public static EZCameraInfo getCameraInfoFromDevice(EZDeviceInfo deviceInfo, int index) {
        if (deviceInfo == null) {
            return null;
        }
        List<EZCameraInfo> cameras = deviceInfo.getCameraInfoList();
        if (cameras == null || index < 0 || index >= cameras.size()) {
            return null;
        }
        return cameras.get(index);
    }
}
