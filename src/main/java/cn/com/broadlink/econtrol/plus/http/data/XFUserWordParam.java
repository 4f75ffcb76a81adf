/*
 * Request holder wrapping a list of XFUserWordInfo entries; the list starts empty, so items can be
 * added through the getter.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class XFUserWordParam {
	
	private List<XFUserWordInfo> userword = new ArrayList<XFUserWordInfo>( );

	public List<XFUserWordInfo> getUserword() {
		return userword;
	}

	public void setUserword(List<XFUserWordInfo> userword) {
		this.userword = userword;
	}
	
	
	
}
