package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One sensor asked of the cloud, by the ids its bar code holds; sent as "vendorID=..&productID=..&deviceID=..".
 */
public class S1GetSensorParam {

    private long vendorID;

    private long productID;

    private long deviceID;

    public long getVendorID() {
        return vendorID;
    }

    public void setVendorID(long vendorID) {
        this.vendorID = vendorID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(long deviceID) {
        this.deviceID = deviceID;
    }
}
