package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading and writing the app's files: assets, text and byte files, pictures, and the names of
 * files downloaded from the cloud.
 */
public class BLFileUtils {

    /** Marks a download URL that carries the key of its encrypted file. */
    private static final String URL_KEY = "?randkey=";

    /** Pictures above this many bytes are saved at a lower JPEG quality. */
    private static final int    BIG_PICTURE_BYTES = 1024 * 1024;

    public static boolean createFolder(File folder) {
        return folder.exists() || folder.mkdirs();
    }

    public static String readAssetsFile(Context context, String fileName) {
        try {
            return new String(readAll(context.getAssets().open(fileName)), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file's text, or null when there is no such file.
     */
    public static String getStringByFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(readAll(new FileInputStream(file)), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static String readTextFileContent(String path) {
        return getStringByFile(path);
    }

    public static boolean saveStringToFile(String content, String path) {
        try {
            return saveBytesToFile(content.getBytes("UTF-8"), new File(path));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveBytesToFile(byte[] data, File file) {
        if (file.getParentFile() != null) {
            createFolder(file.getParentFile());
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Saves the picture as PNG in the folder.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String folder, String fileName) {
        return saveBitmapToFile(bitmap, CompressFormat.PNG, 100, folder, fileName);
    }

    /**
     * Saves the picture in the folder; null when it cannot be written.
     */
    public static File saveBitmapToFile(Bitmap bitmap, CompressFormat format, int quality, String folder, String fileName) {
        File dir = new File(folder);
        createFolder(dir);
        File file = new File(dir, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
            out.flush();
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            close(out);
        }
    }

    /**
     * JPEG quality that keeps big pictures small: 100 up to 1 MB of pixels, less above.
     */
    public static int getCompressQuality(Bitmap bitmap) {
        int bytes = bitmap.getByteCount();
        if (bytes <= BIG_PICTURE_BYTES) {
            return 100;
        }
        return Math.max(30, 100 * BIG_PICTURE_BYTES / bytes);
    }

    /**
     * Copies an asset to a file, creating its folder.
     */
    public static boolean copyAssertToSDCard(Context context, String assetName, String destPath) {
        try {
            return saveBytesToFile(readAll(context.getAssets().open(assetName)), new File(destPath));
        } catch (IOException e) {
            return false;
        }
    }

    /* ---------------- download names ---------------- */

    /**
     * The URL with the key of its file appended, as the code downloads are stored.
     */
    public static String getNewUrlByUrlKey(String url, String key) {
        if (key == null || key.length() == 0) {
            return url;
        }
        return url + URL_KEY + key;
    }

    public static boolean isNewUrl(String url) {
        return url != null && url.contains(URL_KEY);
    }

    public static String getFileKeyByUrlNew(String url) {
        int index = url.indexOf(URL_KEY);
        return index < 0 ? null : url.substring(index + URL_KEY.length());
    }

    /**
     * The file name of a URL made by getNewUrlByUrlKey (or a plain URL), without the key.
     */
    public static String getFileNameByUrlNew(String url) {
        int index = url.indexOf(URL_KEY);
        return getFileNameByUrl(index < 0 ? url : url.substring(0, index));
    }

    /**
     * The last segment of the URL's path.
     */
    public static String getFileNameByUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
