package cn.com.broadlink.econtrol.plus.plugin;

/**
 * Marks the app's Cordova plugins (the bridges that H5 device pages call).
 */
public interface BLPluginInterfacer {
}
