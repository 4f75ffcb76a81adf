/*
 * Groups brand entries from a map of key to entry list and feeds them to a grouped list view,
 * which reads the counts, titles, items and views below. search rebuilds two parallel lists from
 * the full map: index i of titles and of countries describe the same group, and groups with no
 * match are left out. Group order follows the map's iteration order, which HashMap does not fix. A
 * group whose title equals the popular-devices string is shown with a white background and a
 * different heading, and getHotView can render one group as a grid whose taps go to the item
 * listener.
 */
package cn.com.broadlink.econtrol.plus.view.rmpanel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RmPanelBrandListAdapter extends RmPanelBrandGroupListView.GroupAdapter {

    /**
     * Parallel to countries: titles.get(i) is the heading for the entries in countries.get(i).
     */
    private ArrayList<String>                        titles    = null;
    private ArrayList<ArrayList<RmPanelBrandInfo>>   countries = null;
    private RmPanelBrandGroupListView.OnItemClickListener oicListener;
    /**
     * Kept unfiltered so each search starts again from every entry, not from the last result.
     */
    private HashMap<String, ArrayList<RmPanelBrandInfo>> rawData;

    public RmPanelBrandListAdapter(Context context, HashMap<String, ArrayList<RmPanelBrandInfo>> data,
            RmPanelBrandGroupListView groupListView) {
        super(groupListView);
        this.rawData = data;
        // A null key applies no filter, so every non-empty group is listed after construction.
        search(null);
    }

    public void setOnItemClickListener(RmPanelBrandGroupListView.OnItemClickListener l) {
        this.oicListener = l;
    }

    /**
     * Spaces are removed first, so a key that was only spaces acts like no key and keeps
     * everything.
     */
    public void search(String key) {
        if (key != null) {
            key = key.replace(" ", "");
        }

        titles = new ArrayList<String>();
        countries = new ArrayList<ArrayList<RmPanelBrandInfo>>();

        Set<Map.Entry<String, ArrayList<RmPanelBrandInfo>>> set = rawData.entrySet();
        for (Map.Entry<String, ArrayList<RmPanelBrandInfo>> entry : set) {
            ArrayList<RmPanelBrandInfo> value = entry.getValue();
            ArrayList<RmPanelBrandInfo> matchValue = new ArrayList<RmPanelBrandInfo>();
            for (RmPanelBrandInfo info : value) {
                if (!TextUtils.isEmpty(key)) {
                    // An entry matches if its name contains the key as typed or its pinyin
                    // contains the key in upper case; for key "g l" the name is tested for "gl"
                    // and the pinyin for "GL".
                    if (!info.getName().contains(key) && !info.getPinyin().contains(key.toUpperCase())) {
                        continue;
                    }
                }
                matchValue.add(info);
            }
            // Dropping empty groups shifts later group positions, so positions from before a
            // search do not carry over.
            if (matchValue.size() > 0) {
                titles.add(String.valueOf(entry.getKey()));
                countries.add(matchValue);
            }
        }
    }

    @Override
    public int getGroupCount() {
        // Returns 0 while titles is still null, before the first search has run.
        return titles == null ? 0 : titles.size();
    }

    @Override
    public int getCount(int groupPosition) {
        if (countries == null) {
            return 0;
        }

        // groupPosition must be below getGroupCount, or get throws.
        ArrayList<RmPanelBrandInfo> temp = countries.get(groupPosition);
        if (temp == null) {
            return 0;
        }

        return temp.size();
    }

    @Override
    public String getGroupTitle(int groupPosition) {
        // Null only when there are no groups; otherwise groupPosition must be in range.
        if (titles.size() == 0) {
            return null;
        } else {
            return titles.get(groupPosition).toString();
        }
    }

    @Override
    public RmPanelBrandInfo getItem(int groupPosition, int childPosition) {
        // Gives null when there are no groups or either index is out of range; the range error is
        // printed rather than thrown.
        if (countries.size() == 0) {
            return null;
        } else {
            RmPanelBrandInfo data = null;
            try {
                data = countries.get(groupPosition).get(childPosition);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    @Override
    public View getTitleView(int groupPosition, View convertView, ViewGroup parent) {
        final String title = getGroupTitle(groupPosition);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new header row is inflated on every call from the child row layout, with its divider
        // hidden and the text in the hint colour.
        View view = inflater.inflate(R.layout.rm_brand_item_view, null);
        TextView textView = (TextView) view.findViewById(R.id.txt_view);
        View diView = view.findViewById(R.id.divid_view);
        textView.setText(title);
        textView.setTextColor(parent.getContext().getResources().getColor(R.color.bl_hint_color));
        diView.setVisibility(View.GONE);
        LinearLayout linearLayout = (LinearLayout) view;
        // Assumes the root is a LinearLayout whose first child is a TextView, so this text is set
        // again below.
        TextView tx = (TextView) linearLayout.getChildAt(0);
        if (title.equals(parent.getContext().getString(R.string.str_devices_popular))) {
            view.setBackgroundColor((parent.getContext().getResources().getColor(R.color.white)));
            tx.setText(parent.getContext().getString(R.string.str_hot_view_title));

        } else {
            view.setBackgroundColor((parent.getContext().getResources().getColor(R.color.brand_layout_bg)));
            tx.setText(title);
        }
        return view;
    }

    /**
     * Applies the same popular-or-other styling as getTitleView to a header view that already
     * exists; view must be a LinearLayout with a TextView as its first child.
     */
    public void onGroupChange(View view, String title, ViewGroup parent) {
        LinearLayout linearLayout = (LinearLayout) view;
        TextView tx = (TextView) linearLayout.getChildAt(0);

        if (title.equals(view.getContext().getString(R.string.str_devices_popular))) {
            view.setBackgroundColor((parent.getContext().getResources().getColor(R.color.white)));
            tx.setText(parent.getContext().getString(R.string.str_hot_view_title));

        } else {
            view.setBackgroundColor((parent.getContext().getResources().getColor(R.color.brand_layout_bg)));
            tx.setText(title);
        }
    }

    public View getHotView(final int groupPosition, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.ac_hot_brand_layout, null);

        // Every entry of the group is shown as a cell, so a grid position is also a valid child
        // index for getItem.
        HotAdapter adapter = new HotAdapter(parent.getContext(), countries.get(groupPosition));
        GridView gridView = (GridView) view.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The listener is read at tap time, so one set after the grid was built is still
                // used.
                if (oicListener != null) {
                    // Reports the group this grid shows, with the grid position as the child.
                    oicListener.onItemClick(view, groupPosition, position);
                }
            }
        });
        return view;
    }

    class HotAdapter extends ArrayAdapter<RmPanelBrandInfo> {
        public HotAdapter(Context context, List<RmPanelBrandInfo> objects) {
            // Resource and text-field ids are 0 because getView below inflates its own layout.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler hodler = null;
            // Each new row inflates once and caches its TextView in the tag; recycled rows only
            // get new text.
            if (convertView == null) {
                hodler = new ViewHodler();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ac_hot_brand_item_layout, null);
                hodler.hotView = (TextView) convertView.findViewById(R.id.ac_hot_textview);
                convertView.setTag(hodler);
            } else {
                hodler = (ViewHodler) convertView.getTag();
            }

            RmPanelBrandInfo infoBean = getItem(position);
            hodler.hotView.setText(infoBean.getName());
            return convertView;
        }

        class ViewHodler {
            TextView hotView;
        }

    }

    @Override
    public View getView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.rm_brand_item_view, null);
        TextView textView = (TextView) view.findViewById(R.id.txt_view);
        final RmPanelBrandInfo infoBean = getItem(groupPosition, childPosition);

        // When getItem gives null, the row is returned with its text left unset.
        if (infoBean != null) {
            textView.setText(infoBean.getName());
        }
        return view;
    }

    private int dipToPx(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dip at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dip * density + 0.5f);
    }
}
