/*
 * Mutable holder for four integer readings: peak, low and standby power plus an on-time value,
 * each defaulting to zero until its setter is called, with no range checks.
 */
package cn.com.broadlink.econtrol.plus.dev.data;

public class BLSPPwrInfo {
	
	private int peakPwr;
	private int lowPwr;
	private int standbyPwr;
	private int onTime;
	
	

	public int getPeakPwr() {
		return peakPwr;
	}

	public void setPeakPwr( int peakPwr ) {
		this.peakPwr = peakPwr;
	}

	public int getLowPwr() {
		return lowPwr;
	}

	public void setLowPwr( int lowPwr ) {
		this.lowPwr = lowPwr;
	}

	public int getStandbyPwr() {
		return standbyPwr;
	}

	public void setStandbyPwr( int standbyPwr ) {
		this.standbyPwr = standbyPwr;
	}
	
	public int getOnTime() {
		return onTime;
	}

	public void setOnTime( int onTime ) {
		this.onTime = onTime;
	}

}
