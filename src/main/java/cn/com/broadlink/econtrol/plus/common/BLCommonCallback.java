/*
 * A generic result callback in which subclasses must handle success, while failure handling is
 * optional and does nothing by default.
 */
package cn.com.broadlink.econtrol.plus.common;

public abstract class BLCommonCallback<T> {

    public abstract void onSucc(T result);

    public void onFail(T result) {
    };
}
