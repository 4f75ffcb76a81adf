/*
 * Adapts a map of group titles to brand lists for AcBrandGroupListView. The constructor keeps the
 * full map and runs search with no keyword. That builds titles and brands, the two parallel lists
 * that every count, title and item lookup reads. Each later search rebuilds both lists from the
 * full map, so filters never stack. Rows are plain text views, and taps on the popular group's
 * grid go to the listener set here.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Brands (or channels) grouped by the keys of the data, in the map's order. titles and brands are
 * parallel lists: the title at index i heads the brand list at index i. The popular group shows
 * as a grid of its names.
 */
public class AcBrandListAdapter extends AcBrandGroupListView.GroupAdapter {

    private ArrayList<String> titles;

    private ArrayList<ArrayList<BLRmBrandInfo>> brands;

    /**
     * The full, unfiltered data; search reads it but never changes it.
     */
    private HashMap<String, ArrayList<BLRmBrandInfo>> rawData;

    private AcBrandGroupListView.OnItemClickListener oicListener;

    public AcBrandListAdapter(Context context, HashMap<String, ArrayList<BLRmBrandInfo>> data,
            AcBrandGroupListView listView) {
        super(listView);
        this.rawData = data;
        search(null);
    }

    public void setOnItemClickListener(AcBrandGroupListView.OnItemClickListener listener) {
        this.oicListener = listener;
    }

    /**
     * Keeps the brands whose name holds the keyword or whose pinyin holds it upper-cased; spaces
     * in the keyword are dropped, and an empty one keeps all. Groups left empty are dropped.
     */
    public void search(String keyword) {
        if (keyword != null) {
            // Spaces are removed first, so " mi" and "m i" both search for "mi", and a keyword of
            // only spaces becomes empty and keeps every brand.
            keyword = keyword.replace(" ", "");
        }
        // New lists are built rather than the old ones edited; search itself does not ask the view
        // to redraw.
        titles = new ArrayList<String>();
        brands = new ArrayList<ArrayList<BLRmBrandInfo>>();
        for (Map.Entry<String, ArrayList<BLRmBrandInfo>> entry : rawData.entrySet()) {
            ArrayList<BLRmBrandInfo> matched = new ArrayList<BLRmBrandInfo>();
            for (BLRmBrandInfo info : entry.getValue()) {
                // A brand is skipped only when a keyword is set and neither field holds it; a null
                // field counts as no match. The name is lower-cased on both sides, while the
                // pinyin is checked as stored against the upper-cased keyword, so "mi" keeps a
                // brand named "Midea".
                if (!TextUtils.isEmpty(keyword)
                        && (info.getName() == null || !info.getName().toLowerCase().contains(keyword.toLowerCase()))
                        && (info.getPinyin() == null || !info.getPinyin().contains(keyword.toUpperCase()))) {
                    continue;
                }
                matched.add(info);
            }
            // Groups with nothing left are dropped, so group positions after a search can differ
            // from those before it.
            if (matched.size() > 0) {
                titles.add(String.valueOf(entry.getKey()));
                brands.add(matched);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return titles.size();
    }

    @Override
    public int getCount(int groupPosition) {
        return brands.get(groupPosition).size();
    }

    @Override
    public String getGroupTitle(int groupPosition) {
        return titles.get(groupPosition);
    }

    @Override
    public BLRmBrandInfo getItem(int groupPosition, int childPosition) {
        return brands.get(groupPosition).get(childPosition);
    }

    @Override
    public View getTitleView(int groupPosition, View convertView, ViewGroup parent) {
        // A reused view is kept only if it is a TextView; each call still resets its style and
        // text.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        tv.setBackgroundColor(0xffebebeb);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
        tv.setTextColor(parent.getContext().getResources().getColor(R.color.lv_title_color));
        int tbPadding = dipToPx(parent.getContext(), 6);
        int rlPadding = dipToPx(parent.getContext(), 8);
        tv.setPadding(rlPadding, tbPadding, rlPadding, tbPadding);
        tv.setText(getGroupTitle(groupPosition));
        return tv;
    }

    /**
     * The popular group as a grid; a tap on it is told as a click on that group's item.
     */
    @Override
    public View getHotView(final int groupPosition, View convertView, ViewGroup parent) {
        // A new layout is inflated each time, and the grid's adapter wraps the group's own brand
        // list, not a copy.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ac_hot_brand_layout, null);
        GridView gridView = (GridView) view.findViewById(R.id.grid_view);
        gridView.setAdapter(new HotAdapter(parent.getContext(), brands.get(groupPosition)));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                if (oicListener != null) {
                    // The grid position is passed as the child position, so getItem(groupPosition,
                    // position) returns the tapped brand.
                    oicListener.onItemClick(itemView, groupPosition, position);
                }
            }
        });
        return view;
    }

    @Override
    public View getView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        // Each row is built anew and convertView is ignored; the side padding is half the
        // vertical, 8 dp beside 16 dp above and below.
        LinearLayout ll = new LinearLayout(parent.getContext());
        TextView tv = new TextView(parent.getContext());
        tv.setTextColor(parent.getContext().getResources().getColor(R.color.lv_tv_color));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int tbPadding = dipToPx(parent.getContext(), 16);
        tv.setPadding(tbPadding / 2, tbPadding, tbPadding / 2, tbPadding);
        ll.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setBackgroundResource(R.drawable.white_selector);
        tv.setText(getItem(groupPosition, childPosition).getName());
        return ll;
    }

    private int dipToPx(Context context, int dip) {
        // Rounds to the nearest pixel: at density 2.75, 6 dp gives 16.5 + 0.5 = 17 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static class HotAdapter extends ArrayAdapter<BLRmBrandInfo> {

        HotAdapter(Context context, List<BLRmBrandInfo> list) {
            // Both resource ids are 0, so the default item view is never used; getView below
            // inflates its own layout.
            super(context, 0, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.ac_hot_brand_item_layout, null);
            }
            ((TextView) view.findViewById(R.id.ac_hot_textview)).setText(getItem(position).getName());
            return view;
        }
    }
}
