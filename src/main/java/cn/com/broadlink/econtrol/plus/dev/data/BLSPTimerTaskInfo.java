/*
 * Serializable schedule for one on time and one off time, each pairing an enable flag with a time
 * kept as a String whose format this class never checks.
 */
package cn.com.broadlink.econtrol.plus.dev.data;

import java.io.Serializable;

public class BLSPTimerTaskInfo implements Serializable {

	/**
	 * A fixed serialVersionUID lets stored instances deserialize while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 9076424530206517115L;

	private boolean onenable;
	/**
	 * Kept as given; the flag in onenable decides whether this value applies, not whether it is
	 * null.
	 */
	private String ontime;
	private boolean offenable;
	private String offtime;
	
	public boolean isOnenable() {
		return onenable;
	}
	public void setOnenable( boolean onenable ) {
		this.onenable = onenable;
	}
	public String getOntime() {
		return ontime;
	}
	public void setOntime( String ontime ) {
		this.ontime = ontime;
	}
	public boolean isOffenable() {
		return offenable;
	}
	public void setOffenable( boolean offenable ) {
		this.offenable = offenable;
	}
	public String getOfftime() {
		return offtime;
	}
	public void setOfftime( String offtime ) {
		this.offtime = offtime;
	}

		
	
}
