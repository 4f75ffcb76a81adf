/*
 * Shows brand entries grouped under titles, with an index strip on the right edge that jumps the
 * list when touched. init stacks three children in order: the list filling the view, a large
 * centered label hidden until the strip is touched, and the strip, added last so it draws above
 * the list. initScroll fills the strip with one label per adapter group. onTouch maps the finger
 * to a label through onScroll, which selects that index in the list and echoes the label in the
 * overlay. onSearch filters the adapter and rebuilds the strip so both stay in step.
 */
package cn.com.broadlink.econtrol.plus.view;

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
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class AcBrandListView extends RelativeLayout implements
        View.OnTouchListener {

    private AcBrandGroupListView    lvContries;
    private AcBrandListAdapter      adapter;
    private TextView                tvScroll;
    private LinearLayout            llScroll;

    public AcBrandListView(Context context) {
        super(context);
    }

    public AcBrandListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AcBrandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run once before any other public method, because every field is created here and stays
     * null until then; a second call would add a second set of children.
     */
    public void init(Context context, HashMap<String, ArrayList<BLRmBrandInfo>> list) {

        lvContries = new AcBrandGroupListView(context);
        lvContries.setDividerHeight(0);
        lvContries.setDivider(null);
        adapter = new AcBrandListAdapter(context, list, lvContries);
        lvContries.setAdapter(adapter);

        LayoutParams lvParams = new LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        addView(lvContries, lvParams);

        tvScroll = new TextView(context);
        tvScroll.setTextColor(Color.WHITE);
        tvScroll.setBackgroundResource(R.drawable.country_group_scroll_down);
        tvScroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
        tvScroll.setTypeface(Typeface.DEFAULT);
        tvScroll.setVisibility(View.GONE);
        tvScroll.setGravity(Gravity.CENTER);
        // The minimum size keeps the overlay a square of at least 80dp even for a one-letter
        // title; at density 2.0 this is 160px.
        int min = dipToPx(context, 80);
        LayoutParams tvParams = new LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        tvScroll.setMinHeight(min);
        tvScroll.setMinWidth(min);
        tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(tvScroll, tvParams);

        llScroll = new LinearLayout(context);
        llScroll.setBackgroundResource(R.drawable.country_group_scroll_up);
        llScroll.setOrientation(LinearLayout.VERTICAL);
        // The strip handles its own touches, so in onTouch v is always this LinearLayout and can
        // be cast to ViewGroup.
        llScroll.setOnTouchListener(this);

        LayoutParams llParams = new LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        llParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llParams.addRule(RelativeLayout.CENTER_VERTICAL);
        llParams.rightMargin = dipToPx(context, 5);
        addView(llScroll, llParams);
        // Filling the strip reads the adapter created above, so this call has to come after it.
        initScroll(context);
    }

    public void setScrollBarVisibility(int visibility) {
        llScroll.setVisibility(visibility);
    }

    private void initScroll(Context context) {

        // Old labels are dropped first, so repeated calls from onSearch leave one label per
        // current group, in group order; child i of the strip stands for group i.
        llScroll.removeAllViews();
        int groups = adapter.getGroupCount();
        int padding = dipToPx(getContext(), 2);

        for (int i = 0; i < groups; i++) {
            String group = adapter.getGroupTitle(i);
            TextView tvGroup = new TextView(context);
            tvGroup.setText(group);
            tvGroup.setGravity(Gravity.CENTER);
            tvGroup.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

            llScroll.addView(tvGroup);
        }
        llScroll.setPadding(padding, padding, padding, padding);

    }

    /**
     * MotionEvent coordinates are relative to the strip, and child bounds are relative to the same
     * parent, so no conversion is needed. A point in the padding or outside every label changes
     * nothing; on a hit, the loop stops at the first matching label.
     */
    public void onScroll(ViewGroup viewGroup, float x, float y) {

        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView tv = ((TextView) viewGroup.getChildAt(i));
            if (x >= tv.getLeft() && x <= tv.getRight()
                    && y >= tv.getTop() && y <= tv.getBottom()) {
                lvContries.setSelection(i);
                tvScroll.setVisibility(View.VISIBLE);
                tvScroll.setText(tv.getText());
                break;
            }
        }

    }

    /**
     * An empty result hides the strip, otherwise it is shown again, which overrides any earlier
     * setScrollBarVisibility call.
     */
    public void onSearch(String keyword) {
        adapter.search(keyword);
        adapter.notifyDataSetChanged();
        if (adapter.getGroupCount() == 0) {
            llScroll.setVisibility(View.GONE);
        } else {
            llScroll.setVisibility(View.VISIBLE);
        }
        initScroll(getContext());
    }

    /**
     * The same listener goes to both the list and the adapter.
     */
    public void setOnItemClickListener(AcBrandGroupListView.OnItemClickListener listener) {
        lvContries.setOnItemClickListener(listener);
        adapter.setOnItemClickListener(listener);
    }

    public BLRmBrandInfo getCountry(int group, int position) {
        return adapter.getItem(group, position);
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5
     * = 8px, where plain truncation would give 7.
     */
    private int dipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Down swaps to the pressed background and jumps at once, move keeps tracking the finger
     * across labels, and up or cancel restores the normal background and hides the overlay.
     * Returning true for every action claims the whole gesture, which keeps the move and up events
     * arriving here.
     */
    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundResource(R.drawable.scroll_press_down);
                float x = event.getX();
                float y = event.getY();
                onScroll((ViewGroup) v, x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();
                onScroll((ViewGroup) v, x, y);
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
