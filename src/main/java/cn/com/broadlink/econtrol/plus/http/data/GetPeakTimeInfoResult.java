package cn.com.broadlink.econtrol.plus.http.data;

/**
 * electricpriinfo is null unless set.
 */
public class GetPeakTimeInfoResult extends BaseResult {

    private UserPeakTimeInfo electricpriinfo;

    /**
     * @return the electricpriinfo
     */
    public UserPeakTimeInfo getElectricpriinfo() {
        return electricpriinfo;
    }

    /**
     * @param electricpriinfo the electricpriinfo to set
     */
    public void setElectricpriinfo(UserPeakTimeInfo electricpriinfo) {
        this.electricpriinfo = electricpriinfo;
    }
}
