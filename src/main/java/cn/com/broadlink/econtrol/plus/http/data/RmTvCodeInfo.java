/*
 * One button of a remote: its name and function, the raw ir code bytes, the numbers value, type,
 * index and channelId, and the background and extend strings. It is the entry type both of a
 * remote's functionList and of the per-remote code lists in the match tree's HotIrCode. It is
 * Serializable, so its code bytes travel with it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

public class RmTvCodeInfo implements Serializable {

    private String name;
    private String function;
    /**
     * The getter and setter neither copy nor check the array, so writing into a returned array
     * changes the code this button holds.
     */
    private byte[] code;
    /**
     * value, type, index and channelId are primitives and read 0 when never set, so a real 0
     * cannot be told apart from an absent value.
     */
    private long value;
    private int type;
    private int index;
    private int channelId;
    private String backgroud;
    private String extend;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public byte[] getCode() {
        return code;
    }

    public void setCode(byte[] code) {
        this.code = code;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getBackgroud() {
        return backgroud;
    }

    public void setBackgroud(String backgroud) {
        this.backgroud = backgroud;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
