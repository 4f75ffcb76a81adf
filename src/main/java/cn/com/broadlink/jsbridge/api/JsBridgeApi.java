/*
 * Contract for the native bridge object: its name, its version, argument parsing and logging.
 */
package cn.com.broadlink.jsbridge.api;

public interface JsBridgeApi {

    String getVersion();
    /**
     * 将整个参数解析，形成Map形式的参数。
     */
    String parseArguments(String params, Byte[] data);

    void log(String tag, String msg);

    String getName();
}
