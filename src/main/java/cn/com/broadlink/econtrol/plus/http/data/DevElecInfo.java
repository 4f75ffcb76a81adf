/*
 * Per-device record that pairs a did string with an array of ElecInfo readings, each holding low,
 * peak and total use as floats in kWh. The array starts null, and the setter keeps the array it is
 * given.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class DevElecInfo {
    private String did;
    private ElecInfo[] elecInfos;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public ElecInfo[] getElecInfos() {
        return elecInfos;
    }

    public void setElecInfos(ElecInfo[] elecInfos) {
        this.elecInfos = elecInfos;
    }

    /**
     * Static, so readings can be built without a DevElecInfo. Total is stored as its own field and
     * is never worked out from low and peak here.
     */
    public static class ElecInfo {
        private float low;// 谷用电量 kwh
        private float peak;//峰用电量 kwh
        private float total;//总用电量 kwh

        public float getLow() {
            return low;
        }

        public void setLow(float low) {
            this.low = low;
        }

        public float getPeak() {
            return peak;
        }

        public void setPeak(float peak) {
            this.peak = peak;
        }

        public float getTotal() {
            return total;
        }

        public void setTotal(float total) {
            this.total = total;
        }
    }
}
