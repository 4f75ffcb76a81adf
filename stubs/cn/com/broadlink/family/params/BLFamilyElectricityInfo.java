/*
 * Stand-in for the maker's family SDK (not the real one): the peak and valley electricity prices of a family.
 */
package cn.com.broadlink.family.params;

public class BLFamilyElectricityInfo {
    private String billingaddr;
    private String pvetime;
    private float peakprice;
    private float valleyprice;

    public String getBillingaddr() {
        return billingaddr;
    }

    public void setBillingaddr(String billingaddr) {
        this.billingaddr = billingaddr;
    }

    public String getPvetime() {
        return pvetime;
    }

    public void setPvetime(String pvetime) {
        this.pvetime = pvetime;
    }

    public float getPeakprice() {
        return peakprice;
    }

    public void setPeakprice(float peakprice) {
        this.peakprice = peakprice;
    }

    public float getValleyprice() {
        return valleyprice;
    }

    public void setValleyprice(float valleyprice) {
        this.valleyprice = valleyprice;
    }
}
