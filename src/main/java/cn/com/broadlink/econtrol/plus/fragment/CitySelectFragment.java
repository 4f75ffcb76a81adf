/*
 * Fragment that lists the cities of one country and province and records the user's pick. onCreate
 * reads the country, the province and any earlier match from the arguments; setContentView then
 * wires the list, and initView loads cities from CountryContentProvider and finds the row of the
 * earlier match. The adapter marks that row with a selected-location label and puts a checkmark on
 * a newly clicked row. Each click writes country, province and city into a
 * MatchCountryProvinceInfo and passes it to the host activity.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.mvp.data.CityInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class CitySelectFragment extends BaseFragment {

    private TextView           mtvTitle;

    private ListView           mProviceListView;

    private CityAdapter        mCityAdapter;

    /**
     * The same list backs the adapter, so positions here match adapter positions in the click
     * handler and getView.
     */
    private List<CityInfo>     cityInfos                  = new ArrayList<CityInfo>();

    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;

    private ProvincesInfo            mProvinceInfo;

    private CountryInfo              mCountryInfo;

    private CountryContentProvider     mCountryContentProvider;

    /**
     * Row whose city equals the saved choice, or -1 when none matches; only this row shows the
     * label.
     */
    private int                        mSelectedIndex             = -1;
    
    /**
     * Row to checkmark, or -1; getView clears it after drawing the last row.
     */
    private int                        mClickedIndex              = -1;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because initView dereferences the country and province
        // read here.
        getBundleValue();
    }

    private void getBundleValue() {
        Bundle bundle = getArguments();
        // Without arguments all three stay null; the match object is then made on the first click,
        // but initView would still fail on the null country.
        if (bundle != null) {
            mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) bundle.getParcelable("INTENT_VALUE");
            mCountryInfo = (CountryInfo) bundle.getParcelable("INTENT_OBJECT");
            mProvinceInfo = (ProvincesInfo) bundle.getParcelable("INTENT_ADDRESS");
        }
    }

    @Override
    public View setContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate(R.layout.province_selsect_layout, container, false);
        mCountryContentProvider = CountryContentProvider.getInstance(getActivity());
        mProviceListView = (ListView) view.findViewById(R.id.listview);
        mtvTitle = (TextView) view.findViewById(R.id.tv_title);
        // The listener only touches mCityAdapter on a click, and rows exist only after initView
        // sets the adapter, so this order works.
        setListener();
        initView();
        return view;

    }

    private void setListener() {
        mProviceListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick( AdapterView<?> parent, View view, final int position, long id ) {
                // Reuses the object passed in, so its city is overwritten in place.
                if (null == mMatchCountryProvinceInfo) {
                    mMatchCountryProvinceInfo = new MatchCountryProvinceInfo();
                }
                mMatchCountryProvinceInfo.setCountryInfo(mCountryInfo);
                mMatchCountryProvinceInfo.setProvincesInfo(mProvinceInfo);
                mMatchCountryProvinceInfo.setCityInfo(cityInfos.get(position));
                mClickedIndex = position;
                // Redraws the rows so getView moves the checkmark to the new position.
                mCityAdapter.notifyDataSetChanged();
                ((CountrySelectActivity) getActivity()).saveCountryInfo(mMatchCountryProvinceInfo);
            }
        });

    }

    private void initView() {
        mtvTitle.setText(mCountryInfo.getCountry() + " " + mProvinceInfo.getProvince());
        cityInfos.addAll(mCountryContentProvider.queryCityList(mCountryInfo.getCode(),
                mProvinceInfo.getCode()));
        for (int i = 0; i < cityInfos.size(); i++) {
            // A row matches only when country, province and city codes all agree, and if several
            // match the last one wins. The saved country and province infos are dereferenced here
            // too. Example: saved city code equal to row 3's but a different province code leaves
            // both indexes at -1.
            if ((null != mMatchCountryProvinceInfo && mMatchCountryProvinceInfo.getCityInfo() != null) &&  mMatchCountryProvinceInfo.getCountryInfo().getCode().equals(mCountryInfo.getCode()) && mMatchCountryProvinceInfo.getProvincesInfo().getCode().equals(mProvinceInfo.getCode()) 
                    && mMatchCountryProvinceInfo.getCityInfo().getCode().equals(cityInfos.get(i).getCode())) {
                mSelectedIndex = i;
                mClickedIndex = i;
            }
        }
        mCityAdapter = new CityAdapter(getActivity(), cityInfos);
        mProviceListView.setAdapter(mCityAdapter);
    }

    private class CityAdapter extends ArrayAdapter<CityInfo> {

        public CityAdapter( Context context, List<CityInfo> objects ) {
            // Resource 0 is passed because getView below inflates its own row layout.
            super(context, 0, objects);
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            ViewHolder mViewHolder;
            View rowView = null;
            // Recycled rows reuse their ViewHolder, so findViewById runs once per row view.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                rowView = getActivity().getLayoutInflater().inflate(
                        R.layout.country_list_item_layout, null);
                mViewHolder.addressView = (TextView) rowView.findViewById(R.id.address_view);
                mViewHolder.arrowView = (TextView) rowView.findViewById(R.id.arrow_view);
                rowView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            CityInfo mCityInfo = getItem(position);
            mViewHolder.addressView.setText(mCityInfo.getCity());
            int resId = 0;
            // Example: saved row 2 and click on row 4 gives a checkmark on 4 and the label on 2;
            // clicking row 2 itself gives no checkmark, since it is already labelled.
            if(mClickedIndex == position && mClickedIndex != mSelectedIndex) {
                resId = R.drawable.icon_list_checkmark;
            }
            // Resource 0 clears a checkmark left on a recycled row view.
            mViewHolder.arrowView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    resId, 0);
            if (mSelectedIndex == position ) {
                mViewHolder.arrowView.setText(R.string.str_selected_location);
            } else {
                // Clearing the text stops a recycled view from keeping the label of another row.
                mViewHolder.arrowView.setText(null);
            }
            // Once the last row is drawn, the click is forgotten, so a later redraw shows no
            // checkmark until another click sets mClickedIndex.
            if(position == getCount() - 1) {
                mClickedIndex = -1;
            }
            return rowView;

        }

        public class ViewHolder {
            TextView addressView;
            TextView arrowView;
        }

    }

}
