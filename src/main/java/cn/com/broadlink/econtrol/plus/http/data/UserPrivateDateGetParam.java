/*
 * Plain request holder carrying a family id and a key string, both null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UserPrivateDateGetParam {
	private String familyid ;
	private String key ;
	
	public String getFamilyid() {
		return familyid;
	}
	public void setFamilyid(String familyid) {
		this.familyid = familyid;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	
}
