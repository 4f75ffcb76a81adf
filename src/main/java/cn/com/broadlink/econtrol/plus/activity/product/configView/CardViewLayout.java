/*
 * Lays out the children of its single child ViewGroup as equal-width cards in a horizontal strip.
 * It scrolls so that the current card sits between equal gaps at full height, while the other
 * cards are squashed to 90% height. onMeasure rebuilds the card list, margins, widths and per-card
 * scroll offsets. scrollPosition then uses those offsets to move between cards, rescale them and
 * notify an OnViewChangedListener. Card taps, delayed initial positioning and both scrollView
 * overloads all funnel into scrollPosition, while fill mode instead hides every card but the
 * current one.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CardViewLayout extends HorizontalScrollView {
    /**
     * Index into viewList of the full-height card; it starts at 0 and only scrollPosition changes
     * it, always to an in-range value.
     */
    private volatile int      curPosition;
    /**
     * Set while an execInitPosition timer is pending, so that overlapping calls are dropped.
     */
    private volatile boolean  isInInitPosition;
    private volatile int      fillViewBackResourceID;
    private volatile boolean  canClickViewScroll;

    /**
     * Display width in pixels, read once at construction; card widths derive from it, not from
     * this view's measured width.
     */
    private int               windWidth;
    private int               innnerDist;
    private int               viewMarginLR;
    private volatile boolean  isFillView;                                //是否是填充界面中央;

    private List<View>        viewList;

    /**
     * Maps each card to the horizontal scroll offset that places it in the centre slot; rebuilt on
     * every normal-mode measure.
     */
    private Map<View, Integer> viewDiffXMap;

    private OnViewChangedListener onViewChangedListener;

    public CardViewLayout(Context context) {
        this(context, null);
    }

    public CardViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewList = new ArrayList<View>();
        viewDiffXMap = new HashMap<View, Integer>();
        curPosition = 0;
        isInInitPosition = false;
        canClickViewScroll = false;
        innnerDist = 0;
        viewMarginLR = 0;
        windWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // Defaults are a 20dip outer gap and an 8dip card margin, converted to pixels.
        setInnerAndMarginLRDip(20, 8);
        isFillView = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isFillView) {
            if (fillViewBackResourceID > 0) {
                setBackgroundResource(fillViewBackResourceID);
            }
            if (viewList != null) {
                viewList.clear();
                ViewGroup viewGroup = (ViewGroup) getChildAt(0);
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = viewGroup.getChildAt(i).getLayoutParams();
                    if (layoutParams instanceof MarginLayoutParams) {
                        // The outer cards get innnerDist plus a doubled margin on their outer
                        // side, so the first and last cards can sit centred like the middle ones.
                        if (i == 0) {
                            ((MarginLayoutParams) layoutParams).setMargins(innnerDist + viewMarginLR * 2, 0,
                                    viewMarginLR, 0);
                        } else if (i == viewGroup.getChildCount() - 1) {
                            ((MarginLayoutParams) layoutParams).setMargins(viewMarginLR, 0, viewMarginLR * 2
                                    + innnerDist, 0);
                        } else {
                            ((MarginLayoutParams) layoutParams).setMargins(viewMarginLR, 0, viewMarginLR, 0);
                        }
                    }
                    // Every card gets the same width. For example, at 3 px per dip with the
                    // defaults, inner is 60px and margin is 24px, so on a 1080px screen the width
                    // is 1080 - 96 - 120 = 864, and the first card's margins of 108 and 24 leave
                    // 108px on each side of it.
                    layoutParams.width = windWidth - viewMarginLR * 4 - innnerDist * 2;
                    viewGroup.getChildAt(i).setLayoutParams(layoutParams);
                    ViewHelper.setPivotX(viewGroup.getChildAt(i), 0);
                    ViewHelper.setPivotY(viewGroup.getChildAt(i), viewGroup.getChildAt(i).getHeight() / 2);
                    // All cards start at 90% height around their vertical centre; the current card
                    // is restored to full height after the offsets are built.
                    ViewHelper.setScaleY(viewGroup.getChildAt(i), 0.9f);
                    viewList.add(viewGroup.getChildAt(i));
                }
                // This runs on every normal-mode measure and replaces each card's click listener,
                // so a listener set on a card elsewhere is overwritten.
                if (canClickViewScroll) {
                    registerScaollListener();
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (viewDiffXMap != null) {
                viewDiffXMap.clear();
                if (viewList != null && viewList.size() > 0) {
                    viewDiffXMap.put(viewList.get(0), 0);
                    for (int i = 1; i < viewList.size(); i++) {
                        ViewGroup.MarginLayoutParams layoutParamsPre = (MarginLayoutParams) viewList
                                .get(i - 1).getLayoutParams();
                        ViewGroup.MarginLayoutParams layoutParamsCur = (MarginLayoutParams) viewList
                                .get(i).getLayoutParams();
                        // getLeft() returns positions from the most recent completed layout,
                        // because layout follows measure. Continuing the example, card 1 sits at
                        // left 108+864+24+24 = 1020, so its offset is 1020 - 24 - 24 - 60 = 912,
                        // and scrolling there puts it at screen x 108, the same as card 0.
                        int diff = viewList.get(i).getLeft() - layoutParamsCur.leftMargin;
                        if (innnerDist > 0) {
                            diff = diff - layoutParamsPre.rightMargin - innnerDist;
                        }
                        viewDiffXMap.put(viewList.get(i), diff);
                    }
                }
            }
            if (curPosition >= 0 && viewList != null && curPosition < viewList.size()) {
                ViewHelper.setPivotX(viewList.get(curPosition), 0);
                ViewHelper.setPivotY(viewList.get(curPosition), viewList.get(curPosition).getHeight() / 2);
                ViewHelper.setScaleY(viewList.get(curPosition), 1);
            }
        }else {
            if (fillViewBackResourceID > 0) {
                setBackgroundResource(fillViewBackResourceID);
            }
            // Fill mode reuses viewList from the last normal measure and recomputes neither
            // offsets nor margins; cards other than curPosition become invisible but keep their
            // space.
            ViewGroup viewGroup = (ViewGroup) getChildAt(0);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (i != curPosition) {
                    viewGroup.getChildAt(i).setVisibility(View.INVISIBLE);
                }else {
                    ViewHelper.setPivotX(viewList.get(curPosition), 0);
                    ViewHelper.setPivotY(viewList.get(curPosition), viewList.get(curPosition).getHeight() / 2);
                    ViewHelper.setScaleY(viewList.get(curPosition), 1);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (canClickViewScroll) {
            // Click listeners go to the cards in viewList. At the first attach viewList is still
            // empty, as it fills in onMeasure, which binds them too.
            registerScaollListener();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Gives the listener a teardown hook whenever this view leaves the window.
        if (onViewChangedListener != null) {
            onViewChangedListener.onDestroy();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While curPosition indexes a card, touch events go to that card and the scroll view's own
        // drag handling in onTouchEvent is skipped. Before the first measure the list is empty, so
        // the default handling applies.
        if (curPosition < viewList.size() && curPosition > -1) {
            return viewList.get(curPosition).onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private void registerScaollListener() {
        if (viewList != null) {
            for (View view : viewList) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the current card does nothing; tapping any other card scrolls to
                        // it and notifies the listener.
                        int position = viewList.indexOf(v);
                        if (position != curPosition) {
                            scrollView(position, true);
                        }
                    }
                });
            }
        }
    }

    private void scrollPosition(int position,boolean isExecListener) {
        if (viewList != null) {
            // Out-of-range positions, such as moving past either end, are ignored and change
            // nothing.
            if (0 <= position && position <viewList.size()) {
                if (curPosition >= 0 && viewList != null) {
                    // The outgoing card shrinks back to 90% before curPosition changes.
                    ViewHelper.setPivotX(viewList.get(curPosition), 0);
                    ViewHelper.setPivotY(viewList.get(curPosition), viewList.get(curPosition).getHeight() / 2);
                    ViewHelper.setScaleY(viewList.get(curPosition), 0.9f);
                }
                curPosition = position;
                // This needs the offsets from an earlier normal-mode measure; the scroll animates,
                // while the rescaling happens at once.
                smoothScrollTo(viewDiffXMap.get(viewList.get(curPosition)), 0);
                if (curPosition >= 0 && viewList != null) {
                    ViewHelper.setPivotX(viewList.get(curPosition), 0);
                    ViewHelper.setPivotY(viewList.get(curPosition), viewList.get(curPosition).getHeight() / 2);
                    ViewHelper.setScaleY(viewList.get(curPosition), 1);
                }
                // The listener hears only the changes made with isExecListener true.
                if (onViewChangedListener != null && isExecListener) {
                    onViewChangedListener.onChanged(viewList.get(curPosition), curPosition);
                }
            }
        }
    }

    public void execInitPosition(final Activity activity,final int position,final boolean isExecListener,int firstDelay) {
        // Calls made while a scroll is still pending are dropped. If the activity is finishing
        // when the timer fires, nothing is posted and the flag stays set, so later calls are
        // ignored as well.
        if (!isInInitPosition) {
            isInInitPosition = true;
            Timer timer = new Timer();
            // The task runs on the Timer's own thread, so the scroll is posted back to the UI
            // thread. The delay is at least 250 ms: firstDelay 100 waits 250, and 400 waits 400.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                scrollView(position, isExecListener);
                                isInInitPosition = false;
                            }
                        });
                    }
                }
            }, firstDelay >= 250 ? firstDelay : 250);
        }
    }

    public void scrollView(boolean isLeft,boolean isExecListener) {
        // isLeft true moves to the next card: from position 2, isLeft gives 3, and otherwise 1.
        int position = isLeft ? curPosition+1 : curPosition-1;
        scrollPosition(position,isExecListener);
    }
    
    public void scrollView(int position,boolean isExecListener) {
        scrollPosition(position,isExecListener);
    }
    
    public void setViewFillParent(boolean isFillParent,int backgroundResourceID) {
        // Only a change of mode does anything, so a background ID passed with an unchanged mode is
        // ignored. Either way, the fresh layout reapplies the mode in onMeasure.
        if (isFillParent != isFillView) {
            isFillView = isFillParent;
            fillViewBackResourceID = backgroundResourceID;
            if (isFillParent) {
                requestLayout();
            }else {
                requestLayout();
            }
        }
    }
    
    public void fixAutoScolllEditTextPosition() {
        // Letting this view take focus before its descendants keeps a child EditText from grabbing
        // focus first. The touch listener returns false, so touches still reach onTouchEvent.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    public void setCanClickViewScroll(boolean canClickViewScroll) {
        // Read in onMeasure and onAttachedToWindow, so it must be set before the next measure to
        // bind card taps; setting it to false does not remove listeners already bound.
        this.canClickViewScroll = canClickViewScroll;
    }

    /**
     * 设置view与边界、view之间的空白；
     * @param innerDistDip
     * @param marginDistDip
     */
    public void setInnerAndMarginLRDip(int innerDistDip, int marginDistDip) {
        // Takes effect at the next normal-mode measure, where widths and margins are recomputed.
        innnerDist = BLCommonUtils.dip2px(getContext(), innerDistDip);
        viewMarginLR = BLCommonUtils.dip2px(getContext(), marginDistDip);
    }

    public int getCurPosition() {
        return curPosition;
    }

    public void setOnViewChangedListener(OnViewChangedListener onViewChangedListener) {
        this.onViewChangedListener = onViewChangedListener;
    }

    /**
     * onChanged receives the new current card and its index; onDestroy runs on detach.
     */
    public static interface OnViewChangedListener {

        public void onChanged(View v,int position);
        
        public void onDestroy();
    }
}
