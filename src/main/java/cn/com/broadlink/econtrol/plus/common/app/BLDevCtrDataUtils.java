/*
 * Builds device control requests as BLStdControlParam objects and reads property values back out
 * of BLStdData responses. Each builder sets the act to "get" or "set", appends property names to
 * params and, where a value is sent, appends one list of Value entries to vals. The parsers rely
 * on params index n pairing with vals index n. They scan params for a fixed key, read the vals
 * list at that index and often split pipe-, at- and dash-separated strings into task, power or
 * standby objects. Several setters and parsers share one string layout, so a change to a format
 * must be made on both sides. The methods are static and keep no state of their own.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.econtrol.plus.data.BLDevInterfacer;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPCycleTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPwrInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPRandTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLStandbyInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.data.controller.BLStdData.Value;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装常用的设备交互命令
 */
public class BLDevCtrDataUtils extends BLDevInterfacer {
	//================================================================================================
	//================================================================================================
	//=其他==========================================================================================
	
	/**
	 * 构建获取设备一系列状态信息的Data
	 * @param itfs 属性名称集合
	 */
	public static BLStdControlParam getDevStatus(List<String> itfs){
		// A null list gives a bare "get" with empty params, the same request as the no-argument
		// overload. Otherwise every name is appended in list order, and no vals are added.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("get");
		if (itfs != null) {
			stdData.getParams().addAll(itfs);
		}		
		return stdData; 
	}

	/**
	 * 获取设备端所有属性状态，封装为Data{params:[], vals:[]}
	 */
    public static BLStdControlParam getDevStatus() {
        // Only the act is set and params stay empty; per the Javadoc, this form asks for every
        // property.
        BLStdControlParam stdData = new BLStdControlParam();
        stdData.setAct("get");
        return stdData;
    }

    /**
     * 构建获取设备某一属性状态的Data
     * @param itf 属性名称
     */
    public static BLStdControlParam getDevStatus(String itf) {
        // Adds one name and no value list, so vals stays empty while params has one entry.
        BLStdControlParam stdData = new BLStdControlParam();
        stdData.setAct("get");
        stdData.getParams().add(itf);
        return stdData;
    }


	/**
	 * 构建获取设备某一属性状态的data
	 * @param itf 属性名称
	 * @param val 属性值
	 */
	public static BLStdControlParam getDevStatus(String itf, Object val) {
		// Unlike the other get builders, this one carries a value, wrapped in a one-element list
		// so that vals index 0 lines up with params index 0. For example, ("x", 5) gives params
		// ["x"] and vals [[5]].
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("get");
		stdData.getParams().add(itf);		
		Value  value = new Value<>();
		value.setVal(val);
		ArrayList<Value> items = new ArrayList<Value>();
		items.add(value);
		stdData.getVals().add(items);
		return stdData;
	}

    /**
     * 构建设置设备端单一属性的Data
     * @param itf 属性名称
     */
    public static BLStdControlParam setDevStatus(String itf) {
        // Adds a name with no value list, so for this request vals is shorter than params.
        BLStdControlParam stdData = new BLStdControlParam();
        stdData.setAct("set");
        stdData.getParams().add(itf);
        return stdData;
    }

	/**
	 * 构建设置设备端某一属性状态的Data
	 * @param data 控制属性信息
	 */
	public static BLStdControlParam setDevStatus(BLStdData data) {
		// Copies names and value lists in order from data, which must be non-null. The pairing of
		// params and vals stays intact only if it already held in data.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");

		stdData.getParams().addAll(data.getParams());
		stdData.getVals().addAll(data.getVals());		
		return stdData;
	}
	
	/**
	 * 构建设置设备端某一属性状态的Data, from one command of a custom scene
	 * @param data 场景命令的属性信息
	 */
	public static BLStdControlParam setDevStatus(BLCustomSceneCmdParam data) {
		// Same copy as the BLStdData overload, but the source is a custom scene command; data must
		// be non-null.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		stdData.getParams().addAll(data.getParams());
		stdData.getVals().addAll(data.getVals());
		return stdData;
	}

