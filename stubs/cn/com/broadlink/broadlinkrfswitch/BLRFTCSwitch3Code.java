/*
 * Stand-in for the maker's RF switch library class
 * cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitch3Code: the codes of a new three-way wall switch:
 * the pairing frame it learns, each way's on/off codes and all ways' on/off codes.
 */
package cn.com.broadlink.broadlinkrfswitch;

public class BLRFTCSwitch3Code {

    public byte[] RFFrame;

    public int firstON;

    public int firstOFF;

    public int secondON;

    public int secondOFF;

    public int threeON;

    public int threeOFF;

    public int allON;

    public int allOFF;
}
