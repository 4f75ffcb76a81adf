/*
 * Groups a map of brand lists under their map keys, filters them by a search keyword, and serves
 * the result to a grouped list view as group counts, titles, items, title rows, plain rows and
 * grid-style hot rows. search is the only place that builds the parallel titles and countries
 * lists, and the constructor calls it once so they exist before use; every other method reads them
 * by group index. Clicks inside a hot grid are passed to the listener set through
 * setOnItemClickListener. Title rows have a fixed child structure that both getTitleView and
 * onGroupChange read.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Color;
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
import cn.com.broadlink.econtrol.plus.db.data.BLStbBrandInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StbBrandListAdapter extends StbBrandGroupListView.GroupAdapter  {

    /**
     * 已分好组的标题列表
     */
    private ArrayList<String> titles;

    /**
     * 已分好组的品牌列表
     */
    private ArrayList<ArrayList<BLStbBrandInfo>> countries;

    /**
     * 原生数据
     */
    private HashMap<String, ArrayList<BLStbBrandInfo>> rawData;

    /**
     * Item点击监听器
     */
    private StbBrandGroupListView.OnItemClickListener oicListener;

    /**
     * 构造器
     * @param context
     * @param data
     */
    public StbBrandListAdapter(Context context, HashMap<String, ArrayList<BLStbBrandInfo>> data,
                                   StbBrandGroupListView listView) {
        super(listView);
        this.rawData = data;
        // Builds the unfiltered groups at once, so counts, titles and items are available as soon
        // as the adapter is attached to the list.
        this.search(null);
    }

    /**
     * 设置Item点击监听器
     * @param listener
     */
    public void setOnItemClickListener(StbBrandGroupListView.OnItemClickListener listener) {
        this.oicListener = listener;
    }

    /**
     * 根据关键字搜索执行分组
     * @param keyword
     */
    public void search(String keyword) {
        if (keyword != null) {
            // Only plain space characters are removed, so a keyword of "ab c" is matched as "abc";
            // a null keyword stays null and is treated like an empty one by the filter below.
            keyword = keyword.replace(" ", "");
        }
        //遍历所有品牌进行筛选分组
        titles = new ArrayList<String>();
        // Both lists are replaced on every search and filled in step, so index i of titles always
        // names the brands stored at index i of countries.
        countries = new ArrayList<ArrayList<BLStbBrandInfo>>();
        // Groups come out in the map's iteration order, which HashMap does not tie to key order.
        Iterator<Map.Entry<String, ArrayList<BLStbBrandInfo>>> iterator = rawData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ArrayList<BLStbBrandInfo>> entry = iterator.next();
            ArrayList<BLStbBrandInfo> temp = entry.getValue();
            ArrayList<BLStbBrandInfo> tValue = new ArrayList<BLStbBrandInfo>();
            for (BLStbBrandInfo blStbBrandInfo : temp) {
                // 匹配关键字，如果为空白说明不需要筛选
                if ((!TextUtils.isEmpty(keyword))
                        && (!blStbBrandInfo.getName().contains(keyword))
                        && (!blStbBrandInfo.getPinyin().contains(keyword.toUpperCase()))) {
                    // A brand is skipped only when a non-empty keyword appears neither in its
                    // name, compared case-sensitively, nor in its pinyin after the keyword is
                    // uppercased; for example keyword "abc" keeps a brand whose pinyin contains
                    // "ABC".
                    continue;
                }
                tValue.add(blStbBrandInfo);
            }
            //分组不为空时执行存储
            if (tValue.size() > 0) {
                // Groups with no matching brands are dropped, so after filtering a group index can
                // point to a different key than before; the + "" turns a null key into the text
                // "null".
                titles.add(entry.getKey() + "");
                countries.add(tValue);
            }
        }
    }

    /**
     * 获取分组数
     */
    @Override
    public int getGroupCount() {
        // Returns 0 before any search has built the lists.
        return titles == null ? 0 : titles.size();
    }

    /**
     * 获取每组中Item数
     */
    @Override
    public int getCount(int gp) {
        if (countries == null)
            return 0;
        ArrayList<BLStbBrandInfo> tValue = countries.get(gp);
        // A null group list counts as an empty group.
        return tValue == null ? 0 : tValue.size();
    }

    /**
     * 获取每组标题
     */
    @Override
    public String getGroupTitle(int gp) {
        if (titles.size() == 0) {
            // With no groups the title is null.
            return null;
        }
        return titles.get(gp).toString();
    }

    /**
     * 获取某个分组的第Pos的Item数据
     * @param pos
     * @return
     */
    @Override
    public BLStbBrandInfo getItem(int gp, int pos) {
        if (countries.size() == 0) {
            // Returns null rather than throwing when there are no groups or when gp or pos is out
            // of range; the caught exception is only printed.
            return null;
        }
        BLStbBrandInfo data = null;
        try {
            ArrayList<BLStbBrandInfo> tList = countries.get(gp);
            data = tList.get(pos);
        } catch (IndexOutOfBoundsException aiobe) {
            aiobe.printStackTrace();
        }
        return data;
    }

    /**
     * 获取分组标题
     */
    @Override
    public View getTitleView(int gp, View convertView, ViewGroup parent) {
        // A recycled title view is reused as is; a new one is a grey vertical LinearLayout whose
        // child 0 is the title TextView and child 1 a 1px divider line, the same structure
        // onGroupChange relies on.
        if (convertView == null) {
            LinearLayout ll = new LinearLayout(parent.getContext());
            ll.setBackgroundColor(0xffebebeb);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(parent.getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
            tv.setTextColor(parent.getContext().getResources().getColor(R.color.lv_title_color));
            // At density 2.0 this gives 12px top and bottom padding and 16px left and right.
            int tbPadding = dipToPx(parent.getContext(), 6);
            int rlPadding = dipToPx(parent.getContext(), 8);
            tv.setPadding(rlPadding, tbPadding, rlPadding, tbPadding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.addView(tv, params);
            View v = new View(parent.getContext());
            v.setBackgroundColor(0xffe3e3e3);
            ll.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            convertView = ll;
        }
        String title = getGroupTitle(gp);
        TextView tv = (TextView) ((LinearLayout) convertView).getChildAt(0);
        tv.setText(title);
        // The popular group's title clears its own background so the grey container shows through;
        // every other title gets a white background.
        if(title.equals(parent.getContext().getString(R.string.str_devices_popular))) {
            tv.setBackgroundResource(0);
        }else {
            tv.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }

    /**
     * 分组滚动改变回调
     * @param title
     */
    @Override
    public void onGroupChange(View titleView, String title) {
        // The passed view must have the layout built in getTitleView, a LinearLayout with the
        // title TextView first, or these casts fail.
        TextView tv = (TextView) ((LinearLayout) titleView).getChildAt(0);
        tv.setText(title);
        if(title.equals(titleView.getContext().getString(R.string.str_devices_popular))) {
            tv.setBackgroundResource(0);
        }else {
            tv.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * 获取热门品牌视图，点击时按本组回调
     */
    @Override
    public View getHotView(final int gp, View convertView, ViewGroup parent) {
        // A fresh layout is inflated on every call and convertView is not reused; the grid is
        // backed directly by this group's brand list from the last search.
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ac_hot_brand_layout, null);
        HotAdapter adapterr = new HotAdapter(parent.getContext(), countries.get(gp));
        GridView gridView =(GridView)convertView.findViewById(R.id.grid_view);
        gridView.setAdapter(adapterr);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Clicks are dropped while no listener has been set.
                if (oicListener != null) {
                    // Reports the group this grid shows, with the grid position as the child.
                    oicListener.onItemClick(view, gp, pos);
                }
            }
        });
        return convertView;
    }

    /**
     * 获取每组中Item视图
     */
    @Override
    public View getView(int gp, int pos, View convertView, ViewGroup parent) {
        // Each call builds a new row rather than recycling convertView.
        LinearLayout ll = new LinearLayout(parent.getContext());
        TextView tv = new TextView(parent.getContext());
        tv.setTextColor(parent.getContext().getResources().getColor(R.color.lv_tv_color));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int tbPadding = dipToPx(parent.getContext(), 16);
        // Horizontal padding is half the vertical one: at density 3.0, 16dp is 48px top and bottom
        // and 24px left and right.
        int rlPadding = tbPadding / 2;
        tv.setPadding(rlPadding, tbPadding, rlPadding, tbPadding);
        ll.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setBackgroundResource(R.drawable.white_selector);

        BLStbBrandInfo item= getItem(gp, pos);
        // A missing item leaves the row's text blank instead of failing.
        if (item != null) {
            TextView tva =(TextView)ll.getChildAt(0);
            tva.setText(item.getName());
        }

        return ll;
    }

    /**
     * dp转px
     * @return
     */
    private int dipToPx(Context cxt, int dip) {
        final float scale = cxt.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 5dp at density 1.5 is 7.5 +
        // 0.5 = 8px.
        return (int) (dip * scale + 0.5f);
    }

    class HotAdapter extends ArrayAdapter<BLStbBrandInfo> {
        public HotAdapter(Context context, List<BLStbBrandInfo> blStbBrandInfoList) {
            // Resource id 0 is passed because getView below inflates its own item layout instead
            // of relying on ArrayAdapter's default view.
            super(context, 0, 0, blStbBrandInfoList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler holder;
            View view = null;
            // New rows keep a holder with their TextView as the tag, so recycled rows skip the
            // findViewById lookup.
            if (convertView == null) {
                holder = new ViewHodler();
                view = LayoutInflater.from(getContext()).inflate(R.layout.ac_hot_brand_item_layout, null);
                holder.hotView = (TextView) view.findViewById(R.id.ac_hot_textview);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHodler) view.getTag();
            }
            BLStbBrandInfo blStbBrandInfo = getItem(position);
            holder.hotView.setText(blStbBrandInfo.getName());
            return view;
        }

        class ViewHodler {
            TextView hotView;
        }
    }
}
