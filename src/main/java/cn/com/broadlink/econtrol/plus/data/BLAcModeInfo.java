/*
 * Holds one selectable mode entry: an icon array, an int name, an int value and a chosen flag. It
 * can be sent through an Android Parcel by writing and reading its four fields in one fixed order.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BLAcModeInfo implements Parcelable {

    private int[] icons;
    private int   name;
    private boolean isChoosed;
    private int val;

    /**
     * The chosen flag is not a parameter here, so it starts false.
     */
    public BLAcModeInfo(int[] icons, int name, int val) {
        this.icons = icons;
        this.name = name;
        this.val = val;
    }

    public static final Creator<BLAcModeInfo> CREATOR = new Creator<BLAcModeInfo>() {
        @Override
        public BLAcModeInfo createFromParcel(Parcel in) {
            return new BLAcModeInfo(in);
        }

        @Override
        public BLAcModeInfo[] newArray(int size) {
            return new BLAcModeInfo[size];
        }
    };

    public BLAcModeInfo() {

    }

    public int[] getIcons() {
        return icons;
    }

    public void setIcons(int[] icons) {
        this.icons = icons;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }

    public boolean isChoosed() {
        return isChoosed;
    }

    public void setChoosed(boolean choosed) {
        isChoosed = choosed;
    }

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing the order in one
     * method without the other shifts every later field.
     */
    protected BLAcModeInfo(Parcel in) {
        icons = in.createIntArray();
        name = in.readInt();
        isChoosed = in.readByte() != 0;
        val = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeIntArray(icons);
        parcel.writeInt(name);
        // The boolean goes out as one byte, 1 or 0, and the reader counts any nonzero byte as
        // true.
        parcel.writeByte((byte) (isChoosed ? 1 : 0));
        parcel.writeInt(val);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
