package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Field names are the column names, so keep their capitalization. The generated id, not ChannelID,
 * is the primary key, so several rows can carry the same ChannelID.
 */
@DatabaseTable(tableName = "MS1NetRadioInfo", daoClass = MS1NetRadioInfoDao.class)
public class MS1NetRadioInfo implements Serializable {
    private static final long serialVersionUID = -4008599014416250148L;

    @DatabaseField(generatedId = true)
    private long   id;
    @DatabaseField
    private long   ChannelID;
    /**
     * Stored as a long, the same as ChannelID.
     */
    @DatabaseField
    private long   ChannelHeat;
    @DatabaseField
    private String ChannelEnName;
    @DatabaseField
    private String ChannelAddress;
    @DatabaseField
    private String ChannelName;
    @DatabaseField
    private String ChannelEnAreas;
    @DatabaseField
    private String FMChannelName;
    @DatabaseField
    private String ChannelType;
    @DatabaseField
    private String ChannelNative;
    /**
     * Stored as text, not as a boolean column. Compare its value as a string.
     */
    @DatabaseField
    private String ChannelAvailable;

    /**
     * @return the channelID
     */
    public long getChannelID() { return ChannelID; }

    /**
     * @param channelID the channelID to set
     */
    public void setChannelID(long channelID) { ChannelID = channelID; }

    /**
     * @return the channelHeat
     */
    public long getChannelHeat() { return ChannelHeat; }

    /**
     * @param channelHeat the channelHeat to set
     */
    public void setChannelHeat(long channelHeat) { ChannelHeat = channelHeat; }

    /**
     * @return the channelEnName
     */
    public String getChannelEnName() { return ChannelEnName; }

    /**
     * @param channelEnName the channelEnName to set
     */
    public void setChannelEnName(String channelEnName) { ChannelEnName = channelEnName; }

    /**
     * @return the channelAddress
     */
    public String getChannelAddress() { return ChannelAddress; }

    /**
     * @param channelAddress the channelAddress to set
     */
    public void setChannelAddress(String channelAddress) { ChannelAddress = channelAddress; }

    /**
     * @return the channelName
     */
    public String getChannelName() { return ChannelName; }

    /**
     * @param channelName the channelName to set
     */
    public void setChannelName(String channelName) { ChannelName = channelName; }

    /**
     * @return the channelEnAreas
     */
    public String getChannelEnAreas() { return ChannelEnAreas; }

    /**
     * @param channelEnAreas the channelEnAreas to set
     */
    public void setChannelEnAreas(String channelEnAreas) { ChannelEnAreas = channelEnAreas; }

    /**
     * @return the fMChannelName
     */
    public String getFMChannelName() { return FMChannelName; }

    /**
     * @param fMChannelName the fMChannelName to set
     */
    public void setFMChannelName(String fMChannelName) { FMChannelName = fMChannelName; }

    /**
     * @return the channelType
     */
    public String getChannelType() { return ChannelType; }

    /**
     * @param channelType the channelType to set
     */
    public void setChannelType(String channelType) { ChannelType = channelType; }

    /**
     * @return the channelAvailable
     */
    public String getChannelAvailable() { return ChannelAvailable; }

    /**
     * @param channelAvailable the channelAvailable to set
     */
    public void setChannelAvailable(String channelAvailable) { ChannelAvailable = channelAvailable; }

    /**
     * @return the channelNative
     */
    public String getChannelNative() { return ChannelNative; }

    /**
     * @param channelNative the channelNative to set
     */
    public void setChannelNative(String channelNative) { ChannelNative = channelNative; }

}
