/*
 * Draws an animated equalizer of four filled bars that rise and fall while a timer runs.
 * startPlayView starts a Timer that posts a message to mHandler every 100 ms. The handler calls
 * refreshView, which invalidates the view and bumps the mRandom tick counter. onDraw then both
 * advances each bar's height and paints it. stopPlayView cancels the timer, which freezes the bars
 * at their last heights. Because bar heights change inside onDraw, any redraw moves the animation
 * a step, not only a timer tick.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayView extends View {  
    private Timer mTimer;  
    private Paint mPaint;  
    private Rect mRect;  
    private int mRandom, mItemWith;  
  
     
    /**
     * Bar heights are fractions of the view width. Each bar steps by 0.1 between its MIN_ and MAX_
     * pair; for example, the second bar sweeps from 0.3 up to 0.9 and back.
     */
    private float MIN_ITEM_1 = 0.3f;  
    private float MIN_ITEM_2 = 0.3f;  
    private float MIN_ITEM_3 = 0.2f;  
    private float MIN_ITEM_4 = 0.2f;  
    private float MAX_ITEM_1 = 0.5f;  
    private float MAX_ITEM_2 = 0.9f;  
    private float MAX_ITEM_3 = 0.7f;  
    private float MAX_ITEM_4 = 0.7f;  
    /**
     * The fourth bar starts at its maximum with addItem4 true, so the first draw flips it to
     * falling and it drops to about 0.6.
     */
    private float item1 = MIN_ITEM_1;  
    private float item2 = MIN_ITEM_2;  
    private float item3 = MIN_ITEM_3;  
    private float item4 = MAX_ITEM_4;  
  
    
    /**
     * Each bar has its own direction flag: true means the next step grows the bar, false means it
     * shrinks it.
     */
    private boolean addItem1 = true;  
    private boolean addItem2 = true;  
    private boolean addItem3 = true;  
    private boolean addItem4 = true;  
  
    /**
     * Timer ticks arrive on a background thread; routing them through this Handler moves the
     * invalidate onto the thread that created the view.
     */
    Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            refreshView();  
        }  
    };  
  
    public MusicPlayView(Context context) {  
        super(context);  
        init();  
    }  
  
    public MusicPlayView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        init();  
    }  
  
    public MusicPlayView(Context context, AttributeSet attrs, int defStyleAttr) {  
        super(context, attrs, defStyleAttr);  
        init();  
    }  
  
    /**
     * Does nothing if a timer is already running, so repeated calls never stack several 100 ms
     * tickers.
     */
    public void startPlayView() {  
        if (null == mTimer) {  
            mTimer = new Timer();  
            mTimer.schedule(new TimerTask() {  
  
                @Override  
                public void run() {  
                    mHandler.sendEmptyMessage(0);  
                }  
            }, 0, 100);  
        }  
    }  
    public void stopPlayView() {
        if( null != mTimer) {
        	mTimer.cancel();
        	// Clearing the field lets a later startPlayView create a fresh Timer, since a
        	// cancelled Timer cannot be scheduled again.
        	mTimer = null;
        }
    }
    public void refreshView() {  
        invalidate();  
        // Wraps to 0 instead of overflowing. Only the parity of mRandom is read, and only by the
        // first bar.
        if (mRandom < Integer.MAX_VALUE) {  
            mRandom++;  
        } else {  
            mRandom = 0;  
        }  
    }  
  
    private void init() {  
        mRect = new Rect();  
        mPaint = new Paint();  
        mPaint.setColor(0xffec0540);  
        mPaint.setStyle(Paint.Style.FILL);  
    }  
  
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);  
        // The width is split into seven equal columns. Bars fill the even columns (0, 2, 4, 6) and
        // the odd ones stay as gaps. With a width of 70 each column is 10 wide, so the bar at i =
        // 2 spans x 20 to 30.
        mItemWith = getWidth() / 7;  
        // A hidden view skips both drawing and advancing, so the bars resume from where they were
        // when the view is shown again.
        if (this.getVisibility() != VISIBLE) {
        	return;
        }
        for (int i = 0; i < 7; i++) {  
            if (i % 2 == 0) {  
                if (i == 0) {  
                    // The first bar only steps on even ticks, so it moves at half the pace of the
                    // others.
                    if (mRandom % 2 == 0) {  
                        // The direction flips only when the bar has reached its limit while still
                        // heading that way; the step is then applied in the new direction.
                        if (item1 >= MAX_ITEM_1 && addItem1) {  
                            addItem1 = false;  
                        } else if (item1 <= MIN_ITEM_1 && !addItem1) {  
                            addItem1 = true;  
                        }  
                        if (addItem1) {  
                            item1 += 0.1f;  
                        } else {  
                            item1 -= 0.1f;  
                        }  
                    }  
                    // Each bar is bottom-aligned and its height is the width times its fraction.
                    // With width 70 and item1 at 0.5, the top sits 35 pixels above the bottom.
                    mRect.set(i * mItemWith,  
                            getHeight() - (int) (getWidth() * item1),  
                            (i * mItemWith + mItemWith), getHeight());  
                } else if (i == 2) {  
  
                    if (item2 >= MAX_ITEM_2 && addItem2) {  
                        addItem2 = false;  
                    } else if (item2 <= MIN_ITEM_2 && !addItem2) {  
                        addItem2 = true;  
                    }  
                    if (addItem2) {  
                        item2 += 0.1f;  
                    } else {  
                        item2 -= 0.1f;  
                    }  
                    mRect.set(i * mItemWith,  
                            getHeight() - (int) (getWidth() * item2),  
                            (i * mItemWith + mItemWith), getHeight());  
                } else if (i == 4) {  
                    if (item3 >= MAX_ITEM_3 && addItem3) {  
                        addItem3 = false;  
                    } else if (item3 <= MIN_ITEM_3 && !addItem3) {  
                        addItem3 = true;  
                    }  
                    if (addItem3) {  
                        item3 += 0.1f;  
                    } else {  
                        item3 -= 0.1f;  
                    }  
                    mRect.set(i * mItemWith,  
                            getHeight() - (int) (getWidth() * item3),  
                            (i * mItemWith + mItemWith), getHeight());  
                } else if (i == 6) {  
                    if (item4 >= MAX_ITEM_4 && addItem4) {  
                        addItem4 = false;  
                    } else if (item4 <= MIN_ITEM_4 && !addItem4) {  
                        addItem4 = true;  
                    }  
                    if (addItem4) {  
                        item4 += 0.1f;  
                    } else {  
                        item4 -= 0.1f;  
                    }  
                    mRect.set(i * mItemWith,  
                            getHeight() - (int) (getWidth() * item4),  
                            (i * mItemWith + mItemWith), getHeight());  
                }  
                // One Rect is reused for all four bars, so it must be set right before each
                // drawRect.
                canvas.drawRect(mRect, mPaint);  
            }  
        }  
    }  
}
