/*
 * Air-conditioner sleep curve persisted in the acSleepCurve table. A row holds six raw byte-array
 * node blobs, start and stop times kept as separate hour and minute ints, and three string ids:
 * device_id, temp_id and module_id. The database generates the row id on insert. ORMLite builds
 * loaded rows with the no-argument constructor, so that constructor's defaults are overwritten by
 * the stored column values.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.AcSleepCurveDao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "acSleepCurve", daoClass = AcSleepCurveDao.class)
public class AcSleepCurve implements Serializable {

    private static final long serialVersionUID = -8786042199509976504L;
    /**
     * Generated by the database on insert. It stays 0 on objects that have not been created yet.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField
    private String device_id;

    @DatabaseField
    private String temp_id;

    @DatabaseField
    private String module_id;

    /**
     * The six node blobs are stored as raw bytes through BYTE_ARRAY. This class never reads or
     * checks their contents, and any of them may be null.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] node0_data;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] node1_data;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] node2_data;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] node3_data;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] node4_data;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] node5_data;

    /**
     * Start and stop times are separate hour and minute values. Nothing here checks their ranges,
     * so a value such as 24 or 60 is stored as given.
     */
    @DatabaseField
    private int hourStart;

    @DatabaseField
    private int minStart;

    @DatabaseField
    private int hourStop;

    @DatabaseField
    private int minStop;

    /**
     * Sets the four time fields through their setters and the module id directly. device_id,
     * temp_id and all six node blobs stay null.
     */
    public AcSleepCurve(String moduleId, int hourStart, int minStart, int hourStop, int minStop) {
        setHourStart(hourStart);
        setMinStart(minStart);
        setHourStop(hourStop);
        setMinStop(minStop);
        this.module_id = moduleId;
    }

    /**
     * Defaults to a window from 23:00 to 07:00, which crosses midnight, and an empty module id.
     * ORMLite needs this constructor to build the rows it reads back.
     */
    public AcSleepCurve() {
        setHourStart(23);
        setMinStart(0);
        setHourStop(7);
        setMinStop(0);
        this.module_id = "";
    }

    /**
     * Returns the stored array itself, not a copy, so a caller who changes its bytes changes this
     * object.
     */
    public byte[] getNode5_data() {
        return node5_data;
    }

    /**
     * Keeps a reference to the caller's array, so later changes the caller makes to that array
     * show up here.
     */
    public void setNode5_data(byte[] node5_data) {
        this.node5_data = node5_data;
    }

    public String getTemp_id() {
        return temp_id;
    }

    public void setTemp_id(String temp_id) {
        this.temp_id = temp_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public byte[] getNode0_data() {
        return node0_data;
    }

    public void setNode0_data(byte[] node0_data) {
        this.node0_data = node0_data;
    }

    public byte[] getNode1_data() {
        return node1_data;
    }

    public void setNode1_data(byte[] node1_data) {
        this.node1_data = node1_data;
    }

    public byte[] getNode2_data() {
        return node2_data;
    }

    public void setNode2_data(byte[] node2_data) {
        this.node2_data = node2_data;
    }

    public byte[] getNode3_data() {
        return node3_data;
    }

    public void setNode3_data(byte[] node3_data) {
        this.node3_data = node3_data;
    }

    public byte[] getNode4_data() {
        return node4_data;
    }

    public void setNode4_data(byte[] node4_data) {
        this.node4_data = node4_data;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModule_id() {
        return module_id;
    }

    public void setModule_id(String module_id) {
        this.module_id = module_id;
    }

    public int getHourStart() {
        return hourStart;
    }

    public void setHourStart(int hourStart) {
        this.hourStart = hourStart;
    }

    public int getMinStart() {
        return minStart;
    }

    public void setMinStart(int minStart) {
        this.minStart = minStart;
    }

    public int getHourStop() {
        return hourStop;
    }

    public void setHourStop(int hourStop) {
        this.hourStop = hourStop;
    }

    public int getMinStop() {
        return minStop;
    }

    public void setMinStop(int minStop) {
        this.minStop = minStop;
    }
}
