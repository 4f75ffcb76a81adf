/*
 * Lists a device's scheduled tasks of four kinds in one list and picks a row layout from the
 * runtime class of each item. Cycle, period and random task objects get their own layouts, and
 * anything else is cast to a one-shot timer task. getView creates or reuses the holder for that
 * kind and hands the item to the matching show method. That method turns the device's clock times
 * into local time by subtracting the device's time difference, fills the row and binds the toggle
 * icon. A tap on the toggle leaves the task unchanged and reports the requested enabled state, the
 * position and the task to the registered OnSwitchTaskEnableLister.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPCycleTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPRandTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SPTimerTaskAdapter extends ArrayAdapter<Object>{

    /**
     * View recycling needs type ids from 0 to getViewTypeCount() minus 1, so TYPE_MAX_COUNT is the
     * last id plus one, which is 4.
     */
    private static final int TYPE_TIMER      = 0;
    private static final int TYPE_REPEAT     = 1;
    private static final int TYPE_RAND       = 2;
    private static final int TYPE_CYCLE      = 3;
    private static final int TYPE_MAX_COUNT  = TYPE_CYCLE + 1;
    
    private BLDeviceInfo mDeviceInfo;
    private LayoutInflater mInflater;
    private OnSwitchTaskEnableLister mOnSwitchTaskEnableLister;
    
    /**
     * When one of these flags is false, its rows display 0 seconds. The cycle and random rows also
     * convert using 30 seconds instead of the stored seconds.
     */
    private boolean mEnablePeriodSec  = true; // 周期定时是否显示秒
    private boolean mEnableCycleSec   = true; // a-b定时是否显示秒
    private boolean mEnableRandSec    = true; // 随机定时是否显示秒
    
    private Context mContext;
    
    public SPTimerTaskAdapter(Context context, BLDeviceInfo deviceInfo,
            List<Object> taskInfoList) {
        // The zero resource and field ids are never used to build a row, because getView inflates
        // its own layouts for every type.
        super(context, 0, 0, taskInfoList);
        mContext = context;
        mDeviceInfo = deviceInfo;
        
        mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getItemViewType(int position) {
        // The order of these checks decides the type. An item matching none of the three classes
        // counts as a timer task and is later cast to BLSPTimerTaskInfo.
        if (getItem(position) instanceof BLSPCycleTaskInfo) {
            return TYPE_CYCLE;
        }
        
        if (getItem(position) instanceof BLSPPeriodTaskInfo) {
            return TYPE_REPEAT;
        }
        
        if (getItem(position) instanceof BLSPRandTaskInfo) {
            return TYPE_RAND;
        }
        
        return TYPE_TIMER;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        TimerViewHolder timerHolder = null;
        RepeatViewHolder repeatHolder = null;
        RandViewHolder randHolder = null;
        CycleViewHolder cycleHolder = null;

        // ListView hands back a recycled view only for the same view type, so each branch below
        // can cast the tag to the holder of that type.
        if (convertView == null) {
            switch(type){
                case TYPE_TIMER:
                    timerHolder = new TimerViewHolder();
                    convertView = mInflater.inflate(R.layout.timer_time_item_layout, null);
                    timerHolder.switchStatusView = (TextView) convertView.findViewById(R.id.switch_status_view);
                    timerHolder.timeView = (TextView) convertView.findViewById(R.id.time_view);
                    timerHolder.dateView = (TextView) convertView.findViewById(R.id.date_view);
                    timerHolder.enableView = (ImageView) convertView.findViewById(R.id.time_enable_button); 
                    convertView.setTag(timerHolder);
                    break;
                case TYPE_REPEAT:
                    repeatHolder = new RepeatViewHolder();
                    convertView = mInflater.inflate(R.layout.repeate_time_item_layout, null);
                    repeatHolder.switchStatusView = (TextView) convertView.findViewById(R.id.switch_status_view);
                    repeatHolder.timeView = (TextView) convertView.findViewById(R.id.time_view);
                    repeatHolder.weekView = (TextView) convertView.findViewById(R.id.weeks);
                    repeatHolder.enableView = (ImageView) convertView.findViewById(R.id.time_enable_button); 
                    convertView.setTag(repeatHolder);
                    break;
                // getItemViewType returns only the four ids, so neither default label in this
                // method is reached.
                default:
                case TYPE_CYCLE:
                    cycleHolder = new CycleViewHolder();
                    convertView = mInflater.inflate(R.layout.cycle_time_item_layout, null);
                    cycleHolder.startTimeView = (TextView) convertView.findViewById(R.id.start_time_view);
                    cycleHolder.endTimeView = (TextView) convertView.findViewById(R.id.end_time_view);
                    cycleHolder.weekView = (TextView) convertView.findViewById(R.id.weeks_view);
                    cycleHolder.enableView = (ImageView) convertView.findViewById(R.id.time_enable_button); 
                    convertView.setTag(cycleHolder);
                    break;
                case TYPE_RAND:
                    randHolder = new RandViewHolder();
                    convertView = mInflater.inflate(R.layout.rand_time_item_layout, null);
                    randHolder.startTimeView = (TextView) convertView.findViewById(R.id.start_time_view);
                    randHolder.endTimeView = (TextView) convertView.findViewById(R.id.end_time_view);
                    randHolder.weekView = (TextView) convertView.findViewById(R.id.weeks_view);
                    randHolder.enableView = (ImageView) convertView.findViewById(R.id.time_enable_button); 
                    convertView.setTag(randHolder);
                    break;
            }
        } else {
            switch(type){
                case TYPE_TIMER:
                    timerHolder = (TimerViewHolder) convertView.getTag();
                    break;
                case TYPE_REPEAT:
                    repeatHolder = (RepeatViewHolder) convertView.getTag();
                    break;
                case TYPE_CYCLE:
                    cycleHolder = (CycleViewHolder) convertView.getTag();
                    break;
                case TYPE_RAND:
                    randHolder = (RandViewHolder) convertView.getTag();
                    break;
            }
        }
        
        // Only the holder for this type was assigned above; the other three remain null.
        switch (type) {
            case TYPE_TIMER:
                showTimerTaskItemUI((BLSPTimerTaskInfo)getItem(position), position, timerHolder);
            break;
            case TYPE_REPEAT:
                showPeriodTaskItemUI((BLSPPeriodTaskInfo)getItem(position), position, repeatHolder);
            break;
            case TYPE_CYCLE:
                showCycleTaskItemUI((BLSPCycleTaskInfo)getItem(position), position, cycleHolder);
            break;
            default:
            case TYPE_RAND:
                showRandTaskItemUI((BLSPRandTaskInfo)getItem(position), position, randHolder);
            break;
        }

        return convertView;
    }
    
    /**
     * Picks which stored time to show: the on time if it is set and on is enabled, otherwise the
     * off time if set, otherwise the on time. With neither set, the row shows dashes. The text
     * "null" counts as not set. The label reads open in every case except the off-time one.
     */
    private void showTimerTaskItemUI(final BLSPTimerTaskInfo timerTaskInfo, final int position, TimerViewHolder holder) {
        String timeStr = null;
        boolean switchStatus = false;

        if(timerTaskInfo.getOntime() != null 
                && !timerTaskInfo.getOntime().equals("null")
                && timerTaskInfo.isOnenable()){
            timeStr = timerTaskInfo.getOntime();
            switchStatus = true;
        }else{ 
            if(timerTaskInfo.getOfftime() != null && !timerTaskInfo.getOfftime().equals("null")){
                timeStr = timerTaskInfo.getOfftime();
                switchStatus = false;
            }else {
                if(timerTaskInfo.getOntime() != null && !timerTaskInfo.getOntime().equals("null")){
                    timeStr = timerTaskInfo.getOntime();
                    switchStatus = true;
                }else if( timerTaskInfo.getOfftime() != null && !timerTaskInfo.getOfftime().equals("null")){
                    timeStr = timerTaskInfo.getOfftime();
                }else {
                    timeStr = null;
                }
                switchStatus = true;
            }
        }
        
        long startTime = 0;
        if(!TextUtils.isEmpty(timeStr)){
            // The string holds device time; subtracting getTimeDiff gives local time. A difference
            // of 3600000 ms turns a device 09:00:00 into 08:00:00 locally.
            long strToDateLong = BLDateUtils.dateToMillisyyyyMMdd_HHmmss(timeStr);
            // 减去设备时间差，换算成本地时间
            startTime = strToDateLong - mDeviceInfo.getTimeDiff();
            
            Date date = new Date(startTime);
            holder.timeView.setText(BLDateUtils.toTime(date.getHours(),
                    date.getMinutes(), date.getSeconds()));
            holder.dateView
                    .setText(mContext.getString(R.string.str_common_date, date.getYear() + 1900,
                            date.getMonth() + 1, date.getDate()));
        } else {
            // Clearing both views matters because a recycled row would otherwise keep the previous
            // task's date and time.
            holder.dateView.setText(null);
            holder.timeView.setText("--:--:--");//先置空，以防在滑动过程中时间跳变
        }

        // With no time, startTime stays 0 and the toggle shows off. It also shows off once the
        // local time has passed, or when neither on nor off is enabled.
        if (!timerTaskInfo.isOnenable() && !timerTaskInfo.isOffenable() 
                || startTime <= System.currentTimeMillis()){
            holder.enableView.setImageResource(R.drawable.switch_off);
        } else {
            holder.enableView.setImageResource(R.drawable.switch_on);
        }
        holder.switchStatusView
                .setText(switchStatus ? R.string.str_scene_batch_switch_open
                        : R.string.str_scene_batch_switch_close);

        
        holder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                if(mOnSwitchTaskEnableLister != null){
                    // The requested state is the reverse of "on or off enabled", so a task with
                    // either action enabled asks to be disabled.
                    mOnSwitchTaskEnableLister.switchs(!(timerTaskInfo.isOnenable() || timerTaskInfo.isOffenable()), position, timerTaskInfo);
                }
                
            }
        });
        
    }
    
    /**
     * The on time wins over the off time. The label reads open for the on time and for a missing
     * time, and close only for the off time. The times are HHmmss clock times with no date part.
     */
    private void showPeriodTaskItemUI(final BLSPPeriodTaskInfo periodTaskInfo, final int position, RepeatViewHolder holder) {
        
        String timeStr   = null;
        boolean switchStatus = false;
        
        if(periodTaskInfo.getOntime() != null && !periodTaskInfo.getOntime().equals("null")){
            timeStr = periodTaskInfo.getOntime();
            switchStatus = true;
        }else if(periodTaskInfo.getOfftime() != null && !periodTaskInfo.getOfftime().equals("null")){
            timeStr = periodTaskInfo.getOfftime();
        }else{
            timeStr = null;
            switchStatus = true;
        }
        
        Date date = null;
        if(timeStr != null){
            date = BLDateUtils.strToDate(timeStr, "HHmmss");
        }
        
        // -1 marks "no time". It stays -1 when there is no time string or when parsing returns no
        // Date, and the row then shows dashes.
        int hour   = -1;
        int minute = -1;
        int second = -1;
        
        if(date != null){
            hour   = date.getHours();
            minute = date.getMinutes();
            second = date.getSeconds();
        }
        
        if (hour == -1 || minute == -1 || second == -1 ) {
            //不确定状态，前端无法识别
            holder.timeView.setText("--:--:--");//先置空，以防在滑动过程中时间跳变
        }else{
            //得到时间戳
            long startTime = BLDateUtils.dateToMillis(hour, minute, second) - mDeviceInfo.getTimeDiff();
            // The shifted instant supplies the local clock time shown. Seconds display as 0 when
            // mEnablePeriodSec is false.
            Date startDate = new Date(startTime);
            holder.timeView.setText(BLDateUtils.toTime(startDate.getHours(), startDate.getMinutes(), mEnablePeriodSec ? startDate.getSeconds() : 0));
            //时间差换算后相差的天数
            int diffDay = BLDateUtils.getDiffDay(startTime + mDeviceInfo.getTimeDiff(), startTime);
            // A time that crosses midnight during conversion falls on another weekday locally, so
            // the repeat days are shifted by the day difference with its sign reversed.
            ArrayList<Integer> weekList = BLDateUtils.weeksDiffDaySwitch(periodTaskInfo.getRepeat(), -diffDay);//按天数差调整重复星期
            //返回重复天
            holder.weekView.setText(BLDateUtils.weeksDateString(mContext, weekList));
        }
        
        // With no repeat days, the icon is forced off in three cases: start and done flags both
        // set, start set with no off time, or done set with no on time. Otherwise it follows
        // isEnable.
        if (periodTaskInfo.getRepeat().isEmpty() && 
                (periodTaskInfo.isStart() && periodTaskInfo.isDone()
                || (periodTaskInfo.isStart() && (periodTaskInfo.getOfftime() == null || periodTaskInfo.getOfftime().equals("null")))
                || (periodTaskInfo.isDone() && (periodTaskInfo.getOntime() == null || periodTaskInfo.getOntime().equals("null"))))){
            holder.enableView.setImageResource(R.drawable.switch_off);
        }else{
            holder.enableView.setImageResource(periodTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);
        }
        
        holder.switchStatusView.setText(switchStatus ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close);
        
        holder.enableView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                if(mOnSwitchTaskEnableLister != null){
                    // Requests the reverse of the enable flag; the icon only changes when the list
                    // binds the row again.
                    mOnSwitchTaskEnableLister.switchs(!periodTaskInfo.isEnable(), position, periodTaskInfo);
                }
            }
        });
    }
    
    /**
     * Start and end clock times each default to 00:00:00 when missing or "null", and both get the
     * same time-difference shift. The repeat days are shifted using the start time alone, so a day
     * change on the end time does not move them.
     */
    private void showCycleTaskItemUI(final BLSPCycleTaskInfo cycleTaskInfo, final int position, CycleViewHolder holder) {
        holder.enableView.setImageResource(cycleTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);

        int startHour   = 0;
        int startMinute = 0;
        int startSecond = 0;

        if (cycleTaskInfo.getStarttime() != null
                && !cycleTaskInfo.getStarttime().equals("null")) {
            Date startTime = BLDateUtils.strToDate(
                    cycleTaskInfo.getStarttime(), "HHmmss");
            startHour = startTime.getHours();
            startMinute = startTime.getMinutes();
            startSecond = startTime.getSeconds();
        }

        int endHour = 0;
        int endMinute = 0;
        int endSecond = 0;
        if (cycleTaskInfo.getEndtime() != null
                && !cycleTaskInfo.getEndtime().equals("null")) {
            Date endTime = BLDateUtils.strToDate(cycleTaskInfo.getEndtime(),
                    "HHmmss");
            endHour = endTime.getHours();
            endMinute = endTime.getMinutes();
            endSecond = endTime.getSeconds();
        }

        // With seconds hidden, 30 seconds is used before the shift and 0 is displayed, so only
        // hour and minute come from the converted value.
        long startMillis = BLDateUtils.dateToMillis(startHour, startMinute,
                mEnableCycleSec ? startSecond : 30) - mDeviceInfo.getTimeDiff();
        long endMillis = BLDateUtils.dateToMillis(endHour, endMinute,
                mEnableCycleSec ? endSecond : 30) - mDeviceInfo.getTimeDiff();
        Date startDate = new Date(startMillis);
        Date endDate = new Date(endMillis);
        holder.startTimeView.setText(BLDateUtils.toTime(startDate.getHours(),
                startDate.getMinutes(), mEnableCycleSec ? startDate.getSeconds() : 0));
        holder.endTimeView.setText(BLDateUtils.toTime(endDate.getHours(),
                endDate.getMinutes(), mEnableCycleSec ? endDate.getSeconds() : 0));
        //时间差换算后相差的天数
        int diffDay = BLDateUtils.getDiffDay(startMillis + mDeviceInfo.getTimeDiff(), startMillis);
        //按天数差调整重复星期
        ArrayList<Integer> weekList = BLDateUtils.weeksDiffDaySwitch(cycleTaskInfo.getRepeat(), -diffDay);
        // Builds the weekday text from the shifted list, not from the task's stored repeat days.
        holder.weekView.setText(BLDateUtils.weeksDateString(mContext, weekList));

        holder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mOnSwitchTaskEnableLister != null) {
                    // Requests the reverse of the enable flag; the icon only changes when the list
                    // binds the row again.
                    mOnSwitchTaskEnableLister.switchs(!cycleTaskInfo.isEnable(), position, cycleTaskInfo);
                }
                
            }
        });
    }
    
    /**
     * Converts and displays exactly like the cycle rows, with mEnableRandSec deciding whether
     * stored seconds are used.
     */
    private void showRandTaskItemUI(final BLSPRandTaskInfo randTaskInfo, final int position, RandViewHolder holder) {
        holder.enableView.setImageResource(randTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);

        int startHour   = 0;
        int startMinute = 0;
        int startSecond = 0;

        if (randTaskInfo.getStarttime() != null
                && !randTaskInfo.getStarttime().equals("null")) {
            Date startTime = BLDateUtils.strToDate(randTaskInfo.getStarttime(),
                    "HHmmss");
            startHour = startTime.getHours();
            startMinute = startTime.getMinutes();
            startSecond = startTime.getSeconds();
        }

        int endHour = 0;
        int endMinute = 0;
        int endSecond = 0;
        if (randTaskInfo.getEndtime() != null
                && !randTaskInfo.getEndtime().equals("null")) {
            Date endTime = BLDateUtils.strToDate(randTaskInfo.getEndtime(),
                    "HHmmss");
            endHour = endTime.getHours();
            endMinute = endTime.getMinutes();
            endSecond = endTime.getSeconds();
        }

        // When mEnableRandSec is false, 30 seconds stands in for both stored seconds before the
        // shift, and 0 is displayed.
        long startMillis = BLDateUtils.dateToMillis(startHour, startMinute,
                mEnableRandSec ? startSecond : 30) - mDeviceInfo.getTimeDiff();
        long endMillis = BLDateUtils.dateToMillis(endHour, endMinute,
                mEnableRandSec ? endSecond : 30) - mDeviceInfo.getTimeDiff();
        Date startDate = new Date(startMillis);
        Date endDate = new Date(endMillis);
        holder.startTimeView.setText(BLDateUtils.toTime(startDate.getHours(),
                startDate.getMinutes(), mEnableRandSec ? startDate.getSeconds()
                        : 0));
        holder.endTimeView.setText(BLDateUtils.toTime(endDate.getHours(),
                endDate.getMinutes(), mEnableRandSec ? endDate.getSeconds() : 0));
        //时间差换算后相差的天数
        int diffDay = BLDateUtils.getDiffDay(startMillis + mDeviceInfo.getTimeDiff(), startMillis);
        //按天数差调整重复星期
        ArrayList<Integer> weekList = BLDateUtils.weeksDiffDaySwitch(randTaskInfo.getRepeat(), -diffDay);
        holder.weekView.setText(BLDateUtils.weeksDateString(mContext, weekList));

        holder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mOnSwitchTaskEnableLister != null) {
                    // Requests the reverse of the random task's enable flag; the list object
                    // itself is left unchanged.
                    mOnSwitchTaskEnableLister.switchs(!randTaskInfo.isEnable(), position, randTaskInfo);
                }
                
            }
        });
    }
    
    /**
     * @param onSwitchTaskEnableLister the mOnSwitchTaskEnableLister to set
     */
    public void setOnSwitchTaskEnableLister(
            OnSwitchTaskEnableLister onSwitchTaskEnableLister) {
        // With no listener set, every toggle tap does nothing, because each click handler checks
        // for null first.
        mOnSwitchTaskEnableLister = onSwitchTaskEnableLister;
    }

    /**
     * taskInfo is the same object held in the list at that position, one of the three task classes
     * or whatever object was treated as a timer task.
     */
    public interface OnSwitchTaskEnableLister{
        /**
         * 定时开关触发
         * @param enable  开关定时的目标状态
         * @param position     列表位置
         * @param taskInfo     定时信息
         */
        void switchs(boolean enable, int position, Object taskInfo);
    }
    
    @Override
    public int getViewTypeCount() {
        // Must match the ids from getItemViewType, which run from 0 to 3, or ListView could hand
        // back a view of the wrong kind.
        return TYPE_MAX_COUNT;
    }
    
    /**
     * Each holder caches the child views of one inflated row and lives in that row's tag, so
     * rebinding skips findViewById.
     */
    private class RepeatViewHolder{
        TextView switchStatusView;
        TextView timeView;
        TextView weekView;
        ImageView enableView;
    }
    private class TimerViewHolder{
        TextView switchStatusView;
        TextView timeView;
        TextView dateView;
        ImageView enableView;
    }
    private class RandViewHolder{
        TextView startTimeView;
        TextView endTimeView;
        TextView weekView;
        ImageView enableView;
    }
    private class CycleViewHolder{
        TextView startTimeView;
        TextView endTimeView;
        TextView weekView;
        ImageView enableView;
    }
}
