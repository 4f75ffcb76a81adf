/*
 * Shows {name, id} entries in lettered groups inside a GroupListView, with an optional column of
 * group letters on the right; touching a letter scrolls to its group. init must run before the
 * other methods, since it builds the list, the adapter and the letter bar. onSearch filters the
 * adapter's groups, refreshes the list and rebuilds the letter bar so its letters match the groups
 * still shown. getCountry reads from those filtered groups.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A grouped list of {name, id} entries, with a letter bar on the right that jumps to a group.
 * onSearch keeps the entries whose name or id holds the key.
 */
public class CountryListView extends RelativeLayout {
    private GroupListView mListView;
    private LinearLayout mScrollBar;
    private CountryAdapter mAdapter;

    public CountryListView(Context context) {
        super(context);
    }

    public CountryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Context context, HashMap<Character, ArrayList<String[]>> data) {
        init(context, true, data);
    }

    /**
     * @param showScrollBar whether the letter bar shows
     */
    public void init(Context context, boolean showScrollBar, HashMap<Character, ArrayList<String[]>> data) {
        // Clears the views from an earlier init, so a second call replaces the list instead of
        // stacking another one.
        removeAllViews();
        mListView = new GroupListView(context);
        mAdapter = new CountryAdapter(mListView, data);
        mListView.setAdapter(mAdapter);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mScrollBar = new LinearLayout(context);
        mScrollBar.setOrientation(LinearLayout.VERTICAL);
        mScrollBar.setVisibility(showScrollBar ? VISIBLE : GONE);
        mScrollBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Finds the letter under the touch by comparing its y with each letter's top and
                // bottom. A letter's index is its group's index, because both are built from the
                // adapter in the same order. A touch between letters or outside them selects
                // nothing.
                for (int i = 0; i < mScrollBar.getChildCount(); i++) {
                    View child = mScrollBar.getChildAt(i);
                    if (event.getY() >= child.getTop() && event.getY() <= child.getBottom()) {
                        mListView.setSelectionGroup(i);
                        break;
                    }
                }
                // Takes every event, including the down, so moves keep arriving and sliding along
                // the bar keeps jumping from group to group.
                return true;
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        addView(mScrollBar, params);
        initScrollBar();
    }

    private void initScrollBar() {
        // Builds one letter view per group the adapter holds now, so it runs again after each
        // search.
        mScrollBar.removeAllViews();
        int pad = (int) (2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            TextView letter = new TextView(getContext());
            letter.setText(mAdapter.getGroupTitle(i));
            letter.setGravity(Gravity.CENTER);
            letter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            letter.setPadding(pad * 2, pad, pad * 2, 0);
            mScrollBar.addView(letter);
        }
    }

    public void setOnItemClickListener(GroupListView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void onSearch(String key) {
        mAdapter.search(key);
        mAdapter.notifyDataSetChanged();
        initScrollBar();
    }

    /** The {name, id} entry at the position, in the list as searched. */
    public String[] getCountry(int groupPosition, int childPosition) {
        return mAdapter.getItem(groupPosition, childPosition);
    }

    /**
     * Keeps the full data and a filtered view of it as two parallel lists, titles and groups, both
     * indexed by group position.
     */
    private static class CountryAdapter extends GroupListView.GroupAdapter {
        private final HashMap<Character, ArrayList<String[]>> mData;
        private final ArrayList<String> mTitles = new ArrayList<String>();
        private final ArrayList<ArrayList<String[]>> mGroups = new ArrayList<ArrayList<String[]>>();

        CountryAdapter(GroupListView view, HashMap<Character, ArrayList<String[]>> data) {
            super(view);
            mData = data;
            // A null key matches everything, so the adapter starts out showing all the data.
            search(null);
        }

        void search(String key) {
            mTitles.clear();
            mGroups.clear();
            // A null or blank key keeps every entry. Names are compared ignoring case, while the
            // id is checked as written against the lower-cased key, so key "86" matches id "86".
            // Group order follows the map's iteration order.
            String lowerKey = key == null ? "" : key.trim().toLowerCase();
            for (Map.Entry<Character, ArrayList<String[]>> entry : mData.entrySet()) {
                ArrayList<String[]> matched = new ArrayList<String[]>();
                for (String[] item : entry.getValue()) {
                    if (lowerKey.isEmpty() || item[0].toLowerCase().contains(lowerKey)
                            || (item.length > 1 && item[1].contains(lowerKey))) {
                        matched.add(item);
                    }
                }
                // Groups with no match are dropped, so group positions shift after a search; the
                // letter bar is rebuilt to follow.
                if (!matched.isEmpty()) {
                    mTitles.add(String.valueOf(entry.getKey()));
                    mGroups.add(matched);
                }
            }
        }

        @Override
        public int getGroupCount() {
            return mTitles.size();
        }

        @Override
        public int getCount(int groupPosition) {
            return mGroups.get(groupPosition).size();
        }

        @Override
        public String getGroupTitle(int groupPosition) {
            return mTitles.get(groupPosition);
        }

        @Override
        public String[] getItem(int groupPosition, int childPosition) {
            return mGroups.get(groupPosition).get(childPosition);
        }

        @Override
        public View getTitleView(int groupPosition, View convertView, ViewGroup parent) {
            // A convertView is reused only when it is a TextView; otherwise a new one is built.
            TextView view = convertView instanceof TextView ? (TextView) convertView : newTextView(parent, true);
            view.setText(getGroupTitle(groupPosition));
            return view;
        }

        @Override
        public View getView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : newTextView(parent, false);
            view.setText(getItem(groupPosition, childPosition)[0]);
            return view;
        }

        private TextView newTextView(ViewGroup parent, boolean title) {
            TextView view = new TextView(parent.getContext());
            // Titles get 4 dp of padding, 16 dp on the left, and a grey background; items get 12
            // dp on every side.
            int pad = (int) ((title ? 4 : 12) * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad * (title ? 4 : 1), pad, pad, pad);
            if (title) {
                view.setBackgroundColor(0xFFEEEEEE);
            }
            return view;
        }
    }
}
