package cn.com.broadlink.econtrol.plus.common.ms1;

import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.http.DataParseUtils;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;

/**
 * Calls the Xiami music service through its router: the method name and the non-null fields of
 * the request object go in the query, and the JSON answer becomes the result class. The answer's
 * text can also be kept in a file (setSaveFile), where the screens read it on their next start.
 * Blocking: call it off the main thread.
 */
public class MS1TaobaoUtil {

    private static final String TAG = "MS1TaobaoUtil";

    private boolean mSaveFile;

    private String  mSaveDir;

    private String  mSaveName;

    public void setSaveFile(boolean save, String dir, String fileName) {
        mSaveFile = save;
        mSaveDir = dir;
        mSaveName = fileName;
    }

    public <T> T getResult(String method, Class<T> resultType) {
        return getResult(null, method, resultType);
    }

    /**
     * Null when the service cannot be reached or its answer does not parse.
     */
    public <T> T getResult(Object param, String method, Class<T> resultType) {
        try {
            StringBuilder query = new StringBuilder("method=").append(URLEncoder.encode(method, "UTF-8"));
            if (param != null) {
                for (Field field : DataParseUtils.getFields(param.getClass(), Object.class)) {
                    field.setAccessible(true);
                    Object value = field.get(param);
                    if (value != null) {
                        query.append('&').append(field.getName()).append('=')
                                .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                    }
                }
            }
            String json = new HttpAccessor(null, HttpAccessor.METHOD_GET).execute(BLApiUrls.MS1_XIAMI_ROUTER(),
                    query.toString(), String.class);
            if (json == null) {
                return null;
            }
            T result = new Gson().fromJson(json, resultType);
            if (result != null && mSaveFile) {
                new File(mSaveDir).mkdirs();
                BLFileUtils.saveStringToFile(json, mSaveDir + File.separator + mSaveName);
            }
            return result;
        } catch (Exception e) {
            BLLog.e(TAG, String.valueOf(e.getMessage()), e);
            return null;
        }
    }
}
