/*
 * Lays out a grouped brand list filling the view, a large centred overlay label, and an index
 * strip on the right with one label per group title. init must be called first: it creates the
 * list and its StbBrandListAdapter, then builds the strip from the adapter's group titles.
 * Touching or dragging over the strip finds the label under the finger, moves the list selection
 * to that label's index and shows the label in the overlay until the touch ends. onSearch
 * refilters the adapter and rebuilds the strip to match.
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
import cn.com.broadlink.econtrol.plus.db.data.BLStbBrandInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class StbBrandListView extends RelativeLayout implements View.OnTouchListener {

    /**
     * 品牌分类列表
     */
    private StbBrandGroupListView lvContries;

    /**
     * 品牌分类列表适配器
     */
    private StbBrandListAdapter adapter;

    /**
     * 滚动显示当前IndexCode
     */
    private TextView tvScroll;

    /**
     * 品牌标题滑动条
     */
    private LinearLayout llScroll;

    /**
     * 构造器
     * @param context
     */
    public StbBrandListView(Context context) {
        super(context);
    }

    /**
     * 构造器
     * @param context
     * @param attrs
     */
    public StbBrandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 构造器
     * @param context
     * @param attrs
     * @param defStyle
     */
    public StbBrandListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 初始化业务
     * @param context
     * @param data
     */
    public void init(Context context, HashMap<String, ArrayList<BLStbBrandInfo>> data) {
        //初始化品牌分类列表
        lvContries = new StbBrandGroupListView(context);
        lvContries.setDividerHeight(1);
        lvContries.setDivider(context.getResources().getDrawable(R.drawable.cl_divider));
        // The adapter is given the list it serves; every field here is first assigned in init, so
        // the other public methods need init to have run.
        adapter = new StbBrandListAdapter(context, data, lvContries);
        lvContries.setAdapter(adapter);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(lvContries, params);
        //初始化滚动索引标题
        tvScroll = new TextView(context);
        tvScroll.setTextColor(Color.WHITE);
        tvScroll.setBackgroundResource(R.drawable.country_group_scroll_down);
        tvScroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
        tvScroll.setTypeface(Typeface.DEFAULT);
        // The centred overlay starts hidden and is shown only while the index strip is being
        // touched.
        tvScroll.setVisibility(View.GONE);
        tvScroll.setGravity(Gravity.CENTER);
        int w = dipToPx(context, 80);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvScroll.setMinHeight(w);
        tvScroll.setMinWidth(w);
        params.addRule(CENTER_IN_PARENT);
        addView(tvScroll, params);
        //初始化右侧滚动条
        llScroll = new LinearLayout(context);
        llScroll.setBackgroundResource(R.drawable.country_group_scroll_up);
        llScroll.setOrientation(LinearLayout.VERTICAL);
        // This view handles the strip's touches and turns them into list jumps through onScroll.
        llScroll.setOnTouchListener(this);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        params.rightMargin = dipToPx(context, 5);
        addView(llScroll, params);
        //初始化滚动条并执行显示
        initScroll(context);
    }

    /**
     * 初始化滚动条内容
     * @param context
     */
    private void initScroll(Context context) {
        // Old labels are cleared first so a rebuild after a search does not stack labels; one
        // label is then added per current group title.
        llScroll.removeAllViews();
        int gCount = adapter.getGroupCount();
        int p = dipToPx(getContext(), 2);
        for (int i = 0; i < gCount; i++) {
            TextView tv = new TextView(context);
            tv.setText(adapter.getGroupTitle(i));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // Each label has top padding but none at the bottom, and the strip's own padding
            // closes the last gap; at density 2.0, p is 4px.
            tv.setPadding(p, p, p, 0);
            llScroll.addView(tv);
        }
        llScroll.setPadding(p, p, p, p);
    }

    /**
     * 拖动滚动条改变分组
     * @param ll
     * @param x
     * @param y
     */
    public void onScroll(ViewGroup ll, float x, float y) {
        // Touch coordinates arrive relative to the strip, and each label's bounds are relative to
        // the strip too, so they are compared directly.
        int gpCount = ll.getChildCount();
        for (int i = 0; i < gpCount; i++) {
            TextView tv = (TextView) ll.getChildAt(i);
            if (x >= tv.getLeft() && x <= tv.getRight()
                    && y >= tv.getTop() && y <= tv.getBottom()) {
                // The index of the label hit goes to setSelection and the overlay shows that
                // label's text; a touch between labels leaves both unchanged.
                lvContries.setSelection(i);
                tvScroll.setVisibility(View.VISIBLE);
                tvScroll.setText(tv.getText());
                return;
            }
        }
    }

    /**
     * 设置滚动条显示状态
     * @param vis
     */
    public void setScrollBarVisibility(int vis) {
        llScroll.setVisibility(vis);
    }

    /**
     * 执行搜索业务
     * @param keyword
     */
    public void onSearch(String keyword) {
        adapter.search(keyword);
        // The adapter is notified before the strip is rebuilt, so the list and the strip show the
        // same filtered groups.
        adapter.notifyDataSetChanged();
        //无分组时隐藏滚动条，否则显示
        if (adapter.getGroupCount() == 0) {
            // An empty search result hides the strip entirely.
            llScroll.setVisibility(View.GONE);
        } else {
            llScroll.setVisibility(View.VISIBLE);
        }
        initScroll(getContext());
    }

    /**
     * 设置Item点击监听器
     * @param listener
     */
    public void setOnItemClickListener(StbBrandGroupListView.OnItemClickListener listener) {
        // The same listener goes to the list and to the adapter, so clicks in the adapter's hot
        // grids reach it too.
        lvContries.setOnItemClickListener(listener);
        adapter.setOnItemClickListener(listener);
    }

    /**
     * 获取某个分类中的对象
     * @param gpPos
     * @param pos
     * @return
     */
    public BLStbBrandInfo getCountry(int gpPos, int pos) {
        // Returns null when the adapter has no groups or the indexes are out of range.
        return adapter.getItem(gpPos, pos);
    }

    /**
     * dp转px
     * @return
     */
    private int dipToPx(Context cxt, int dip) {
        final float scale = cxt.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel the same way as the adapter's helper: 10dp at density 1.5 is
        // 15.5, cast to 15px.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * 滚动条Touch事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent me) {
        int action = me.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Pressing swaps in the pressed background and jumps at once, so a tap without
                // dragging also moves the list.
                v.setBackgroundResource(R.drawable.scroll_press_down);
                ViewGroup ll = (ViewGroup) v;
                float x = me.getX();
                float y = me.getY();
                onScroll(ll, x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                ViewGroup ll = (ViewGroup) v;
                float x = me.getX();
                float y = me.getY();
                onScroll(ll, x, y);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Release or cancel restores the normal background and hides the overlay.
                v.setBackgroundResource(R.drawable.country_group_scroll_up);
                tvScroll.setVisibility(View.GONE);
                break;
            }
        }
        // Returning true consumes the gesture, which keeps the later MOVE and UP events coming to
        // the strip.
        return true;
    }
}
