/*
 * Keeps a WeChat user's openid, nickname and avatar url along with the access token. An instance
 * is flattened by writeToParcel and rebuilt by CREATOR, which calls the Parcel constructor; a
 * Parcel carries no field names, only the order of the values.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WeChat user info, with the access token that fetched it. It travels in a broadcast, so it is
 * Parcelable; the parcel methods list the fields in the same order.
 */
public class WxUserInfo implements Parcelable {

    private String openid;
    private String nickname;
    private String headimgurl;
    private String accessToken;

    public WxUserInfo() {
    }

    /**
     * Reads back the four strings; a field added to one parcel method but not the other shifts
     * every later value into the wrong field.
     */
    protected WxUserInfo(Parcel in) {
        this.openid = in.readString();
        this.nickname = in.readString();
        this.headimgurl = in.readString();
        this.accessToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.openid);
        dest.writeString(this.nickname);
        dest.writeString(this.headimgurl);
        dest.writeString(this.accessToken);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public static final Parcelable.Creator<WxUserInfo> CREATOR = new Parcelable.Creator<WxUserInfo>() {
        @Override
        public WxUserInfo createFromParcel(Parcel source) {
            // Delegates to the protected constructor, so the read order lives in one place.
            return new WxUserInfo(source);
        }

        @Override
        public WxUserInfo[] newArray(int size) {
            // Gives a typed array for unparcelling lists; every slot starts null.
            return new WxUserInfo[size];
        }
    };

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
