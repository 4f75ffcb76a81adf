/* Stand-in for the speech SDK's com.iflytek.cloud.InitListener (not served by any registry). */
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
