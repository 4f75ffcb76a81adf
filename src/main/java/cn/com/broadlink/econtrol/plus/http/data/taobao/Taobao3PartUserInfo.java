/*
 * Carries a set of account and token fields as public members and converts them to and from an
 * Android Parcel. writeToParcel and the Parcel constructor must keep the same field order and the
 * same type for each field. Because int and long fields are interleaved, writing an int where the
 * reader expects a long shifts every later read. There are no accessors, so fields are assigned
 * directly, and values left unset stay null for strings and 0 for numbers.
 */
package cn.com.broadlink.econtrol.plus.http.data.taobao;

import android.os.Parcel;
import android.os.Parcelable;

public class Taobao3PartUserInfo implements Parcelable {

    public String taobao_user_nick;
    public int re_expires_in;
    public int expires_in;
    public long expire_time;
    public String taobao_open_uid;
    public int r1_expires_in;
    public long w2_valid;
    public int w2_expires_in;
    public int w1_expires_in;
    public long r1_valid;
    public long r2_valid;
    public long w1_valid;
    public String token_type;
    public int r2_expires_in;
    public String refresh_token;
    public String open_uid;
    public long refresh_token_valid_time;
    public String access_token;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.taobao_user_nick);
        // Ints and longs alternate through this sequence; each write call must match the width of
        // the read call at the same position in the constructor.
        dest.writeInt(this.re_expires_in);
        dest.writeInt(this.expires_in);
        dest.writeLong(this.expire_time);
        dest.writeString(this.taobao_open_uid);
        dest.writeInt(this.r1_expires_in);
        dest.writeLong(this.w2_valid);
        dest.writeInt(this.w2_expires_in);
        dest.writeInt(this.w1_expires_in);
        dest.writeLong(this.r1_valid);
        dest.writeLong(this.r2_valid);
        dest.writeLong(this.w1_valid);
        dest.writeString(this.token_type);
        dest.writeInt(this.r2_expires_in);
        dest.writeString(this.refresh_token);
        dest.writeString(this.open_uid);
        dest.writeLong(this.refresh_token_valid_time);
        // access_token is written last; a new field added after it needs a matching read after
        // access_token in the constructor.
        dest.writeString(this.access_token);
    }

    public Taobao3PartUserInfo() {
    }

    /**
     * Mirrors writeToParcel call for call; strings come back null when null was written.
     */
    protected Taobao3PartUserInfo(Parcel in) {
        this.taobao_user_nick = in.readString();
        this.re_expires_in = in.readInt();
        this.expires_in = in.readInt();
        this.expire_time = in.readLong();
        this.taobao_open_uid = in.readString();
        this.r1_expires_in = in.readInt();
        this.w2_valid = in.readLong();
        this.w2_expires_in = in.readInt();
        this.w1_expires_in = in.readInt();
        this.r1_valid = in.readLong();
        this.r2_valid = in.readLong();
        this.w1_valid = in.readLong();
        this.token_type = in.readString();
        this.r2_expires_in = in.readInt();
        this.refresh_token = in.readString();
        this.open_uid = in.readString();
        this.refresh_token_valid_time = in.readLong();
        this.access_token = in.readString();
    }

    /**
     * The framework calls createFromParcel to rebuild an instance and newArray to size typed
     * arrays.
     */
    public static final Parcelable.Creator<Taobao3PartUserInfo> CREATOR = new Parcelable.Creator<Taobao3PartUserInfo>() {
        @Override
        public Taobao3PartUserInfo createFromParcel(Parcel source) {
            return new Taobao3PartUserInfo(source);
        }

        @Override
        public Taobao3PartUserInfo[] newArray(int size) {
            return new Taobao3PartUserInfo[size];
        }
    };
}