	/**
	 * 构建设置设备端某一属性状态的Data
	 * @param itf 属性名称
	 * @param val 属性值
	 */
	public static BLStdControlParam setDevStatus(String itf, Object val) {
		// Wraps the value in a one-element list matching the single name. For example, ("pwr", 1)
		// builds the same request as pwrSet(1).
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		stdData.getParams().add(itf);

		Value value = new Value<>();
		value.setVal(val);
		ArrayList<Value> items = new ArrayList<Value>();
		items.add(value);
		stdData.getVals().add(items);
		return stdData;
	}
	//=其他结束======================================================================================
	//================================================================================================
	//================================================================================================
	
	
	//================================================================================================
	//================================================================================================
	//=数据提取======================================================================================
	/**
	 * 从BLStdData中提取特定属性的值
	 * @param data 标准传输数据
	 * @param itf 属性名称
	 */
	public static Object checkOutItfValue(BLStdData data, String itf){
		// Linear scan that returns the first value of the first matching param whose list is
		// non-empty. A match with a null or empty list is skipped and the scan goes on to later
		// duplicates. The result is null when data is null, the key is absent or itf is null.
		Object val = null;
		if (data != null) {
			for(int n = 0; n < data.getParams().size(); n++){
				String param = data.getParams().get(n);
				if (param.equals(itf)) {
					ArrayList<Value> values = data.getVals().get(n);
					if (values != null && !values.isEmpty()) {
						val = values.get(0).getVal();
						break;
					}
				}
			}
		}
		return val;
	}
	
	/**
	 * 解析设备当前开关状态
	 * @param data 响应数据
	 * @return 当前开关状态：0 关，其他为开
	 */
	public static int pwrParse(BLStdData data) {
		// Missing data or a missing "pwr" entry yields 0, which the Javadoc reads as off. The cast
		// requires the stored value to be an Integer; any other type throws ClassCastException.
		int pwr = 0;
		if (data != null) {
			Object obj = checkOutItfValue(data, "pwr");
			if (obj != null) {
				pwr = (Integer) obj;
			}
		}
		return pwr;
	}
	
	/**
	 * 解析当前功率
	 * @param data 响应数据
	 */
	public static int curPwrParse(BLStdData data){
		// Same lookup as pwrParse but for "crtpower": absent gives 0, and a non-Integer value
		// throws on the cast.
		int curPwr = 0;
		if (data != null) {
			Object obj = checkOutItfValue(data, "crtpower");
			if (obj != null) {
				curPwr = (Integer) obj;
			}
		}
		return curPwr;		
	}
	
	/**
	 * 解析一天功率, 288个点 5分钟一次
	 * @param data 查询响应数据
	 * @return int[]
	 */
	public static int[] dayPwrParse(BLStdData data){
		// The array always has 288 slots (288 × 5 minutes = 24 hours), and slots not filled by the
		// response stay 0. Values are copied from slot 0 onward, and each "daypower" param found
		// overwrites from slot 0 again.
		int[] dayPwr = new int[288];
		
		if (data != null) {
			for(int n = 0; n < data.getParams().size(); n++){
				String param = data.getParams().get(n);
				if (param.equals("daypower")) {
					List<Value> values = data.getVals().get(n);
					if (values != null) {
						for(int m = 0; m < values.size(); m++){
							dayPwr[m] = (Integer) values.get(m).getVal();
						}
					}
				}
				
			}		
		}		
		return dayPwr;
	}	
	//=系统参数======================================================================================
	public static BLStdControlParam pwrSet(int pwrVal){
		// Builds a set request for "pwr" with the int as its single value; it is equivalent to
		// setDevStatus("pwr", pwrVal).
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");		
		stdData.getParams().add("pwr");
		Value value = new Value();
		value.setVal(pwrVal);
		ArrayList<Value> items = new ArrayList<Value>();
		items.add(value);
		stdData.getVals().add(items);
		return stdData;
	}

	/***********************************************************************************************
	 * Timer Task Command
	 **********************************************************************************************/

	/***
	 * Timer task setting interface.
	 */
	public static BLStdControlParam timerTaskSet(List<BLSPTimerTaskInfo> timers) {
	    // Each timer becomes one string "+0800@ontime|onflag@offtime|offflag", where a flag is 1
	    // if enabled and 0 otherwise. For example, on "08:00" enabled and off "18:00" disabled
	    // gives "+0800@08:00|1@18:00|0". All strings go into one value list under "tmrtsk". An
	    // empty list sends an empty value list; timers must be non-null.
	    BLStdControlParam stdData = new BLStdControlParam();
	    stdData.setAct("set");
	
	    stdData.getParams().add("tmrtsk");
	
	    ArrayList<Value> valList = new ArrayList<Value>();
	    for (int i = 0; i < timers.size(); i++) {
	        BLSPTimerTaskInfo task = timers.get(i);
	        Value val = new Value();
	        val.setVal(String.format("%s@%s|%d@%s|%d",
	                "+0800",
	                task.getOntime(),
	                (task.isOnenable()) ? 1 : 0,
	                task.getOfftime(),
	                (task.isOffenable()) ? 1 : 0));
	        valList.add(val);
	    }
	    stdData.getVals().add(valList);
	    return stdData;
	}
	
