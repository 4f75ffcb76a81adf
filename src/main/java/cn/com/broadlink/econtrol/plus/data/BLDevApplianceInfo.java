/*
 * Carries five string fields describing an appliance: category, name and three icon values. The
 * class implements Parcelable so Android can pass it between components. writeToParcel and the
 * Parcel constructor handle the fields in the same order, which is what lets a written object be
 * read back.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BLDevApplianceInfo implements Parcelable {
    /**
     * Android calls this to rebuild objects from a Parcel and to size arrays of them.
     */
    public static final Creator<BLDevApplianceInfo> CREATOR = new Creator<BLDevApplianceInfo>() {
        @Override
        public BLDevApplianceInfo createFromParcel(Parcel in) {
            return new BLDevApplianceInfo(in);
        }

        @Override
        public BLDevApplianceInfo[] newArray(int size) {
            return new BLDevApplianceInfo[size];
        }
    };

    private String category;
    private String name;
    private String showIcon;
    private String itemIcon;
    private String h5ShowIcon;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(String showIcon) {
        this.showIcon = showIcon;
    }

    public String getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(String itemIcon) {
        this.itemIcon = itemIcon;
    }

    public String getH5ShowIcon() {
        return h5ShowIcon;
    }

    public void setH5ShowIcon(String h5ShowIcon) {
        this.h5ShowIcon = h5ShowIcon;
    }

    /**
     * Writes category, name, showIcon, itemIcon and h5ShowIcon in that order. Parcel.writeString
     * accepts null, so unset fields are written too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(name);
        dest.writeString(showIcon);
        dest.writeString(itemIcon);
        dest.writeString(h5ShowIcon);
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public BLDevApplianceInfo() {
    }

    /**
     * Must read in the same order as writeToParcel writes. Adding a field means adding it at the
     * same position in both methods.
     */
    protected BLDevApplianceInfo(Parcel in) {
        category = in.readString();
        name = in.readString();
        showIcon = in.readString();
        itemIcon = in.readString();
        h5ShowIcon = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
