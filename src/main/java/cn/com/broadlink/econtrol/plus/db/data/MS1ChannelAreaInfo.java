/*
 * Row in the MS1ChannelAreaInfo table with three string columns: ChannelAreas, ChannelEnAreas and
 * ChannelNative. Its generated id has no getter or setter, so callers cannot read it or set it
 * through this class.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.MS1ChannelAreaInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "MS1ChannelAreaInfo", daoClass = MS1ChannelAreaInfoDao.class)
public class MS1ChannelAreaInfo implements Serializable{
    private static final long serialVersionUID = -3414669448668365170L;
    /**
     * Filled in by the database on insert and 0 before that.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * No columnName is given, so each column takes the field's own name, capitals included.
     */
    @DatabaseField
    private String ChannelAreas;
    @DatabaseField
    private String ChannelEnAreas;
    @DatabaseField
    private String ChannelNative;

    /**
     * @return the channelAreas
     */
    public String getChannelAreas() { return ChannelAreas; }

    /**
     * @param channelAreas the channelAreas to set
     */
    public void setChannelAreas(String channelAreas) { ChannelAreas = channelAreas; }

    /**
     * @return the channelEnAreas
     */
    public String getChannelEnAreas() { return ChannelEnAreas; }

    /**
     * @param channelEnAreas the channelEnAreas to set
     */
    public void setChannelEnAreas(String channelEnAreas) { ChannelEnAreas = channelEnAreas; }

    /**
     * @return the channelNative
     */
    public String getChannelNative() { return ChannelNative; }

    /**
     * @param channelNative the channelNative to set
     */
    public void setChannelNative(String channelNative) { ChannelNative = channelNative; }
    
    
}