	/**
	 * Reverses timerTaskSet. Splitting "+0800@08:00|1@18:00|0" on "@" gives three parts: the
	 * prefix, which is ignored, then "08:00|1" and "18:00|0", each split on "|" into a time and a
	 * flag. Entries that do not split into exactly three parts are skipped silently. A flag that
	 * is not an integer throws NumberFormatException.
	 */
	public static List<BLSPTimerTaskInfo> timerTaskParse(BLStdData data) {
	    List<BLSPTimerTaskInfo> timers = new ArrayList<BLSPTimerTaskInfo>();
	    if (data != null) {
	        for (int n = 0; n < data.getParams().size(); n++) {
	            String param = data.getParams().get(n);
	            if (param.equals("tmrtsk")) {
	                List<Value> valList = data.getVals().get(n);
	                if (valList != null) {
	                    for (Value val : valList) {
	                        String tmp[] = ((String) val.getVal()).split("@");
	                        if (tmp.length == 3) {
	                            String onTime[] = tmp[1].split("\\|");
	                            String offTime[] = tmp[2].split("\\|");
	                            BLSPTimerTaskInfo task = new BLSPTimerTaskInfo();
	                            task.setOntime(onTime[0]);
	                            task.setOnenable(Integer.parseInt(onTime[1]) == 1);
	                            task.setOfftime(offTime[0]);
	                            task.setOffenable(Integer.parseInt(offTime[1]) == 1);
	                            timers.add(task);
	                        }
	
	                    }
	                }
	            }
	        }
	    }
	    return timers;
	}
	
	
	/***
     * ntlight setting interface.
     */
    public static BLStdControlParam ntLightPeriodTaskSet(BLSPPeriodTaskInfo period) {
        // Writes one night-light period under "ntlightper" in the same layout as periodTaskSet:
        // "enable|+0800-ontime@offtime|repeat|start|done". For example, enabled, "19:00" to
        // "23:00", repeat [1,2], not started and not done gives "1|+0800-19:00@23:00|12|0|0". A
        // null period sends an empty value list.
        BLStdControlParam stdData = new BLStdControlParam();
        stdData.setAct("set");

        stdData.getParams().add("ntlightper");

        ArrayList<Value> valList = new ArrayList<Value>();
        if (period != null) {
            Value val = new Value();
            StringBuffer strRepeat = new StringBuffer();
            // An empty repeat list is written as the literal text "null", which the parsers test
            // for to leave repeat empty. Otherwise each entry is appended with no separator, and
            // the parsers read it back one character per entry.
            if (period.getRepeat().isEmpty()) {
                strRepeat.append("null");
            } else {
                for (int i = 0; i < period.getRepeat().size(); i++) {
                    strRepeat.append(period.getRepeat().get(i) + "");
                }
            }

            val.setVal(String.format("%d|%s-%s@%s|%s|%d|%d",
                    (period.isEnable()) ? 1 : 0,
                    "+0800",
                    period.getOntime(),
                    period.getOfftime(),
                    strRepeat.toString(),
                    (period.isStart()) ? 1 : 0,
                    (period.isDone()) ? 1 : 0));
            valList.add(val);
        }
        stdData.getVals().add(valList);
        return stdData;
    }

	
	/***********************************************************************************************
	 * Period Task Command
	 **********************************************************************************************/

