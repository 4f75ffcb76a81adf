/*
 * Stand-in for the maker's RF switch library class
 * cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitch1Code: the codes of a new one-way wall switch:
 * the pairing frame it learns, and its on/off codes.
 */
package cn.com.broadlink.broadlinkrfswitch;

public class BLRFTCSwitch1Code {

    public byte[] RFFrame;

    public int firstON;

    public int firstOFF;
}
