/*
 * Stand-in for the maker's IR air-conditioner library cn.com.broadlink.blirdaconlib.BLIrdaConLib
 * (the maker's native library can't be had). It reads an air-conditioner code file and computes
 * the IR code of a state.
 *
 * Code file (text, one "name=values" a line; '#' starts a comment):
 *   power=0,1          power states
 *   mode=0,1,2,3,4     modes
 *   speed=0,1,2,3      fan speeds
 *   direct=0,1         fan directions
 *   temp=16-30         lowest-highest temperature
 *
 * IR code: 0x26 (IR), repeat 0, the pulse count (2 bytes, low first), the pulses, then 0x0d 0x05.
 * The pulses are a lead-in (0x8c 0x46) then each bit, high bit first, of the bytes
 * [key, power, mode, temperature, speed, direction, hour, minute, carrier kHz, sum of these],
 * a 0 as 0x12 0x12 and a 1 as 0x12 0x36.
 */
package cn.com.broadlink.blirdaconlib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class BLIrdaConLib {

    /** What the code file at the path supports, or null when it can't be read. */
    public BLIrdaConProduct irda_con_get_info(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BLIrdaConProduct product = new BLIrdaConProduct();
        boolean any = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if ("temp".equals(name)) {
                    String[] range = value.split("-");
                    product.min_temperature = Integer.parseInt(range[0].trim());
                    product.max_temperature = Integer.parseInt(range[range.length - 1].trim());
                    any = true;
                    continue;
                }
                int[] list = parseList(value);
                if ("power".equals(name)) {
                    product.status = list;
                    product.status_count = list.length;
                } else if ("mode".equals(name)) {
                    product.mode = list;
                    product.mode_count = list.length;
                } else if ("speed".equals(name)) {
                    product.windspeed = list;
                    product.windspeed_count = list.length;
                } else if ("direct".equals(name)) {
                    product.windirect = list;
                    product.windirect_count = list.length;
                } else {
                    continue;
                }
                any = true;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
        return any ? product : null;
    }

    /**
     * The IR code of a state for the code file at the path: key is the button pressed (0 power),
     * freq the carrier in kHz. Null when the file can't be read.
     */
    public byte[] irda_low_data_output(String path, int key, int freq, BLIrdaConState state) {
        BLIrdaConProduct product = irda_con_get_info(path);
        if (product == null || state == null) {
            return null;
        }
        int[] fields = {key, state.status, state.mode, state.temperature, state.wind_speed,
                state.wind_direct, state.hour, state.minute, freq};
        int sum = 0;
        ByteArrayOutputStream pulses = new ByteArrayOutputStream();
        pulses.write(0x8c);
        pulses.write(0x46);
        for (int field : fields) {
            writeByte(pulses, field & 0xff);
            sum += field & 0xff;
        }
        writeByte(pulses, sum & 0xff);
        byte[] body = pulses.toByteArray();
        byte[] code = new byte[4 + body.length + 2];
        code[0] = 0x26;
        code[1] = 0;
        code[2] = (byte) (body.length & 0xff);
        code[3] = (byte) (body.length >> 8 & 0xff);
        System.arraycopy(body, 0, code, 4, body.length);
        code[code.length - 2] = 0x0d;
        code[code.length - 1] = 0x05;
        return code;
    }

    private static void writeByte(ByteArrayOutputStream out, int value) {
        for (int bit = 7; bit >= 0; bit--) {
            out.write(0x12);
            out.write((value >> bit & 1) == 1 ? 0x36 : 0x12);
        }
    }

    private static int[] parseList(String value) {
        if (value.length() == 0) {
            return new int[0];
        }
        String[] parts = value.split(",");
        int[] list = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            list[i] = Integer.parseInt(parts[i].trim());
        }
        return list;
    }
}