	/***
	 * Schedule task setting interface.
	 */
	public static BLStdControlParam periodTaskSet(List<BLSPPeriodTaskInfo> peridos){
		// Applies the ntLightPeriodTaskSet layout to every period and puts all strings into one
		// value list under "pertsk". The list must be non-null, and each period's repeat list must
		// be non-null.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		
		stdData.getParams().add("pertsk");
		
	    ArrayList<Value> valList = new ArrayList<Value>();
	    for(int i = 0; i < peridos.size(); i++){
	    	BLSPPeriodTaskInfo period = peridos.get(i);
	    	Value val = new Value();
	    	StringBuffer strRepeat = new StringBuffer();
	    	if (period.getRepeat().isEmpty()) {
	    		strRepeat.append("null");
			}else {
				for(int j = 0; j < period.getRepeat().size(); j++){
					strRepeat.append(period.getRepeat().get(j) + "");
				}
			}

	    	val.setVal(String.format("%d|%s-%s@%s|%s|%d|%d",
	    			(period.isEnable())? 1 : 0,
	    			"+0800",
	    			period.getOntime(),
	    			period.getOfftime(),
	    			strRepeat.toString(),
	    			(period.isStart()) ? 1 : 0,
	    			(period.isDone()) ? 1 : 0));
	    	valList.add(val);
	    }
	    stdData.getVals().add(valList);
		return stdData;
	}

	
	/**
	 * Each value must split on "|" into exactly five fields, or it is skipped. Tracing
	 * "1|+0800-19:00@23:00|12|0|0": tmp[1] is split on "@" into "+0800-19:00" and the off time
	 * "23:00", and the first piece is split on "-" to take "19:00" as the on time.
	 */
	public static List<BLSPPeriodTaskInfo> periodTaskParse(BLStdData data){
	    List<BLSPPeriodTaskInfo> peridoes = new ArrayList<BLSPPeriodTaskInfo>();
	    if (data != null) {
	        for (int n = 0; n < data.getParams().size(); n++) {
	            String param = data.getParams().get(n);
	            if (param.equals("pertsk")) {
	                List<Value> valList = data.getVals().get(n);
	                if (valList != null) {
	                    for (Value val : valList) {
	                        String tmp[] = ((String) val.getVal()).split("\\|");
	                        if (tmp.length == 5) {
	                            String strTime[] = tmp[1].split("@");
	                            BLSPPeriodTaskInfo period = new BLSPPeriodTaskInfo();
	                            period.setEnable(Integer.parseInt(tmp[0]) == 1);
	                            period.setOfftime(strTime[1]);
	                            // The on time is taken as the second piece after "-". The part
	                            // before the dash, the fixed prefix written by the setter, is
	                            // discarded.
	                            String tmep[] = strTime[0].split("-");
	                            period.setOntime(tmep[1]);
	                            period.setStart(Integer.parseInt(tmp[3]) == 1);
	                            period.setDone(Integer.parseInt(tmp[4]) == 1);
	
	                            // Each character of the repeat field is parsed as one integer, so
	                            // "12" yields [1, 2], while "null" leaves repeat empty.
	                            if (!tmp[2].equals("null")) {
	                                for (int i = 0; i < tmp[2].length(); i++) {
	                                    period.getRepeat().add(
	                                            Integer.parseInt(tmp[2].substring(i, i + 1)));
	                                }
	                            }
	                            peridoes.add(period);
	                        }
	                    }
	                }
	            }
	        }
	    }
	    return peridoes;
	}
	
	/***********************************************************************************************
	 * Cycle Task Command
	 **********************************************************************************************/
	

	/***
	 * Cycle task setting interface
	 */
	public static BLStdControlParam cycleTaskSet(BLSPCycleTaskInfo cycle){
		// Cycle layout is "enable|+0800-start@end|onsec|offsec|repeat", with repeat last, unlike
		// the period layout. For example, enabled, "08:00" to "20:00", on 60 and off 30 seconds,
		// and no repeat gives "1|+0800-08:00@20:00|60|30|null". A null cycle sends an empty value
		// list.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		
		stdData.getParams().add("cyctsk");
		
	    ArrayList<Value> valList = new ArrayList<Value>();
    	if (cycle != null) {
    		Value val = new Value();
        	StringBuffer strRepeat = new StringBuffer();
        	if (cycle.getRepeat().isEmpty()) {
        		strRepeat.append("null");
			}else {
				for(int i = 0; i < cycle.getRepeat().size(); i++){
					strRepeat.append(cycle.getRepeat().get(i) + "");
				}
			}
        	
        	val.setVal(String.format("%d|%s-%s@%s|%d|%d|%s",
	    			(cycle.isEnable()) ? 1 : 0,
	    			"+0800",
	    			cycle.getStarttime(),
	    			cycle.getEndtime(),
	    			cycle.getOnsec(),
	    			cycle.getOffsec(),
	    			strRepeat.toString()));
		    valList.add(val);
    	}
		
	    stdData.getVals().add(valList);
		return stdData;
	}
	
	
	/**
	 * Accepts only a "cyctsk" list holding exactly one value that splits into five fields. It
	 * returns the first match, and null when data is null or nothing qualifies. Fields 2 and 3 are
	 * parsed as the on and off seconds, and field 4 supplies the repeat digits.
	 */
	public static BLSPCycleTaskInfo cycleTaskParse(BLStdData data) {
	    if (data != null) {
	        for (int n = 0; n < data.getParams().size(); n++) {
	            String param = data.getParams().get(n);
	            if (param.equals("cyctsk")) {
	                List<Value> valList = data.getVals().get(n);
	                if (valList != null && valList.size() == 1) {
	                    Value val = valList.get(0);
	                    String tmp[] = ((String) val.getVal()).split("\\|");
	                    if (tmp.length == 5) {
	                        String[] strTime = tmp[1].split("@");
	
	                        BLSPCycleTaskInfo cycle = new BLSPCycleTaskInfo();
	                        cycle.setEnable(Integer.parseInt(tmp[0]) == 1);
	                        cycle.setEndtime(strTime[1]);
	                        String tmep[] = strTime[0].split("-");
	                        cycle.setStarttime(tmep[1]);
	                        cycle.setOnsec(Integer.parseInt(tmp[2]));
	                        cycle.setOffsec(Integer.parseInt(tmp[3]));
	
	                        if (!tmp[4].equals("null")) {
	                            for (int i = 0; i < tmp[4].length(); i++) {
	                                cycle.getRepeat()
	                                        .add(Integer
	                                                .parseInt(tmp[4].substring(i, i + 1)));
	                            }
	                        }
	                        return cycle;
	                    }
	                }
	            }
	        }
	    }
	    return null;
	}
	
