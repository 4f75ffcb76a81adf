/*
 * Polls a device's online state every five seconds on a java.util.Timer and mirrors it as a
 * full-width 45dp button pinned to the bottom of the current activity's content layout. startQuery
 * schedules the poll. Each tick calls the SDK query, shows or hides the button, and tells the
 * optional listener only when the cached state changes. The button is built lazily on the timer
 * thread, then added or toggled through runOnUiThread, and clicking it opens a web page for
 * offline devices. The activity and button are held weakly, and stopQuery cancels the timer.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class BLDevOfflineManager {

    //标记最后的状态
    private enum STATE {INIT, ONLINE, OFFLINE}

    /**
     * Held weakly so the manager does not keep a finished activity alive; every use re-checks
     * get() for null.
     */
    private WeakReference<BaseActivity> mCurrentActivity;
    // 查询设备在线状态的定时器
    private Timer               mQueryStateTimer;
    // 离线提示按钮
    private WeakReference<Button> mbtOffline;
    // 设备状态转变监听
    private DevStateChangeListener mStateChangeListener;

    // 缓存最后一次定时器状态轮询的状态
    private STATE mCachedState = STATE.INIT;

    /**
     * Callbacks run on the timer's background thread, not the UI thread, and each fires once per
     * state transition rather than on every poll.
     */
    public interface DevStateChangeListener {
        public void onDevOffline();

        public void onDevOnline();
    }

    public BLDevOfflineManager setOnStateChangeListener(DevStateChangeListener listener) {
        mStateChangeListener = listener;
        return this;
    }

    public static final BLDevOfflineManager getInstance(BaseActivity activity) {
        // A new manager replaces the shared one when none exists or the held activity differs from
        // the argument, including when the weak reference has already been cleared; the old
        // manager's listener, cached state and timer are not carried over.
        if (instance == null || (instance.mCurrentActivity != null && instance.mCurrentActivity.get() != activity)) {
            synchronized (BLDevOfflineManager.class) {
                instance = new BLDevOfflineManager(activity);
            }
        }
        return instance;
    }

    private static volatile BLDevOfflineManager instance;

    BLDevOfflineManager(BaseActivity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        mbtOffline = null;
        mQueryStateTimer = null;
        mStateChangeListener = null;
        mCachedState = STATE.INIT;
    }

    public BLDevOfflineManager startQuery(final BLDeviceInfo info) {
        if (info == null) {
            return this;
        }
        // Queries by pdid when it is non-empty, otherwise by did.
        startQuery(info.getPid(), TextUtils.isEmpty(info.getPdid()) ? info.getDid() : info.getPdid());
        return this;
    }

    public BLDevOfflineManager startQuery(final String pid, final String did) {
        // The timer is reused across calls, so calling startQuery twice schedules two polling
        // tasks on the same timer.
        if (mQueryStateTimer == null) {
            mQueryStateTimer = new Timer();
        }

        // First poll runs after 100 ms, then repeats with a 5000 ms fixed delay between runs.
        mQueryStateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int state = BLLet.Controller.queryDeviceState(did);
                // The SDK query can block; if stopQuery ran meanwhile, the field is null and this
                // tick makes no UI or listener changes.
                if(mQueryStateTimer == null) {
                    return;
                }
                // 该产品不做离线提示
                if ("000000000000000000000000a8270000".equalsIgnoreCase(pid)) {
                    return;
                }
                // 3：设备离线
                if (state == 3) {
                    showDevOfflineTip();
                    // Because mCachedState starts at INIT, the first poll fires one callback when
                    // a listener is set; after that, polls reading online, online, offline fire
                    // onDevOnline once and onDevOffline once.
                    if (mStateChangeListener != null && mCachedState != STATE.OFFLINE) {
                        mStateChangeListener.onDevOffline();
                    }
                    mCachedState = STATE.OFFLINE;
                } else {
                    setDevOfflineTipGone();
                    if (mStateChangeListener != null && mCachedState != STATE.ONLINE) {
                        mStateChangeListener.onDevOnline();
                    }
                    mCachedState = STATE.ONLINE;
                }
            }
        }, 100L, 5000L/* 5s轮询查询一次 */);
        return this;
    }

    /**
     * Cancelling stops future ticks; nulling the field lets a tick already in flight see the stop
     * and lets a later startQuery build a fresh timer.
     */
    public void stopQuery() {
        if (mQueryStateTimer != null) {
            mQueryStateTimer.cancel();
            mQueryStateTimer = null;
        }
    }

    /**
     * Runs on the timer thread: the button is built and configured here, but adding it to the
     * layout and hiding it are posted to the UI thread. isHide adds it already hidden; the callers
     * shown pass false.
     */
    private void showOfflineView(boolean isHide) {

        if (mCurrentActivity == null || mCurrentActivity.get() == null) {
            return;
        }

        // If a live button already exists, it is only made visible instead of adding a second one.
        if (mbtOffline != null && mbtOffline.get() != null) {
            showDevOfflineTip();
            return;
        }

        final ViewGroup rootView = (ViewGroup) mCurrentActivity.get().findViewById(android.R.id.content);
        // The button goes into the first child of android.R.id.content, the activity's own root
        // layout, and that child's type decides which LayoutParams are used.
        final View rootGroup = rootView.getChildAt(0);

        // 实例化
        final Button button = new Button(mCurrentActivity.get());
        // Stored weakly; once added, the layout holds the button, and each later access re-checks
        // get().
        mbtOffline = new WeakReference<>(button);

        // 10dp converted to pixels for the screen density, used for side padding and the gap
        // before the right arrow icon.
        int padding = BLCommonUtils.dip2px(mCurrentActivity.get(), 10);

        // 背景色
        mbtOffline.get().setBackgroundColor(mCurrentActivity.get().getResources().getColor(R.color.tip_dev_offline_bg));

        // 设在 Icon 与文本的间隔
        mbtOffline.get().setCompoundDrawablePadding(padding);

        // 设置图标
        mbtOffline.get().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_white_right, 0);

        // 设置内边距
        mbtOffline.get().setPadding(padding, 0, padding, 0);

        // 设置文本
        mbtOffline.get().setText(R.string.tip_dev_offline);

        // 设置文本颜色
        mbtOffline.get().setTextColor(Color.WHITE);

        // 设置文本大小
        mbtOffline.get().setTextSize(16F/* SP */);

        // 设置文本内容的位置
        mbtOffline.get().setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // 底部提示
        if (rootGroup instanceof RelativeLayout) {
            // Full width and 45dp tall; ALIGN_PARENT_BOTTOM pins it to the bottom edge.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BLCommonUtils.dip2px(mCurrentActivity.get(), 45));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mbtOffline.get().setLayoutParams(layoutParams);
            mCurrentActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mbtOffline.get() != null) {
                        ((RelativeLayout) rootGroup).addView(mbtOffline.get());
                    }
                }
            });
        } else if (rootGroup instanceof FrameLayout) {
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BLCommonUtils.dip2px(mCurrentActivity.get(), 45));
            // The top margin is the root height minus 45dp, e.g. a 1920px root at 3x density gives
            // 1920 - 135 = 1785px; getHeight() is 0 before layout, which makes the margin
            // negative.
            layoutParams.setMargins(0, rootGroup.getHeight() - layoutParams.height, 0, 0);
            layoutParams.gravity = Gravity.BOTTOM;
            mbtOffline.get().setLayoutParams(layoutParams);
            mCurrentActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mbtOffline.get() != null) {
                        ((FrameLayout) rootGroup).addView(mbtOffline.get());
                    }
                }
            });
        } else if (rootGroup instanceof LinearLayout) {
            // In a LinearLayout the button is appended after the existing children; for any other
            // root type it is configured but not added to a layout.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BLCommonUtils.dip2px(mCurrentActivity.get(), 45));
            layoutParams.gravity = Gravity.BOTTOM;
            mbtOffline.get().setLayoutParams(layoutParams);
            mCurrentActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mbtOffline.get() != null) {
                        ((LinearLayout) rootGroup).addView(mbtOffline.get());
                    }
                }
            });
        }

        // A tap opens the offline help page through handleDevOffline.
        button.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                handleDevOffline();
            }
        });

        if (isHide) {
            mCurrentActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mbtOffline.get().setVisibility(View.GONE);
                }
            });
        }
    }

    private void showDevOfflineTip() {
        // Falls back to building the view when no live button exists; showOfflineView itself
        // returns early if the activity is gone.
        if (mbtOffline == null || mbtOffline.get() == null || mCurrentActivity == null || mCurrentActivity.get() == null) {
            showOfflineView(false);
        } else {
            mCurrentActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Button button = mbtOffline.get();
                    if (button != null) {
                        button.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Nothing to hide when no button was ever created or the activity is gone.
     */
    private void setDevOfflineTipGone() {
        if (mbtOffline == null || mbtOffline.get() == null || mCurrentActivity == null || mCurrentActivity.get() == null) {
            return;
        }
        mCurrentActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button button = mbtOffline.get();
                if (button != null) {
                    button.setVisibility(View.GONE);
                }
            }
        });
    }
    /** 离线控制结束 **/

    private void handleDevOffline() {

        // 页面已销毁时不跳转
        if (mCurrentActivity == null || mCurrentActivity.get() == null) {
            return;
        }

        // Opens the page at BL_SUPPORT_DEV_OFFLINE through the app's Cordova activity.
        BLCommonUtils.gotoCordovaActivity(mCurrentActivity.get(), BLApiUrls.BL_SUPPORT_DEV_OFFLINE);
    }
}
