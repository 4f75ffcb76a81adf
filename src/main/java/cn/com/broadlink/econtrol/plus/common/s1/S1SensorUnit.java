/*
 * Fetches S1 sensor descriptions from the cloud and caches them as JSON files. It parses sensor
 * barcodes and QR codes into request parameters and turns raw sensor values into display text.
 * getParamString encodes each request into one string that is both the request body and the key of
 * the running-download map, so an identical request is not started twice while one is pending.
 * getS1CloudSensorInfo reads the local file first, falls back to a download, then saves the first
 * returned sensor to that file. The other helpers look up names, indexes and state labels in lists
 * the caller passes in.
 */
package cn.com.broadlink.econtrol.plus.common.s1;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLAesHttpAccessor;
import cn.com.broadlink.econtrol.plus.http.DataParseUtils;
import cn.com.broadlink.econtrol.plus.http.data.S1BaseHeader;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSubSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1GetSensorInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.S1GetSensorParam;
import cn.com.broadlink.econtrol.plus.http.data.s1.S1ApiUrls;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class S1SensorUnit {

	private BLAesHttpAccessor mBlAesHttpAccessor;
	
	/**
	 * Running downloads by encoded parameter string; entries are added in onPreExecute and removed
	 * in onPostExecute, both on the main thread.
	 */
	private Map<String,DowloadSensorInfoTask> mTaskManager;
	
	private Context mContext;
	
	private Gson mGson;
	
	public S1SensorUnit(Context context) {
		mTaskManager = new HashMap<String, S1SensorUnit.DowloadSensorInfoTask>();
		mBlAesHttpAccessor = new BLAesHttpAccessor(context);
		mGson = new Gson();
		mContext  = context;
	}
	
	public void  downLoadSingleSensor(List<S1GetSensorParam> paramList,OnLoadListener onLoadListener) {
		String key = getParamString(paramList);
		// If an identical request is still running, this call is dropped and its listener is never
		// called.
		if (!mTaskManager.containsKey(key)) {
			DowloadSensorInfoTask task = new DowloadSensorInfoTask(key,onLoadListener);
			task.execute();
		} 
	}
	
	class DowloadSensorInfoTask extends AsyncTask<Void,Void,S1GetSensorInfoResult>{

		private String key;
		
		private OnLoadListener onLoadListener ;
		
		public DowloadSensorInfoTask(String key,OnLoadListener onLoadListener) {
			this.key = key;
			this.onLoadListener = onLoadListener;
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs synchronously inside execute(), so the task is registered before a
			// second identical call can check the map.
			mTaskManager.put(key,this);
		}
		
		@Override
		protected S1GetSensorInfoResult doInBackground(Void... params) {
			return downloadSensorInfo(key);
		}
		
		@Override
		protected void onPostExecute(S1GetSensorInfoResult result) {
			super.onPostExecute(result);
			mTaskManager.remove(key);
			// The listener is called even when the result is null, so it must handle null.
			onLoadListener.onLoad(result);
		}
	}
	
	/**
	 * Encodes the list with getParamString, then sends it the same way as the String overload.
	 */
	public S1GetSensorInfoResult downloadSensorInfo(List<S1GetSensorParam> paramList) {
		S1BaseHeader baseHeader  = new S1BaseHeader(mContext);
		S1GetSensorInfoResult  result = mBlAesHttpAccessor.execute(S1ApiUrls.S1_GET_SENSOR_INFO(),
				baseHeader, getParamString(paramList), S1GetSensorInfoResult.class);
		return result;
	}
	
	public S1GetSensorInfoResult downloadSensorInfo(String param) {
		S1BaseHeader baseHeader  = new S1BaseHeader(mContext);
		S1GetSensorInfoResult  result = mBlAesHttpAccessor.execute(S1ApiUrls.S1_GET_SENSOR_INFO(),
				baseHeader, param, S1GetSensorInfoResult.class);
		return result;
	}
	
	/**
	 * For each parameter, its non-null fields are written as name=value pairs joined by '&', and
	 * parameters are separated by '#'. For example, two parameters whose non-null fields are x=1
	 * and y=2 give "x=1&y=2#x=1&y=2".
	 */
	private String getParamString(List<S1GetSensorParam> list) {
		try {
			StringBuilder sb = new StringBuilder();
			for(S1GetSensorParam param : list){
				List<Field> fieldList = DataParseUtils.getFields(param.getClass(), Object.class);
				for(Field  field : fieldList){
					field.setAccessible(true);
					if (field.get(param)!=null){
						sb.append(field.getName());
						sb.append("=");
						sb.append(field.get(param));
						sb.append("&");
					}
				}
				// Drops the trailing '&' of this parameter; if a parameter had no non-null fields
				// it removes the previous separator instead.
				sb.deleteCharAt(sb.length() - 1);
				sb.append("#");
			}
			// With an empty list this delete throws, which is caught below and yields an empty
			// string.
			sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * The code is upper-cased and must be exactly 16 characters long and contain "BL". Characters
	 * 4–5 are read as a hex vendor id, 6–7 as a hex product id, and 8–15 go to hexto10 for the
	 * device id; characters 0–3 are not read. For example, in "BL000A1B0000002F" the vendor is
	 * 0x0A = 10 and the product is 0x1B = 27. Parse errors are logged and give null.
	 */
	public static S1GetSensorParam splitBarcodeInfo(String barcode) {
		barcode = barcode.toUpperCase();
		try {
			if (barcode.contains("BL") && barcode.length() == 16) {
				S1GetSensorParam param = new S1GetSensorParam();
				param.setVendorID(Integer.parseInt(
						barcode.substring(4, 6), 16));
				param.setProductID(Integer.parseInt(
						barcode.substring(6, 8), 16));
				param.setDeviceID(BLCommonUtils.hexto10(
						barcode.substring(8, 16)));
				return param;
			}
		} catch (Exception e) {
			BLLog.e("Broadlink Qr Error->",e.getMessage(),e);
		}
		return null;
	}
	
	/**
	 * Splits on '-' and keeps only the parts that parse, so invalid parts are skipped silently and
	 * the list may be empty.
	 */
	public static List<S1GetSensorParam> splitQrcodeInfo(String qr_code) {
		String qr_codes[] = qr_code.split("-");	
		List<S1GetSensorParam> paramList = new ArrayList<S1GetSensorParam>();
		for (int i = 0;i < qr_codes.length;i++) {
			S1GetSensorParam param =  splitBarcodeInfo(qr_codes[i]);
			if (param != null) {
				paramList.add(param);
			}
		}
		return paramList;
	}
	
	public void saveSensorInfoToLoaclFile(S1CloudSensorInfo cloudSensorInfo){
		// The ids are joined with '_', for example vendor 1, product 23, device 4 gives
		// file name "1_23_4". It must match the name built in getS1CloudSensorInfo.
		String path = BLStorageUtils.S1_PATH+ File.separator + cloudSensorInfo.getVendor_id() + "_" + cloudSensorInfo.getProduct_id() + "_" + cloudSensorInfo.getDevice_id();
		String json = JSON.toJSONString(cloudSensorInfo);
		BLFileUtils.saveStringToFile(json, path);
	}
	
	public void getS1CloudSensorInfo(S1SensorInfo value,OnLoadSensorInfoListener onLoadSensorInfoListener) {
		getS1CloudSensorInfo(value.getVendor_id(),value.getProduct_id(),value.getDevice_id(), onLoadSensorInfoListener);
	}
	
	public void getS1CloudSensorInfo(long vendorId,long productId,long deviceId,final OnLoadSensorInfoListener onLoadSensorInfoListener) {
			// Builds the same vendor_product_device file name that saveSensorInfoToLoaclFile
			// writes; the file holds JSON written by fastjson and is read back with Gson.
			String path = BLStorageUtils.S1_PATH+ File.separator + String.valueOf(vendorId)+"_"+productId+"_"+deviceId;
			String content = BLFileUtils.getStringByFile(path);
			// On a file hit the listener is called synchronously and no request is made; a missing
			// or empty file falls through to the download.
			if (!TextUtils.isEmpty(content)) {
				S1CloudSensorInfo cloudSensorInfo = mGson.fromJson(content, S1CloudSensorInfo.class);
				onLoadSensorInfoListener.onLoad(cloudSensorInfo);
				return;
			}
		
		List<S1GetSensorParam> paramList = new ArrayList<S1GetSensorParam>();
		S1GetSensorParam param = new S1GetSensorParam();
		param.setDeviceID(deviceId);
		param.setProductID(productId);
		param.setVendorID(vendorId);
		paramList.add(param);

		this.downLoadSingleSensor(paramList, new OnLoadListener() {

			@Override
			public void onLoad(S1GetSensorInfoResult result) {
				// Only code 200 with a non-null list is used. An empty list makes get(0) throw,
				// which is caught and logged. In every failure case the listener is not called.
				if (result != null && result.getCode() == 200
						&& result.getList() != null) {
					try {
						S1CloudSensorInfo s1CloudSensorInfo = result.getList().get(0);
						saveSensorInfoToLoaclFile(s1CloudSensorInfo);
						onLoadSensorInfoListener.onLoad(s1CloudSensorInfo);
					} catch (Exception e) {
						BLLog.e("download sensor err", e.getMessage(), e);
					}
				}
			}
		});
	}
	
	/**
	 * Uses sub-sensors whose master value parses to 1. For type "cont" it returns the state
	 * followed by the unit, e.g. state 25 and unit "%" give "25%". Otherwise it returns the name
	 * of the data entry whose value equals the state. A master with no match lets the loop try
	 * later masters. Non-numeric values throw, are caught, and give null.
	 */
	public String getMasterSensorState(List<S1CloudSubSensorInfo>data,int state) {
		try {
			for(S1CloudSubSensorInfo info :data) {
				if (Integer.parseInt(info.getMaster()) == 1) {
					if(info.getType().equals("cont")) {
						return state+info.getUnit();
					} else if (info.getData() != null) {
						for(S1CloudSubSensorInfo.DataInfo di : info.getData()) {
							if(Integer.parseInt(di.getValue()) == state) {
								return di.getName();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null; 
	}
	
	public String getSensorState(List<S1CloudSubSensorInfo>data,int state,int masterState,long page) {
		// four sub sensors per page
		int index = (int)(masterState-((page-1)*4));
		// The index is masterState minus four per earlier page; for example, masterState 6 on page
		// 2 gives 6 - 4 = 2, the third entry. An out-of-range index is caught and gives null.
		try {
			S1CloudSubSensorInfo info = data.get(index);
			if(info.getType().equals("cont")) {
				return state+info.getUnit();
			} else if (info.getData() != null) {
				for(S1CloudSubSensorInfo.DataInfo di : info.getData()) {
					if(Integer.parseInt(di.getValue()) == state) {
						return di.getName();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null; 
	}
	
	/**
	 * Matches on device id; the name bytes are decoded as UTF-8 and trimmed. It returns an empty
	 * string when no sensor matches or decoding fails.
	 */
	public String getSensroName(S1SensorInfo sensorInfo,ArrayList<S1SensorInfo> data) {
		for(S1SensorInfo sensor : data) {
			if (sensor.getDevice_id() == sensorInfo.getDevice_id()) {
				try {
					return new String(sensor.getName(),"utf-8").trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return "";
	}
	
	/**
	 * Matches on device id and returns 0 when no sensor matches.
	 */
	public long getSensorIndex(S1SensorInfo sensorInfo,ArrayList<S1SensorInfo> data) {
		for(S1SensorInfo sensor : data) {
			if (sensor.getDevice_id() == sensorInfo.getDevice_id()) {
				return sensor.getIndex();
			}
		}
		return 0;
	}
	
	public interface OnLoadListener {

		void onLoad(S1GetSensorInfoResult result);
	}
	
	public interface OnLoadSensorInfoListener {

		void onLoad(S1CloudSensorInfo s1CloudSensorInfo);
	}
}
