/*
 * Models one linkage rule and moves it through a Parcel. Plain fields are written as ints, strings
 * and a string list. The subscribe list and the linkagedevices object are written as fastjson text
 * and parsed back on read. insertDevInfo fills a subscribe list from app device records, taking
 * the connection values from the gateway when one is given.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.List;

public class LinkageInfo implements Parcelable {

    private String ruleid;
    private String familyid;
    private String rulename;
    private int ruletype;
    private int enable;
    private int delay;
    private String source;
    private String characteristicinfo;
    private List<String> moduleid = new ArrayList<String>();
    /**
     * Starts empty, like moduleid, so a new rule has lists to add to.
     */
    private ArrayList<LinkageSubscribeDevBaseInfo> subscribe = new ArrayList<LinkageSubscribeDevBaseInfo>();
    private LinkageDevicesInfo linkagedevices;

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public int getRuletype() {
        return ruletype;
    }

    public void setRuletype(int ruletype) {
        this.ruletype = ruletype;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCharacteristicinfo() {
        return characteristicinfo;
    }

    public void setCharacteristicinfo(String characteristicinfo) {
        this.characteristicinfo = characteristicinfo;
    }

    public List<String> getModuleid() {
        return moduleid;
    }

    public void setModuleid(List<String> moduleid) {
        this.moduleid = moduleid;
    }

    public ArrayList<LinkageSubscribeDevBaseInfo> getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(ArrayList<LinkageSubscribeDevBaseInfo> subscribe) {
        this.subscribe = subscribe;
    }

    public LinkageDevicesInfo getLinkagedevices() {
        return linkagedevices;
    }

    public void setLinkagedevices(LinkageDevicesInfo linkagedevices) {
        this.linkagedevices = linkagedevices;
    }

    public LinkageInfo() {
    }

    /** The subscribed devices and the acting device travel as their JSON. */
    protected LinkageInfo(Parcel in) {
        ruleid = in.readString();
        familyid = in.readString();
        rulename = in.readString();
        ruletype = in.readInt();
        enable = in.readInt();
        delay = in.readInt();
        source = in.readString();
        characteristicinfo = in.readString();
        moduleid = in.createStringArrayList();
        // Parses the JSON text that writeToParcel wrote and copies it into a new ArrayList,
        // because parseArray returns a List and the field's type is ArrayList.
        subscribe = new ArrayList<LinkageSubscribeDevBaseInfo>(JSON.parseArray(in.readString(), LinkageSubscribeDevBaseInfo.class));
        // Read right after the subscribe text; the two JSON strings are the last two values in the
        // parcel.
        linkagedevices = JSON.parseObject(in.readString(), LinkageDevicesInfo.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ruleid);
        dest.writeString(familyid);
        dest.writeString(rulename);
        dest.writeInt(ruletype);
        dest.writeInt(enable);
        dest.writeInt(delay);
        dest.writeString(source);
        dest.writeString(characteristicinfo);
        dest.writeStringList(moduleid);
        // Neither LinkageSubscribeDevBaseInfo nor LinkageDevicesInfo is Parcelable, so both are
        // written as JSON text; this order must match the constructor's last two reads.
        dest.writeString(JSON.toJSONString(subscribe));
        dest.writeString(JSON.toJSONString(linkagedevices));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkageInfo> CREATOR = new Creator<LinkageInfo>() {
        @Override
        public LinkageInfo createFromParcel(Parcel in) {
            return new LinkageInfo(in);
        }

        @Override
        public LinkageInfo[] newArray(int size) {
            return new LinkageInfo[size];
        }
    };

   public boolean isLinkEnable() {
       // Only 1 counts as enabled; 0 or any other value reads as disabled.
       return enable == 1;
   }

   /**
    * Adds the device (and its gateway parent, when given) to the list of devices the linkage
    * listens to, each once.
    */
   public void insertDevInfo(ArrayList<LinkageSubscribeDevBaseInfo> list, BLDeviceInfo devInfo, BLDeviceInfo parentInfo) {
       // A null device adds nothing and leaves the list unchanged.
       if (devInfo == null) {
           return;
       }
       // Duplicates are found by did alone: if any entry already has the device's did, nothing is
       // added, even when its parent differs.
       for (LinkageSubscribeDevBaseInfo info : list) {
           if (devInfo.getDid().equals(info.getDid())) {
               return;
           }
       }
       LinkageSubscribeDevBaseInfo info = new LinkageSubscribeDevBaseInfo();
       info.setDid(devInfo.getDid());
       // Without a parent, pdid stays null and the device's own mac, key, password and terminal id
       // are used. With a parent, those four come from the gateway, while did, pid, name and
       // devtype stay the device's own.
       info.setPdid(parentInfo == null ? null : parentInfo.getDid());
       info.setPid(devInfo.getPid());
       info.setMac(parentInfo == null ? devInfo.getMac() : parentInfo.getMac());
       info.setName(devInfo.getName());
       info.setAeskey(parentInfo == null ? devInfo.getKey() : parentInfo.getKey());
       info.setPassword(parentInfo == null ? devInfo.getPassword() : parentInfo.getPassword());
       info.setDevtype(devInfo.getDeviceType());
       info.setTerminalid(parentInfo == null ? devInfo.getTerminalId() : parentInfo.getTerminalId());
       // The entry is added at the end, so the list keeps insertion order.
       list.add(info);
   }
}
