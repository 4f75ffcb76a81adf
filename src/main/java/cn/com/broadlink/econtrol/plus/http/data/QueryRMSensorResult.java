/*
 * Holds the sensor history answer on BLBaseResult: table has one RMSensorTable per device, and
 * each lists RMSensorData samples with typed fields for time, online flag, temperature and
 * humidity.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.List;

/**
 * The data service's history of an RM's sensor readings, one table entry a device.
 */
public class QueryRMSensorResult extends BLBaseResult {

    /**
     * No default, so table is null when the answer carries none.
     */
    private List<RMSensorTable> table;

    public List<RMSensorTable> getTable() {
        return table;
    }

    public void setTable(List<RMSensorTable> table) {
        this.table = table;
    }

    public static class RMSensorTable {

        private String did;

        private List<RMSensorData> values;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public List<RMSensorData> getValues() {
            return values;
        }

        public void setValues(List<RMSensorData> values) {
            this.values = values;
        }
    }

    /**
     * One sample: when it was taken (device time, "yyyy-MM-dd_HH:mm:ss"), whether the device was
     * online (1), and temperature and humidity in hundredths.
     */
    public static class RMSensorData {

        private String occurtime;

        /**
         * All three ints read 0 when their field is absent, so a missing value cannot be told
         * apart from a real 0.
         */
        private int lb_online1;

        /**
         * Hundredths, so convert with a floating divide: 2350 / 100.0 gives 23.50, while the
         * integer 2350 / 100 gives 23 and drops the fraction.
         */
        private int tempsensor;

        /**
         * Same scale: 4575 / 100.0 gives 45.75.
         */
        private int humsensor;

        public String getOccurtime() {
            return occurtime;
        }

        public void setOccurtime(String occurtime) {
            this.occurtime = occurtime;
        }

        public int getLb_online1() {
            return lb_online1;
        }

        public void setLb_online1(int lb_online1) {
            this.lb_online1 = lb_online1;
        }

        public int getTempsensor() {
            return tempsensor;
        }

        public void setTempsensor(int tempsensor) {
            this.tempsensor = tempsensor;
        }

        public int getHumsensor() {
            return humsensor;
        }

        public void setHumsensor(int humsensor) {
            this.humsensor = humsensor;
        }
    }
}
