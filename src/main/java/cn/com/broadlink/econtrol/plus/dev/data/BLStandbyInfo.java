/*
 * Serializable standby setting holding an enable flag in enbale and an integer standbyPwr value,
 * both read and written through plain accessors.
 */
package cn.com.broadlink.econtrol.plus.dev.data;

import java.io.Serializable;

public class BLStandbyInfo implements Serializable {

	private static final long serialVersionUID = 7656724247463485386L;
	
	private boolean enbale;
	private int standbyPwr;
	
	public boolean isEnbale() {
		return enbale;
	}
	public void setEnbale( boolean enbale ) {
		this.enbale = enbale;
	}
	public int getStandbyPwr() {
		return standbyPwr;
	}
	public void setStandbyPwr( int standbyPwr ) {
		this.standbyPwr = standbyPwr;
	}
	
	
}
