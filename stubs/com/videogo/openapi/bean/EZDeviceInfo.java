/* Stand-in for the camera SDK's com.videogo.openapi.bean.EZDeviceInfo (not served by any registry): a camera device and its channels. */
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EZDeviceInfo implements Parcelable {

    private String mDeviceSerial;

    private String mDeviceName;

    private String mModel;

    private String mVersion;

    /** 1 online, 2 offline. */
    private int mStatus;

    private int mIsEncrypt;

    private boolean mSupportPTZ;

    private boolean mSupportZoom;

    private List<EZCameraInfo> mCameraInfoList = new ArrayList<EZCameraInfo>();

    public EZDeviceInfo(String deviceSerial, String deviceName, String model, String version, int status,
            int isEncrypt, boolean supportPTZ, boolean supportZoom, List<EZCameraInfo> cameras) {
        mDeviceSerial = deviceSerial;
        mDeviceName = deviceName;
        mModel = model;
        mVersion = version;
        mStatus = status;
        mIsEncrypt = isEncrypt;
        mSupportPTZ = supportPTZ;
        mSupportZoom = supportZoom;
        mCameraInfoList.addAll(cameras);
    }

    protected EZDeviceInfo(Parcel in) {
        mDeviceSerial = in.readString();
        mDeviceName = in.readString();
        mModel = in.readString();
        mVersion = in.readString();
        mStatus = in.readInt();
        mIsEncrypt = in.readInt();
        mSupportPTZ = in.readInt() == 1;
        mSupportZoom = in.readInt() == 1;
        in.readTypedList(mCameraInfoList, EZCameraInfo.CREATOR);
    }

    public String getDeviceSerial() {
        return mDeviceSerial;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceType() {
        return mModel;
    }

    public String getDeviceVersion() {
        return mVersion;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getIsEncrypt() {
        return mIsEncrypt;
    }

    public boolean isSupportPTZ() {
        return mSupportPTZ;
    }

    public boolean isSupportZoom() {
        return mSupportZoom;
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return mCameraInfoList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceSerial);
        dest.writeString(mDeviceName);
        dest.writeString(mModel);
        dest.writeString(mVersion);
        dest.writeInt(mStatus);
        dest.writeInt(mIsEncrypt);
        dest.writeInt(mSupportPTZ ? 1 : 0);
        dest.writeInt(mSupportZoom ? 1 : 0);
        dest.writeTypedList(mCameraInfoList);
    }

    public static final Creator<EZDeviceInfo> CREATOR = new Creator<EZDeviceInfo>() {
        @Override
        public EZDeviceInfo createFromParcel(Parcel in) {
            return new EZDeviceInfo(in);
        }

        @Override
        public EZDeviceInfo[] newArray(int size) {
            return new EZDeviceInfo[size];
        }
    };
}