	/***********************************************************************************************
	 * Random Task Command
	 **********************************************************************************************/

	/***
	 * Random task setting interface
	 */
	public static BLStdControlParam randTaskSet(BLSPRandTaskInfo cycle){
		// Random-task layout has three fields, "enable|+0800-start@end|repeat". For example,
		// enabled, "18:00" to "22:00", repeat [6,7] gives "1|+0800-18:00@22:00|67". The parameter
		// is named cycle but holds a BLSPRandTaskInfo, and null sends an empty value list.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		
		stdData.getParams().add("randtsk");
		
	    ArrayList<Value> valList = new ArrayList<Value>();
    	if (cycle != null) {
    		Value val = new Value();
        	StringBuffer strRepeat = new StringBuffer();
        	if (cycle.getRepeat().isEmpty()) {
        		strRepeat.append("null");
			}else {
				for(int i = 0; i < cycle.getRepeat().size(); i++){
					strRepeat.append(cycle.getRepeat().get(i) + "");
				}
			}
        	
        	val.setVal(String.format("%d|%s-%s@%s|%s",
	    			(cycle.isEnable()) ? 1 : 0,
	    			"+0800",
	    			cycle.getStarttime(),
	    			cycle.getEndtime(),
	    			strRepeat.toString()));
		    valList.add(val);
    	}
		
	    stdData.getVals().add(valList);
		return stdData;
	}
	
