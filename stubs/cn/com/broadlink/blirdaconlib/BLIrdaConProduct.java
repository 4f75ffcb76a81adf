/*
 * Stand-in for the maker's IR air-conditioner library class
 * cn.com.broadlink.blirdaconlib.BLIrdaConProduct: what one air-conditioner code file supports:
 * its power states, modes, fan speeds and directions (the first *_count entries of each array)
 * and its temperature range.
 */
package cn.com.broadlink.blirdaconlib;

public class BLIrdaConProduct {

    public int[] status = new int[0];

    public int status_count;

    public int[] mode = new int[0];

    public int mode_count;

    public int[] windspeed = new int[0];

    public int windspeed_count;

    public int[] windirect = new int[0];

    public int windirect_count;

    public int min_temperature;

    public int max_temperature;
}
