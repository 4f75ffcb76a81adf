/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * One rule of the air sensor: when reading eairSensorType (0 temperature, 1 humidity, 2 light,
 * 3 air, 4 noise) rises above (eairTrigger 0) or falls below (1) eairSensorValueInteger, within
 * the time window if timeEnable is 1, the air sensor sends data to the device of that mac,
 * terminal id (id), type and key. itemName names the command.
 */
public class A1IFTTT implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A time of the rule's window on the device's clock, and the weekdays (Sunday first). */
    public static class EairTimeInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public int year;

        public int month;

        public int day;

        public int hour;

        public int minute;

        public int[] weeks = new int[7];
    }

    public int index;

    public int eairSensorType = -1;

    public int eairTrigger;

    public int eairSensorValueInteger;

    public int timeEnable;

    public EairTimeInfo mStartEairTimeInfo = new EairTimeInfo();

    public EairTimeInfo mEndEairTimeInfo = new EairTimeInfo();

    public int devType;

    public String mac;

    public int id;

    public byte[] publicKey;

    public byte[] data;

    public byte[] itemName = new byte[0];
}