	/**
	 * Mirrors randTaskSet. It needs a "randtsk" list with exactly one value that splits into three
	 * fields, takes the start time after "-" and the end time after "@", and returns null
	 * otherwise.
	 */
	public static BLSPRandTaskInfo randTaskParse(BLStdData data) {
	    if (data != null) {
	        for (int n = 0; n < data.getParams().size(); n++) {
	            String param = data.getParams().get(n);
	            if (param.equals("randtsk")) {
	                List<Value> valList = data.getVals().get(n);
	                if (valList != null && valList.size() == 1) {
	                    Value val = valList.get(0);
	                    String tmp[] = ((String) val.getVal()).split("\\|");
	                    if (tmp.length == 3) {
	                        String[] strTime = tmp[1].split("@");
	
	                        BLSPRandTaskInfo randTask = new BLSPRandTaskInfo();
	                        randTask.setEnable(Integer.parseInt(tmp[0]) == 1);
	                        randTask.setEndtime(strTime[1]);
	                        String tmep[] = strTime[0].split("-");
	                        randTask.setStarttime(tmep[1]);
	
	                        if (!tmp[2].equals("null")) {
	                            for (int i = 0; i < tmp[2].length(); i++) {
	                                randTask.getRepeat().add(
	                                        Integer.parseInt(tmp[2].substring(i, i + 1)));
	                            }
	                        }
	                        return randTask;
	                    }
	                }
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * 设备时间解析器
	 */
	public static String devTimeParse(BLStdData data)
	{
		// Unlike most parsers here, there is no null check, so data must be non-null. It returns
		// the value whose getIdx() is 1 rather than the first value, and null if no "devtime"
		// entry has such a value.
		for(int n = 0; n < data.getParams().size(); n++)
		{
			String param = data.getParams().get(n);
			if (param.equals("devtime"))
			{
				List<Value> valList = data.getVals().get(n);
				if (valList != null)
				{
					for(Value val : valList)
					{
						if (val.getIdx() == 1)
						{
							return (String) val.getVal();
						}
					}
				}
			}
		}
		return null;
	}
	//=系统参数结束==================================================================================
	//================================================================================================
	//================================================================================================
	
	
	//================================================================================================
	//================================================================================================
	//=功耗统计======================================================================================
	//==获取========================================================================
	
	
	public static BLStdControlParam getDevWeekPwr(int year){
        // A get request that carries an argument: "wkpower" with the year as its single int value.
        // devPwrListParse with the same key reads the reply.
        BLStdControlParam stdData = new BLStdControlParam();
        stdData.setAct("get");
        stdData.getParams().add("wkpower");
        ArrayList<Value> valList = new ArrayList<Value>();
        Value val = new Value();
		val.setVal(year);
        valList.add(val);
        stdData.getVals().add(valList);
        return stdData;
    }
	
    /**
     * Year and month are joined as text with a pipe, so arguments 1 and 2 give the string value
     * "1|2" under "monpower".
     */
    public static BLStdControlParam getDevMonthPwr(int year, int month){
        BLStdControlParam stdData = new BLStdControlParam();
        stdData.setAct("get");
        stdData.getParams().add("monpower");
        ArrayList<Value> valList = new ArrayList<Value>();
        Value val = new Value();
		val.setVal(year+"|"+month);
        valList.add(val);
        stdData.getVals().add(valList);
        return stdData;
    }

	/**
	 * Sends the int argument month as the single value of a "yrpower" get.
	 */
	public static BLStdControlParam getDevYearPwr(int month){
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("get");
		stdData.getParams().add("yrpower");
		ArrayList<Value> valList = new ArrayList<Value>();
		Value val = new Value();
		val.setVal(month);
		valList.add(val);
		stdData.getVals().add(valList);
		return stdData;
	}
    
	/**
	 * Shared parser for any power-statistics key passed in. Each value must split into exactly
	 * four pipe fields, read in order as peak, low and standby power and on time; other entries
	 * are skipped.
	 */
	public static List<BLSPPwrInfo> devPwrListParse(BLStdData data, String key){
		List<BLSPPwrInfo> pwrInfos = new ArrayList<BLSPPwrInfo>();
		if (data != null) {
			for(int n = 0; n < data.getParams().size(); n++){
				String param = data.getParams().get(n);
				if (param.equals(key)) {
					List<Value> valList = data.getVals().get(n);
					if (valList != null) {
						for(Value val : valList){
							String tmp[] = ((String)val.getVal()).split("\\|");
							if (tmp.length == 4) {
								BLSPPwrInfo pwrInfo = new BLSPPwrInfo();
								
								// Parse errors are swallowed and the entry is still added, holding
								// only the fields set before the failure. For example, "10|x|3|4"
								// sets peak 10 and leaves the other three at the BLSPPwrInfo
								// defaults.
								try {								
									pwrInfo.setPeakPwr(Integer.parseInt(tmp[0]));
									pwrInfo.setLowPwr(Integer.parseInt(tmp[1]));
									pwrInfo.setStandbyPwr(Integer.parseInt(tmp[2]));
									pwrInfo.setOnTime(Integer.parseInt(tmp[3]));	

								} catch (Exception e) { }
								pwrInfos.add(pwrInfo);
							}
						}
					}
				}
			}
		}
		return pwrInfos;
	}
	
	//==设置========================================================================
	
	/**
	 * 解析待机功率
	 * @param data 响应数据
	 */
	public static BLStandbyInfo standbyPwrPaser(BLStdData data){
		
		// data must be non-null, since there is no guard. The first "standbypower" entry with a
		// non-empty list wins, and its first value is read as "flag|power". A value with fewer
		// than two fields or non-numeric parts throws. The result is null when no such entry
		// exists.
		BLStandbyInfo standbyInfo = null;
		for(int n = 0; n < data.getParams().size(); n++){
			String param = data.getParams().get(n);
			if (param.equals("standbypower")) {
				List<Value> valList = data.getVals().get(n);
				if (valList != null && !valList.isEmpty()) {
					String tmp[] = ((String)valList.get(0).getVal()).split("\\|");
					standbyInfo = new BLStandbyInfo();
					standbyInfo.setEnbale((Integer.parseInt(tmp[0]) == 1));
					standbyInfo.setStandbyPwr(Integer.parseInt(tmp[1]));		
					break;
				}
			}
		}
    	
    	return standbyInfo;
    }
	
	
	/**
	 * Writes the layout standbyPwrPaser reads: enabled with power 5 gives "1|5". data must be
	 * non-null.
	 */
	public static BLStdControlParam setDevStandbyPwr(BLStandbyInfo data){
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		
		stdData.getParams().add("standbypower");
		
		ArrayList<Value> valList = new ArrayList<Value>();
		Value val = new Value();
		val.setVal((data.isEnbale()?1:0) + "|" + data.getStandbyPwr());
			 
	    valList.add(val);
	    stdData.getVals().add(valList);
		return stdData;
	}
    
    /**
     * 设置峰谷时间
     * @param startTime 起始时间
     * @param endTime 结束时间
     */
	public static BLStdControlParam setPeakTime(String startTime, String endTime){
		// Both strings are joined verbatim with a pipe under "peaktime"; by string concatenation,
		// a null argument appears as the text "null".
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		
		stdData.getParams().add("peaktime");
		
		ArrayList<Value> valList = new ArrayList<Value>();
		Value val = new Value();
		val.setVal(startTime + "|" +endTime);
			 
	    valList.add(val);
	    stdData.getVals().add(valList);
		return stdData;
	}
	
	
	/***********************************************************************************************
	 * NtLight Command
	 **********************************************************************************************/

	/***
	 * ntlight setting interface.
	 */
	public static BLStdControlParam ntLightPwrSet(int value){
		// Sets "ntlight" to the given int as its single value; ntLightPwrParse reads it back.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		
		stdData.getParams().add("ntlight");
		
		Value val = new Value();
		val.setVal(value);

	    ArrayList<Value> valList = new ArrayList<Value>();
	    valList.add(val);

	    stdData.getVals().add(valList);
		return stdData;
	}

	
	/**
	 * The loop returns on its first iteration, so the first value of the first non-empty "ntlight"
	 * list is the result. An empty list lets the scan continue to later params. 0 is returned when
	 * nothing is found, and a non-Integer value throws on the cast.
	 */
	public static int ntLightPwrParse(BLStdData data) {
	    int pwr = 0;
	    if (data != null) {
	        for (int n = 0; n < data.getParams().size(); n++) {
	            String param = data.getParams().get(n);
	            if (param.equals("ntlight")) {
	                List<Value> valList = data.getVals().get(n);
	                if (valList != null) {
	                    for (Value val : valList) {
	                        return (Integer) val.getVal();
	                    }
	                }
	            }
	        }
	    }
	    return pwr;
	}
	
	
	/**
	 * Reads the layout written by ntLightPeriodTaskSet, using the same five-field split as
	 * periodTaskParse. It returns the first well-formed entry, or null if there is none.
	 */
	public static BLSPPeriodTaskInfo ntLightPeriodParse(BLStdData data){
		BLSPPeriodTaskInfo period = null;
		if (data != null) {
			for(int n = 0; n < data.getParams().size(); n++){
				String param = data.getParams().get(n);
				if (param.equals("ntlightper")) {
					List<Value> valList = data.getVals().get(n);
					if (valList != null) {
						for(Value val : valList){
							String tmp[] = ((String)val.getVal()).split("\\|");
							if (tmp.length == 5) {
								String strTime[] = tmp[1].split("@");
								period = new BLSPPeriodTaskInfo();
								period.setEnable(Integer.parseInt(tmp[0]) == 1);
								period.setOfftime(strTime[1]);
								String tmep[] = strTime[0].split("-");
								period.setOntime(tmep[1]);
								period.setStart(Integer.parseInt(tmp[3])==1);
								period.setDone(Integer.parseInt(tmp[4])==1);
								
								if (!tmp[2].equals("null")) {
									for(int i = 0; i < tmp[2].length(); i++){
										period.getRepeat().add(Integer.parseInt(tmp[2].substring(i, i+1)));
									}
								}
								return period;
							}
						}
					}
				}
			}
		}
		return period;
	}
	/***********************************************************************************************
	 * Rm Command
	 **********************************************************************************************/

	/***
	 * irda.
	 */
	public static String rmIrdaParse(BLStdData data) {
	    // Returns the first value of the first non-empty "irda" list, cast to String, or null when
	    // data is null or no such value exists.
	    String irdaCode = null;
	    if (data != null) {
	        for (int n = 0; n < data.getParams().size(); n++) {
	            String param = data.getParams().get(n);
	            if (param.equals("irda")) {
	                List<Value> valList = data.getVals().get(n);
	                if (valList != null) {
	                    for (Value val : valList) {
	                        return (String) val.getVal();
	                    }
	                }
	            }
	        }
	    }
	    return irdaCode;
	}

	/***
	 * irda control command.
	 */
	public static BLStdControlParam rmIrControl(String code){
		// Sends the code string unchanged as the single "irda" value.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		stdData.getParams().add("irda");
		
		Value val = new Value();
		val.setVal(code);

	    ArrayList<Value> valList = new ArrayList<Value>();
	    valList.add(val);
	    stdData.getVals().add(valList);
		return stdData;
	}

    /***
     * Rm intelligent temp.
     */
    public static float rmTempParse(BLStdData data) {
        // The value is read as "whole|tenths", so "25|3" gives 25 + 3/10.0 = 25.3. A missing
        // field, non-numeric text or a non-String value throws inside the try. The exception is
        // swallowed and the scan moves to the next param, ending with 0.0 if nothing parses.
        float temp = 0.0f;
        if (data != null) {
            for (int n = 0; n < data.getParams().size(); n++) {
                String param = data.getParams().get(n);
                if (param.equals("envtemp")) {
                    try {
                        List<Value> valList = data.getVals().get(n);
                        if (valList != null) {
                            for (Value val : valList) {
                                String[] tmp = ((String) val.getVal()).split("\\|");
                                int base = Integer.parseInt(tmp[0]);
                                int tenths = Integer.parseInt(tmp[1]);
                                return base + tenths / 10.0f;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return temp;
    }

	
	/***********************************************************************************************
	 * RM delete Timer task Command
	 **********************************************************************************************/
	
	/***
	 * RM delete setting interface.
	 */
	public static BLStdControlParam rmTimerTaskDel(int idx){
		// Sends idx as the single int value of "delrmtimer".
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		
		stdData.getParams().add("delrmtimer");
		
		Value val = new Value();
		val.setVal(idx);

	    ArrayList<Value> valList = new ArrayList<Value>();
	    valList.add(val);

	    stdData.getVals().add(valList);
		return stdData;
	}
	
	/***
	 * Rm Period task setting interface.
	 */
	public static BLStdControlParam rmPeriodTaskSet(BLRmSetPeriodTaskInfo period){
		// Builds "0|enable|hour|min|repeat|name|count|len:delay@...|codes" in one string, with 0
		// always in the first slot. For example, enable 1 at 7:30 with no repeat, name "a", and
		// codes "AABB" (delay 0) and "CC" (delay 200) gives
		// "0|1|7|30|null|a|2|2:500@1:200|AABBCC". period and its repeat and code lists must be
		// non-null.
		BLStdControlParam stdData = new BLStdControlParam();
		stdData.setAct("set");
		
		stdData.getParams().add("rmtimer");
	    
		StringBuffer strRepeat = new StringBuffer();
		if (period.getRepeat().isEmpty()) {
			strRepeat.append("null");
		}else {
			for(int i = 0; i < period.getRepeat().size(); i++){
				strRepeat.append(period.getRepeat().get(i) + "");
			}
		}
		StringBuffer strName = new StringBuffer();
		StringBuffer strCode = new StringBuffer();
		strName.append("0");
		strName.append("|");
		strName.append(period.getEnable());
		strName.append("|");
		strName.append(period.getHour());
		strName.append("|");
		strName.append(period.getMin());
		strName.append("|");
		strName.append(strRepeat);
		strName.append("|");
		strName.append(period.getName());
		strName.append("|");
		strName.append(period.getCodeList().size());
		strName.append("|");
		for(int i = 0; i < period.getCodeList().size(); i++){
			BLRmButtonCodeInfo codeInfo = period.getCodeList().get(i);
	    	// Each length entry is half the character count of the code string, so "AABB" is
	    	// recorded as 2.
	    	strName.append(codeInfo.getCode().length()/2);
	    	strName.append(":");
	    	// A delay of 0 is written as 500, and any other delay is kept as given.
	    	strName.append(codeInfo.getDelay()==0?500:codeInfo.getDelay());
	    	// "@" goes between length:delay pairs but not after the last one, so a single code
	    	// yields one pair and no separator.
	    	if (i != period.getCodeList().size()-1) {
				strName.append("@");
			}
	    	// Codes are concatenated with no separator, so the length list is the only record of
	    	// where each code ends inside the final field.
	    	strCode.append(codeInfo.getCode());
	    }
	    strName.append("|");
	    strName.append(strCode);
	    
	    Value val = new Value();
	    val.setVal(strName.toString());

	    ArrayList<Value> valList = new ArrayList<Value>();
	    valList.add(val);
	    stdData.getVals().add(valList);
		return stdData;
	}
	
	
	/**
	 * Each value must split into exactly six pipe fields, read as index, enable, hour, minute,
	 * repeat and name; other field counts are skipped. Non-numeric numbers throw
	 * NumberFormatException, and repeat is read one digit per character, as in the other task
	 * parsers.
	 */
	public static List<BLRmPeriodTaskInfo> rmPeriodTaskParse(BLStdData data){
		List<BLRmPeriodTaskInfo> periods = new ArrayList<BLRmPeriodTaskInfo>();
		if (data != null) {
			for(int n = 0; n < data.getParams().size(); n++){
				String param = data.getParams().get(n);
				if (param.equals("rmtimer")) {
					List<Value> valList = data.getVals().get(n);
					if (valList != null) {
						for(Value val : valList){
							String tmp[] = ((String)val.getVal()).split("\\|");
							if (tmp.length == 6) {
								BLRmPeriodTaskInfo period = new BLRmPeriodTaskInfo();
								period.setIndex(Integer.parseInt(tmp[0]));
								period.setEnable(Integer.parseInt(tmp[1]));
								period.setHour(Integer.parseInt(tmp[2]));
								period.setMin(Integer.parseInt(tmp[3]));
								
								if (!tmp[4].equals("null")) {
									for(int i = 0; i < tmp[4].length(); i++){
										period.getRepeat().add(Integer.parseInt(tmp[4].substring(i, i+1)));
									}
								}
								period.setName(tmp[5]);
								periods.add(period);
							}
						}
					}
				}
			}
		}
		return periods;
	}
}
