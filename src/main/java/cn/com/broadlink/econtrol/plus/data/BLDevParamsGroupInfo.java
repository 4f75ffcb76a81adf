/*
 * Travels between components as a Parcelable. The Parcel constructor must read the fields in
 * exactly the order writeToParcel writes them: name, params, then predefinedcategory.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of profile params that together make one appliance (for example the params of one
 * socket of a strip), with its name and predefined category.
 */
public class BLDevParamsGroupInfo implements Parcelable {
    private String name;
    /**
     * A group starts with an empty list, but after a round trip a null list set through setParams
     * comes back as null.
     */
    private List<String> params = new ArrayList<>();
    private int predefinedcategory;

    public BLDevParamsGroupInfo() {
    }

    /**
     * When a field is added, it must go into both this constructor and writeToParcel at the same
     * position, or every later value is read from the wrong place.
     */
    protected BLDevParamsGroupInfo(Parcel in) {
        this.name = in.readString();
        this.params = in.createStringArrayList();
        this.predefinedcategory = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeStringList(this.params);
        dest.writeInt(this.predefinedcategory);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<BLDevParamsGroupInfo> CREATOR = new Creator<BLDevParamsGroupInfo>() {
        @Override
        public BLDevParamsGroupInfo createFromParcel(Parcel source) {
            return new BLDevParamsGroupInfo(source);
        }

        @Override
        public BLDevParamsGroupInfo[] newArray(int size) {
            // Lets the platform build typed arrays of groups when it unparcels a list of them.
            return new BLDevParamsGroupInfo[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public int getPredefinedcategory() {
        return predefinedcategory;
    }

    public void setPredefinedcategory(int predefinedcategory) {
        this.predefinedcategory = predefinedcategory;
    }
}
