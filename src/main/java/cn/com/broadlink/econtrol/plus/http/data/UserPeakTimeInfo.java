/*
 * Plain bean holding a user id, a billing address, a time-range string and two float prices, read
 * and written through getters and setters.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UserPeakTimeInfo {
	private String userid ;
	private String billingaddr ;
	/**
	 * Defaults to a range that crosses midnight, 22:00 to 08:00 the next day; setPvetime stores
	 * whatever it is given without checking the format.
	 */
	private String pvetime = "22:00-08:00";
	private float peakprice ;
	private float valleyprice;
	
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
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
