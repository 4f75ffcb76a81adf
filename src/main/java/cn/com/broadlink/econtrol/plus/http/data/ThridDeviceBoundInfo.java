/*
 * Holds several string fields, a timestamp and a list of strings, and converts them to and from an
 * Android Parcel so an instance can be passed between Android components. The Parcel constructor
 * must read the fields in exactly the order writeToParcel writes them. CREATOR is the hook the
 * framework uses to rebuild instances from a Parcel. isAddService reports whether the module list
 * has any entries.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ThridDeviceBoundInfo implements Parcelable {
	private String  mtag ;
	private String  name ;
	private long timestamp ;
	private String iconurl ;
	private String helppage ;
	private String voicehelppage ;
	private List<String>  modulelist ;
	
	public ThridDeviceBoundInfo() {
	}
	/**
	 * Reads the fields in the same order and with the same types as writeToParcel; reordering, or
	 * adding a field on only one side, shifts every later read.
	 */
	protected ThridDeviceBoundInfo(Parcel in) {
		this.mtag = in.readString();
		this.name = in.readString();
		this.timestamp = in.readLong();
		this.iconurl = in.readString();
		this.helppage = in.readString();
		this.voicehelppage = in.readString();
		// createStringArrayList gives back null when a null list was written, so a null modulelist
		// survives the round trip as null instead of becoming empty.
		this.modulelist =in.createStringArrayList();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mtag);
		dest.writeString(this.name);
		dest.writeLong(this.timestamp);
		dest.writeString(this.iconurl);
		dest.writeString(this.helppage);
		dest.writeString(this.voicehelppage);
		dest.writeStringList(this.modulelist);
	}
	
	public static final Creator<ThridDeviceBoundInfo> CREATOR = new Creator<ThridDeviceBoundInfo>() {
		@Override
		public ThridDeviceBoundInfo createFromParcel(Parcel source) {
			return new ThridDeviceBoundInfo(source);
		}

		@Override
		public ThridDeviceBoundInfo[] newArray(int size) {
			return new ThridDeviceBoundInfo[size];
		}
	};
	public String getMtag() {
		return mtag;
	}
	public void setMtag(String mtag) {
		this.mtag = mtag;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getIconurl() {
		return iconurl;
	}
	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}
	public String getHelppage() {
		return helppage;
	}
	public void setHelppage(String helppage) {
		this.helppage = helppage;
	}
	public String getVoicehelppage() {
		return voicehelppage;
	}
	public void setVoicehelppage(String voicehelppage) {
		this.voicehelppage = voicehelppage;
	}
	public List<String> getModulelist() {
		return modulelist;
	}
	public void setModulelist(List<String> modulelist) {
		this.modulelist = modulelist;
	}
	
	/**
	 * Returns false for both a null and an empty list, so callers need no separate null check
	 * before using this.
	 */
	public boolean isAddService(){
		return this.modulelist != null && !this.modulelist.isEmpty();
	}

}
