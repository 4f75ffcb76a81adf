/*
 * Stand-in for the maker's RF switch library class
 * cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitchLearningCode: the codes of a new two-way wall
 * switch: the pairing frame it learns, each way's on/off codes and both ways' on/off codes.
 */
package cn.com.broadlink.broadlinkrfswitch;

public class BLRFTCSwitchLearningCode {

    public byte[] RFFrame;

    public int firstON;

    public int firstOFF;

    public int secondON;

    public int secondOFF;

    public int allON;

    public int allOFF;
}
