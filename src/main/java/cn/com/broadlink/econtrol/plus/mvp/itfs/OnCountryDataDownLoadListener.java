/*
 * Callback that receives a progress value while country data downloads.
 */
package cn.com.broadlink.econtrol.plus.mvp.itfs;

public interface OnCountryDataDownLoadListener {
    void onDownLoad(int process);
}
