/*
 * Plain bean holding the device data an H5 page reads. It has setters for the flat fields and two
 * nested objects, NetworkStatus and User, which are created with the bean and filled through their
 * getters.
 */
package cn.com.broadlink.econtrol.plus.plugin;

/**
 * The device an H5 page runs for, as the page reads it (deviceinfo): ids, name, mac, key, the
 * device's state, the phone's network status and the signed-in user.
 */
public class BLJSDeviceInfo {

    private String productID;

    private int deviceStatus;

    private String deviceID;

    private String subDeviceID;

    private String deviceName;

    private String deviceMac;

    private String key;

    /**
     * Created up front and exposed without a setter, so callers set the status on the returned
     * object, and getNetworkStatus never returns null.
     */
    private NetworkStatus networkStatus = new NetworkStatus();

    /**
     * Like networkStatus, never null; fill the name in through getUser().
     */
    private User user = new User();

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getSubDeviceID() {
        return subDeviceID;
    }

    public void setSubDeviceID(String subDeviceID) {
        this.subDeviceID = subDeviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public User getUser() {
        return user;
    }

    /**
     * Static nested, so it holds no reference to the outer bean; it carries only a status string.
     */
    public static class NetworkStatus {

        private String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Carries only the user's name.
     */
    public static class User {

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
