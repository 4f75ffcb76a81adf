/*
 * Shows brand groups in a full-size grouped list with a letter index bar on the right and a
 * centred overlay letter. init builds the views and sizes the bar from the adapter's groups;
 * onSearch filters the adapter and rebuilds the bar. Touching the bar selects the touched letter's
 * index in the list and shows that letter until the touch ends.
 */
package cn.com.broadlink.econtrol.plus.view.rmpanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class RmPanelBrandListView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Index bar, overlay letter and list; all stay null until init runs, and reset only detaches
     * them.
     */
    private LinearLayout                  llScroll;
    private TextView                      tvScroll;
    private RmPanelBrandGroupListView             lvContries;

    private RmPanelBrandListAdapter               adapter;

    public RmPanelBrandListView(Context context) {
        super(context);
    }

    public RmPanelBrandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RmPanelBrandListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Detaches the views from a previous init so a second init does not stack duplicates; the
     * fields keep their old objects.
     */
    public void reset() {
        if (llScroll != null) {
            removeView(llScroll);
        }
        if (tvScroll != null) {
            removeView(tvScroll);
        }
        if (lvContries != null) {
            removeView(lvContries);
        }
    }

    /**
     * Must run before setScrollBarVisibility, onSearch, setOnItemClickListener or getItem, which
     * use the views and adapter without null checks.
     */
    public void init(Context context,HashMap<String, ArrayList<RmPanelBrandInfo>> user) {
        lvContries = new RmPanelBrandGroupListView(context);
        lvContries.setDividerHeight(0);
        lvContries.setDivider(null);
        adapter = new RmPanelBrandListAdapter(context, user,lvContries);
        lvContries.setAdapter(adapter);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added first so the overlay and index bar, added later, are drawn on top of the list.
        addView(lvContries, params);
        // centered letter shown while dragging the index bar
        tvScroll = new TextView(context);
        tvScroll.setTextColor(Color.WHITE);
        tvScroll.setBackgroundResource(R.drawable.country_group_scroll_down);
        tvScroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
        tvScroll.setTypeface(Typeface.DEFAULT);
        tvScroll.setVisibility(View.GONE);
        tvScroll.setGravity(Gravity.CENTER);

        // The minimum size makes the overlay at least 80dp square, for example 160 px at density
        // 2.
        int minSize = dipToPx(context, 80);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvScroll.setMinHeight(minSize);
        tvScroll.setMinWidth(minSize);
        params.addRule(CENTER_IN_PARENT);
        addView(tvScroll, params);

        // index bar on the right
        llScroll = new LinearLayout(context);
        llScroll.setBackgroundResource(R.drawable.country_group_scroll_up);
        llScroll.setOrientation(LinearLayout.VERTICAL);
        llScroll.setOnTouchListener(this);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        params.rightMargin = dipToPx(context, 5);
        addView(llScroll, params);

        initScroll(context);
    }

    public void setScrollBarVisibility(int visibility) {
        llScroll.setVisibility(visibility);
    }

    /**
     * Builds one letter per group, so child i of the bar matches group index i, which onScroll
     * depends on; items get no bottom padding and the bar adds it once at the end.
     */
    private void initScroll(Context context) {
        llScroll.removeAllViews();
        int count = adapter.getGroupCount();
        int pad = dipToPx(getContext(), 2);
        for (int i = 0; i < count; i++) {
            TextView item = new TextView(context);
            item.setText(adapter.getGroupTitle(i));
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            item.setPadding(pad, pad, pad, 0);
            llScroll.addView(item);
        }
        llScroll.setPadding(pad, pad, pad, pad);
    }

    public void onScroll(ViewGroup parent, float x, float y) {
        // Touch coordinates and child bounds are both relative to the bar, so a bounds test finds
        // the letter; padding hits nothing and leaves the overlay unchanged.
        for (int i = 0, len = parent.getChildCount(); i < len; i++) {
            TextView child = (TextView)parent.getChildAt(i);
            if (x >= child.getLeft() && x <= child.getRight() && y >= child.getTop() && y <= child.getBottom()) {
                lvContries.setSelection(i);
                tvScroll.setVisibility(View.VISIBLE);
                tvScroll.setText(child.getText());
                break;
            }
        }
    }

    public void onSearch(String key) {
        adapter.search(key);
        adapter.notifyDataSetChanged();
        // Search can change the group count, so the bar is hidden when nothing matches and rebuilt
        // either way.
        if (adapter.getGroupCount() == 0) {
            llScroll.setVisibility(View.GONE);
        } else {
            llScroll.setVisibility(View.VISIBLE);
        }
        initScroll(getContext());
    }

    public void setOnItemClickListener(RmPanelBrandGroupListView.OnItemClickListener listener) {
        // Set on both the list and the adapter, so either one can report clicks.
        lvContries.setOnItemClickListener(listener);
        adapter.setOnItemClickListener(listener);
    }

    public RmPanelBrandInfo getItem(int groupPosition, int childPosition) {
        return adapter.getItem(groupPosition, childPosition);
    }

    private int dipToPx(Context context, int dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 +
        // 0.5 = 8.
        return (int)(dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Returning true for every action keeps the gesture on the bar, so MOVE, UP and CANCEL after
     * DOWN arrive here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            v.setBackgroundResource(R.drawable.scroll_press_down);
            float x = event.getX();
            float y = event.getY();
            // The cast holds because this listener is registered only on llScroll, a LinearLayout.
            onScroll((ViewGroup)v, x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            x = event.getX();
            y = event.getY();
            onScroll((ViewGroup)v, x, y);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            v.setBackgroundResource(R.drawable.country_group_scroll_up);
            tvScroll.setVisibility(View.GONE);
            break;
        }
        return true;

    }
}
