package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Both version and iconpath are null unless set.
 */
public class EditFamilyIconResult extends BaseResult {
	private String version;
	private String iconpath;

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the iconpath
	 */
	public String getIconpath() {
		return iconpath;
	}

	/**
	 * @param iconpath the iconpath to set
	 */
	public void setIconpath(String iconpath) {
		this.iconpath = iconpath;
	}
}
