/*
 * Builds the byte frames for camera rule commands (add, delete, count, fetch, serial number) and
 * parses the device's JSON replies. Each JSON request is sent after a "LEN:<n>\n" header;
 * setIFTTTData instead frames raw bytes after an "SLEN:" header. The Gson-based parsers decode the
 * reply bytes to a trimmed String and return null if mapping throws. Every method is static and
 * keeps no state, so calls can come in any order; the caller sends the frames and passes the
 * replies back in.
 */
package cn.com.broadlink.econtrol.plus.common.camera;

import cn.com.broadlink.econtrol.plus.fragment.CameraHomeFragment;
import cn.com.broadlink.econtrol.plus.http.data.CameraIFTTT;
import cn.com.broadlink.econtrol.plus.http.data.HttpBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.IFTTTCount;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraIFTTTDataTranser {

	/**
	 * Serializes one rule as an "addifttt" command. The trigger and status objects repeat the same
	 * mainclass, subclass and value, and status adds valid=1 and the device fields. A
	 * JSONException is only printed, so the keys put before it stay in the output and a frame is
	 * still returned.
	 */
	public static byte[] setIFTTTNormal(CameraIFTTT info) {
		JSONObject object = new JSONObject();
		try {
			object.put("command", "addifttt");
			object.put("mac", info.getMac());
			object.put("index", info.getIndex());
			// The name is the index as text, so index 3 gives "3".
			object.put("name", info.getIndex() + "");
			object.put("terminal_id", info.getTerminalId());
			object.put("aes_key", info.getAesKey());
			object.put("interval", info.getInterval());
			// Times are zero-padded as HH:MM:00, so hour 7 and minute 5 give "07:05:00".
			// getIftttItem splits them on ':' to read them back.
			object.put(
					"starttime",
					String.format("%02d", info.getStartHour()) + ":"
							+ String.format("%02d", info.getStartMin())
							+ ":00");
			object.put(
					"endtime",
					String.format("%02d", info.getEndHour()) + ":"
							+ String.format("%02d", info.getEndMin()) + ":00");
			// trigger
			JSONObject trigger = new JSONObject();
			trigger.put("mainclass", info.getMainClass());
			trigger.put("subclass", info.getSubClass());
			trigger.put("value", info.getValue());
			object.put("trigger", trigger);
			// status
			JSONObject status = new JSONObject();
			status.put("valid", 1);
			status.put("mainclass", info.getMainClass());
			status.put("subclass", info.getSubClass());
			status.put("value", info.getValue());
			status.put("dev_type", info.getDeviceType());
			status.put("cmd", info.getCmd());
			status.put("msg_type", info.getMsgType());
			object.put("status", status);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String json = object.toString();
		// LEN counts the JSON's bytes in the platform default charset, not its characters. The
		// header and body are encoded with that same charset.
		return ("LEN:" + json.getBytes().length + "\n" + json).getBytes();
	}

	/**
	 * Frames raw data as "SLEN:<n>\n", then one index byte, then the data, where n is the data
	 * length plus one. With 10 data bytes the header "SLEN:11\n" takes 8 bytes and the array is
	 * 8+5+10=23 bytes long. The index sits at 8, the data at 9..18, and the last four bytes stay
	 * zero. The cast wraps any index above 127 to a negative byte.
	 */
	public static byte[] setIFTTTData(CameraIFTTT info) {
		byte index = (byte) (info.getIndex());
		byte[] data = info.getData();
		String str = "SLEN:";
		byte[] bs = (str + (data.length + 1) + "\n").getBytes();
		byte[] result = new byte[bs.length + 5 + data.length];

		System.arraycopy(bs, 0, result, 0, bs.length);
		result[0 + bs.length] = index;
		System.arraycopy(data, 0, result, 1 + bs.length, data.length);
		return result;
	}

	public static HttpBaseResult getCode(byte[] buf) {
		// trim strips leading and trailing chars up to space, which includes NUL padding left in a
		// fixed-size receive buffer.
		String s = (new String(buf)).trim();
		Gson gson = new Gson();
		HttpBaseResult result = null;
		try {
			result = gson.fromJson(s, HttpBaseResult.class);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public static byte[] getIftttCount() {
		JsonObject object = new JsonObject();
		object.addProperty("command", "getifttt_count");
		return ("LEN:" + object.toString().length() + "\n" + object.toString())
				.getBytes();
	}

    public static byte[] getSerialNum() {
        JsonObject object = new JsonObject();
        object.addProperty("command", "get_serial_number");
        return ("LEN:" + object.toString().length() + "\n" + object.toString())
                .getBytes();
    }
	/**
	 * Produces exactly the same bytes as deleteIftttItem.
	 */
	public static byte[] deleteIfttt(int index) {
		JsonObject object = new JsonObject();
		object.addProperty("command", "delifttt");
		object.addProperty("index", index);
		return ("LEN:" + object.toString().length() + "\n" + object.toString())
				.getBytes();
	}
    public static CameraHomeFragment.SerialNumberInfo getSerialNum(byte[] buf) {
        String s = (new String(buf)).trim();
        Gson gson = new Gson();
        CameraHomeFragment.SerialNumberInfo result = null;
        try {
            result = gson.fromJson(s, CameraHomeFragment.SerialNumberInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

	public static IFTTTCount getIftttCountObj(byte[] buf) {
		String s = (new String(buf)).trim();
		Gson gson = new Gson();
		IFTTTCount result = null;
		try {
			result = gson.fromJson(s, IFTTTCount.class);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public static byte[] deleteIftttItem(int index) {
		JsonObject object = new JsonObject();
		object.addProperty("command", "delifttt");
		object.addProperty("index", index);
		return ("LEN:" + object.toString().length() + "\n" + object.toString())
				.getBytes();
	}

	public static byte[] getIftttItem(int index) {
		JsonObject object = new JsonObject();
		object.addProperty("command", "getifttt_item");
		object.addProperty("index", index);
		return ("LEN:" + object.toString().length() + "\n" + object.toString())
				.getBytes();
	}

	/**
	 * Unlike the other parsers this never returns null. On bad JSON or a missing key the error is
	 * printed, the fields read before it stay set and the rest keep their CameraIFTTT defaults. A
	 * time with no ':' or with non-numeric parts throws out of the method, since only
	 * JSONException is caught.
	 */
	public static CameraIFTTT getIftttItem(byte[] buf) {
		String s = (new String(buf)).trim();
		CameraIFTTT result = new CameraIFTTT();
		try {
			JSONObject json = new JSONObject(s);

			result.setMac(json.getString("mac"));
			result.setIndex(json.getInt("index"));
			result.setInterval(json.getInt("interval"));

			String[] startTime = json.getString("starttime").split(":");
			result.setStartHour(Integer.parseInt(startTime[0]));
			result.setStartMin(Integer.parseInt(startTime[1]));

			String[] endTime = json.getString("endtime").split(":");
			result.setEndHour(Integer.parseInt(endTime[0]));
			result.setEndMin(Integer.parseInt(endTime[1]));

			// Class, subclass, value and device type come from the status object, not from
			// trigger.
			JSONObject status = json.getJSONObject("status");
			result.setMainClass(status.getInt("mainclass"));
			result.setSubClass(status.getInt("subclass"));
			result.setDeviceType(status.getInt("dev_type"));
			result.setCmd(status.getString("cmd"));
			result.setValue(status.getInt("value"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

}
