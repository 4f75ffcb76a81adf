/*
 * Carries a camera HTTP reply: error and msg come from BaseResult, followed by code, desc and an
 * optional sub-account record.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

public class EZBaseHttpResult extends BaseResult {

    public String code ;
    public String desc;

    public EZSubAccountInfo accountinfo;


    /**
     * Fields that are null print as the text "null".
     */
    @Override
    public String toString() {
        return "EZBaseHttpResult{" +
                "error=" + getError() +
                ", msg='" + getMsg() + '\'' +
                ", code='" + code + '\'' +
                ", desc='" + desc + '\'' +
                ", accountinfo=" + accountinfo +
                '}';
    }
}
