/*
 * Stand-in for the maker's SDK class cn.com.broadlink.base.BLBaseResult: the result that the
 * account, family and device calls return, the code/msg of cn.com.broadlink.sdk.result.BLBaseResult.
 */
package cn.com.broadlink.base;

public class BLBaseResult extends cn.com.broadlink.sdk.result.BLBaseResult {

    public BLBaseResult() {
    }

    public BLBaseResult(int status, String msg) {
        super(status, msg);
    }
}
