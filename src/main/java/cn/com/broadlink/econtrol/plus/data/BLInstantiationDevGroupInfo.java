/*
 * Extends a parameter group with an attached appliance record and carries both through an Android
 * Parcel. writeToParcel writes the parent's fields first and then vDevice, and the Parcel
 * constructor reads them back in that same order, so the two must stay in step.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.os.Parcel;
import android.os.Parcelable;

/*********************************************************************************
 ** File: - cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo
 * Description: - 将场景的设备信息实例化
 *
 */
public class BLInstantiationDevGroupInfo extends BLDevParamsGroupInfo implements Parcelable {

    private BLDevApplianceInfo  vDevice; /* 虚拟设备 */


    @Override
    public int describeContents() {
        return 0;
    }

    public BLDevApplianceInfo getVDevice() {
        return vDevice;
    }

    public void setVDevice(BLDevApplianceInfo vDevice) {
        this.vDevice = vDevice;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.vDevice, flags);
    }

    public BLInstantiationDevGroupInfo() {

    }

    /**
     * Copies only the name, params and predefined category from the source, so vDevice stays null
     * until setVDevice is called.
     */
    public BLInstantiationDevGroupInfo(BLDevParamsGroupInfo info) {

        this.setName(info.getName());
        this.setParams(info.getParams());
        this.setPredefinedcategory(info.getPredefinedcategory());
    }

    protected BLInstantiationDevGroupInfo(Parcel in) {
        super(in);
        // Uses the appliance class's loader so the nested Parcelable can be rebuilt.
        this.vDevice = in.readParcelable(BLDevApplianceInfo.class.getClassLoader());
    }

    /**
     * Android looks up this field by name to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<BLInstantiationDevGroupInfo> CREATOR = new Creator<BLInstantiationDevGroupInfo>() {
        @Override
        public BLInstantiationDevGroupInfo createFromParcel(Parcel source) {
            return new BLInstantiationDevGroupInfo(source);
        }

        @Override
        public BLInstantiationDevGroupInfo[] newArray(int size) {
            return new BLInstantiationDevGroupInfo[size];
        }
    };
}
