/*
 * Builds request parameters for camera HTTP calls. The default and two-argument constructors take
 * the family id from the home page's current family info and the access token from saved settings.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;

/**
 * 基本的网络请求参数
 */
public class EZBaseHttpParam {
    public String familyid;
    // accesstoken参数
    public String accesstoken;
    // deviceserial参数
    public String deviceserial;
    // validatecode参数
    public String validatecode;

    public EZBaseHttpParam() {
        // The family info may not be loaded yet; in that case familyid stays null.
        if (HomePageActivity.mBlFamilyInfo != null) {
            familyid = HomePageActivity.mBlFamilyInfo.getFamilyId();
        }
        accesstoken = AppContents.getSettingInfo().hikToken();
    }

    public EZBaseHttpParam(String deviceserial, String validatecode) {
        this.deviceserial = deviceserial;
        this.validatecode = validatecode;

        if (HomePageActivity.mBlFamilyInfo != null) {
            familyid = HomePageActivity.mBlFamilyInfo.getFamilyId();
        }
        accesstoken = AppContents.getSettingInfo().hikToken();
    }

    /**
     * Only the token is set here, so familyid, deviceserial and validatecode all stay null.
     */
    public EZBaseHttpParam(String accesstoken) {
        this.accesstoken = accesstoken;
    }

}
