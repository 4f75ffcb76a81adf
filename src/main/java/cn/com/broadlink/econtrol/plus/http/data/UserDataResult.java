/*
 * Response holder that adds a list of FamilyDataInfo entries to what BLBaseResult carries.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

public class UserDataResult extends BLBaseResult {
	/**
	 * Starts as an empty list, so the getter returns non-null unless a setter passes null.
	 */
	private List<FamilyDataInfo> allfamilyinfo = new ArrayList<FamilyDataInfo>();

	public List<FamilyDataInfo> getAllfamilyinfo() {
		return allfamilyinfo;
	}

	public void setAllfamilyinfo(List<FamilyDataInfo> allfamilyinfo) {
		this.allfamilyinfo = allfamilyinfo;
	}
	
	
}
