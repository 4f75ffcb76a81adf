/*
 * Holds a data-service answer on BLBaseResult: table lists one DevPowrInfo per device, each with a
 * did and its samples kept as untyped fastjson JSONObjects.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;
import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * A device's history of values from the data service, one table entry a device.
 */
public class QueryDevPowerResult extends BLBaseResult {

    private List<DevPowrInfo> table;

    public List<DevPowrInfo> getTable() {
        return table;
    }

    public void setTable(List<DevPowrInfo> table) {
        this.table = table;
    }

    public static class DevPowrInfo {

        private String did;
        /**
         * Samples stay JSONObjects because this class fixes no sample fields, so callers read them
         * by key; RMSensorData instead maps them to typed fields.
         */
        private List<JSONObject> values;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public List<JSONObject> getValues() {
            return values;
        }

        public void setValues(List<JSONObject> values) {
            this.values = values;
        }
    }
}
