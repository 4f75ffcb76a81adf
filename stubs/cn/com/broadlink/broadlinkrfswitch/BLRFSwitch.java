/*
 * Stand-in for the maker's RF switch library cn.com.broadlink.broadlinkrfswitch.BLRFSwitch: makes
 * the codes of a new RF wall switch and the RF frames that send them.
 *
 * A code is 24 bits: a 20-bit address new for each switch, then 4 bits of the button (way 1 on 1,
 * off 2; way 2 on 3, off 4; way 3 on 5, off 6; all on 7, all off 8). The pairing frame sends the
 * switch's first code, which it learns.
 * A frame: 0xb2 (433 MHz, freq 0x01B1) or 0xd7 (315 MHz, freq 0x013B), the repeat count, the pulse
 * count (2 bytes, low first), the pulses, then 0x0d 0x05. Each bit, high first, is 0x0c 0x25 for 0
 * and 0x25 0x0c for 1, and a 0x0c 0x7a gap ends the code.
 */
package cn.com.broadlink.broadlinkrfswitch;

import java.security.SecureRandom;

public class BLRFSwitch {

    private static final SecureRandom sRandom = new SecureRandom();

    public BLRFTCSwitch1Code getBlrftcSwitch1Code(int freq, int repeat) {
        int address = newAddress();
        BLRFTCSwitch1Code code = new BLRFTCSwitch1Code();
        code.firstON = address | 1;
        code.firstOFF = address | 2;
        code.RFFrame = getBLRFTCSwtichControlBytes(code.firstON, freq, repeat);
        return code;
    }

    public BLRFTCSwitchLearningCode getBLRFTCSwtichLearningCode(int freq, int repeat) {
        int address = newAddress();
        BLRFTCSwitchLearningCode code = new BLRFTCSwitchLearningCode();
        code.firstON = address | 1;
        code.firstOFF = address | 2;
        code.secondON = address | 3;
        code.secondOFF = address | 4;
        code.allON = address | 7;
        code.allOFF = address | 8;
        code.RFFrame = getBLRFTCSwtichControlBytes(code.firstON, freq, repeat);
        return code;
    }

    public BLRFTCSwitch3Code getBlrftcSwitch3Code(int freq, int repeat) {
        int address = newAddress();
        BLRFTCSwitch3Code code = new BLRFTCSwitch3Code();
        code.firstON = address | 1;
        code.firstOFF = address | 2;
        code.secondON = address | 3;
        code.secondOFF = address | 4;
        code.threeON = address | 5;
        code.threeOFF = address | 6;
        code.allON = address | 7;
        code.allOFF = address | 8;
        code.RFFrame = getBLRFTCSwtichControlBytes(code.firstON, freq, repeat);
        return code;
    }

    /** The RF frame that sends one code at a frequency, repeated. */
    public byte[] getBLRFTCSwtichControlBytes(int code, int freq, int repeat) {
        int pulses = 24 * 2 + 2;
        byte[] frame = new byte[4 + pulses + 2];
        frame[0] = (byte) (freq == 0x013B ? 0xd7 : 0xb2);
        frame[1] = (byte) repeat;
        frame[2] = (byte) (pulses & 0xff);
        frame[3] = (byte) (pulses >> 8 & 0xff);
        int i = 4;
        for (int bit = 23; bit >= 0; bit--) {
            boolean one = (code >> bit & 1) == 1;
            frame[i++] = one ? (byte) 0x25 : (byte) 0x0c;
            frame[i++] = one ? (byte) 0x0c : (byte) 0x25;
        }
        frame[i++] = 0x0c;
        frame[i++] = 0x7a;
        frame[i++] = 0x0d;
        frame[i] = 0x05;
        return frame;
    }

    private static int newAddress() {
        return (sRandom.nextInt(0xfffff) + 1) << 4;
    }
}
