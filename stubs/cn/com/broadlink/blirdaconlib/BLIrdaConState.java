/*
 * Stand-in for the maker's IR air-conditioner library class
 * cn.com.broadlink.blirdaconlib.BLIrdaConState: one state of an air conditioner (power, mode,
 * temperature, fan speed and direction, clock), as set and read back by the app.
 */
package cn.com.broadlink.blirdaconlib;

public class BLIrdaConState {

    /** Power: 0 off, 1 on. */
    public int status;

    public int mode;

    public int temperature;

    public int wind_speed;

    public int wind_direct;

    public int hour;

    public int minute;
}
