/*
 * The constructor builds a vertical header of two text views, installs it with setHeaderView and
 * registers this class's own UI handler. As a result, the status text follows the parent's status
 * changes and positions. The time of each completed refresh is saved in shared preferences under a
 * key chosen by setLastUpdateTimeRelateObject. Before that call nothing is saved and the time line
 * stays hidden.
 */
package cn.com.broadlink.econtrol.plus.pull;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

/**
 * A PtrFrameLayout with a text header: it tells to pull, to release, that it is refreshing,
 * and when the screen given to setLastUpdateTimeRelateObject was last refreshed.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {
    private static final String SHARED_PREFERENCE_NAME = "ptr_classic_last_update";

    private TextView mTitleView;
    private TextView mLastUpdateView;
    private String mLastUpdateTimeKey;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        // 12 dp converted to pixels, for example 36 px at a density of 3.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(0, padding, 0, padding);
        mTitleView = new TextView(context);
        mTitleView.setText(R.string.ptr_pull_down_to_refresh);
        mLastUpdateView = new TextView(context);
        mLastUpdateView.setVisibility(View.GONE);
        header.addView(mTitleView);
        header.addView(mLastUpdateView);
        setHeaderView(header);
        addPtrUIHandler(mHeaderHandler);
    }

    /**
     * Keeps the last refresh time under the object's class name.
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        // The key is the class name, so two instances of the same class read and write the same
        // stored time.
        mLastUpdateTimeKey = object.getClass().getName();
        showLastUpdateTime();
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void showLastUpdateTime() {
        // -1 stands for both "no key" and "no saved time", and either one hides the line.
        long time = TextUtils.isEmpty(mLastUpdateTimeKey) ? -1 : getPreferences().getLong(mLastUpdateTimeKey, -1);
        if (time < 0) {
            mLastUpdateView.setVisibility(View.GONE);
        } else {
            mLastUpdateView.setText(getContext().getString(R.string.ptr_last_update,
                    DateFormat.format("MM-dd HH:mm", time)));
            mLastUpdateView.setVisibility(View.VISIBLE);
        }
    }

    private final PtrUIHandler mHeaderHandler = new PtrUIHandler() {
        @Override
        public void onUIReset(PtrFrameLayout frame) {
            mTitleView.setText(R.string.ptr_pull_down_to_refresh);
            showLastUpdateTime();
        }

        @Override
        public void onUIRefreshPrepare(PtrFrameLayout frame) {
            mTitleView.setText(R.string.ptr_pull_down_to_refresh);
            showLastUpdateTime();
        }

        @Override
        public void onUIRefreshBegin(PtrFrameLayout frame) {
            mTitleView.setText(R.string.ptr_refreshing);
        }

        @Override
        public void onUIRefreshComplete(PtrFrameLayout frame) {
            mTitleView.setText(R.string.ptr_refresh_complete);
            if (!TextUtils.isEmpty(mLastUpdateTimeKey)) {
                // Saved at completion, so the time shown on the next reset or pull is the end of
                // this refresh.
                getPreferences().edit().putLong(mLastUpdateTimeKey, System.currentTimeMillis()).apply();
            }
        }

        @Override
        public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
            // The text only flips while the finger is down during a pull. Positions reported while
            // loading or while snapping back leave it as it is.
            if (isUnderTouch && status == PTR_STATUS_PREPARE) {
                mTitleView.setText(indicator.isOverOffsetToRefresh() ? R.string.ptr_release_to_refresh
                        : R.string.ptr_pull_down_to_refresh);
            }
        }
    };
}
