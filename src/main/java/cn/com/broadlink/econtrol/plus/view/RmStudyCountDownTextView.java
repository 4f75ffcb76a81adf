/*
 * Shows a per-second countdown label and reports when it runs out. initTime must be called before
 * each startCountDown, since a TimerTask can be scheduled only once. initTime cancels any earlier
 * run and builds a new Timer and TimerTask. The task runs on the timer thread and hands each tick
 * to mHandler, which formats the remaining time and calls timeOut once it reaches zero.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public class RmStudyCountDownTextView extends TextView {

    private Timer mTimer;
    private TimerTask mTimerTask;
    private final int what_count_down_tick = 1;
    /**
     * Holds milliseconds despite its name: each one-second tick takes 1000 off, and the label
     * shows the value divided by 1000.
     */
    private long mSeconds;
    private TimeSecondsListener mTimeSecondsListener;


    public RmStudyCountDownTextView(Context context) {
        super(context);
    }

    public RmStudyCountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RmStudyCountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initTime(long seconds) {
        cancelCountDown();
        this.mSeconds = seconds;
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The first tick fires at once, so initTime(60000) shows 59S straight away. The
                // task stops sending ticks once the value is no longer positive, so initTime with
                // 0 or less never reaches timeOut. With 1500, the label shows 0S on the first tick
                // and timeOut comes one second later, when the value is -500.
                if (mSeconds > 0) {
                    mSeconds -= 1000;
                    mHandler.sendEmptyMessage(what_count_down_tick);
                }
            }
        };
    }

    public void startCountDown(TimeSecondsListener timeSecondsListener) {
        this.mTimeSecondsListener = timeSecondsListener;
        // Throws NullPointerException if initTime was never called, because mTimer is still null.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * Also called by initTime, so restarting never leaves an old timer ticking.
     */
    public void cancelCountDown() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Matches what_count_down_tick sent by the timer task.
            if (msg.what == 1) {
                String text = "";
                if (mSeconds <= 0) {
                    if (mTimeSecondsListener != null) {
                        mTimeSecondsListener.timeOut();
                    }
                    text = "0S " + getContext().getString(R.string.str_receive_signal);
                } else {
                    text = mSeconds / 1000 + "S " + getContext().getString(R.string.str_receive_signal);
                }
                RmStudyCountDownTextView.this.setText(BLCommonUtils.setTextColor(text, getContext().getString(R.string.str_receive_signal), getResources().getColor(R.color.bl_black_color)));

            }
        }
    };

    public interface TimeSecondsListener {
        void timeOut();
    }
}
