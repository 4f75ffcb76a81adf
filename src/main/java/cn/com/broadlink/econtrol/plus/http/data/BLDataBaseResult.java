/*
 * Extends BLBaseResult, keeps the payload as a raw fastjson JSONObject and turns it into a typed
 * object on request.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.common.BLLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class BLDataBaseResult extends BLBaseResult {

    private JSONObject data;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Writes data back to a JSON string and parses that into clazz; returns null when data is null
     * or the conversion throws, logging the failure through BLLog.
     */
    public <T> T getDataObject(Class<T> clazz) {
        try {
            if (data != null) {
                return JSON.parseObject(JSON.toJSONString(data), clazz);
            }
        } catch (Exception e) {
            BLLog.e("JSONObject parseObject Err", e.getMessage(), e);
        }
        return null;
    }
}
