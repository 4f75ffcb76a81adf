/* Stand-in for the camera SDK's com.videogo.openapi.bean.EZCameraInfo (not served by any registry): one camera channel of a device. */
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EZCameraInfo implements Parcelable {

    private String mDeviceSerial;

    private int mCameraNo;

    private String mCameraName;

    private int mIsShared;

    public EZCameraInfo(String deviceSerial, int cameraNo, String cameraName, int isShared) {
        mDeviceSerial = deviceSerial;
        mCameraNo = cameraNo;
        mCameraName = cameraName;
        mIsShared = isShared;
    }

    protected EZCameraInfo(Parcel in) {
        mDeviceSerial = in.readString();
        mCameraNo = in.readInt();
        mCameraName = in.readString();
        mIsShared = in.readInt();
    }

    public String getDeviceSerial() {
        return mDeviceSerial;
    }

    public int getCameraNo() {
        return mCameraNo;
    }

    public String getCameraName() {
        return mCameraName;
    }

    /** 1 when the camera is shared to this (sub-)account. */
    public int getIsShared() {
        return mIsShared;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceSerial);
        dest.writeInt(mCameraNo);
        dest.writeString(mCameraName);
        dest.writeInt(mIsShared);
    }

    public static final Creator<EZCameraInfo> CREATOR = new Creator<EZCameraInfo>() {
        @Override
        public EZCameraInfo createFromParcel(Parcel in) {
            return new EZCameraInfo(in);
        }

        @Override
        public EZCameraInfo[] newArray(int size) {
            return new EZCameraInfo[size];
        }
    };
}
